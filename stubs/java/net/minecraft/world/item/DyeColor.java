// Stand-in for Minecraft DyeColor: only the members this mod calls.
package net.minecraft.world.item;

public enum DyeColor {
    /**
     * Only two of the game's sixteen colours exist in this stub.
     */
    WHITE(0, "white", 0xF9FFFE, 0xFFFFFF),
    BLACK(15, "black", 0x1D1D21, 0x000000);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;
    private final int textColor;

    DyeColor(final int id, final String name, final int textureDiffuseColor, final int textColor) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = textureDiffuseColor;
        this.textColor = textColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
