// Stand-in for Minecraft PlayerModelPart: only the members this mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    LEFT_SLEEVE(2),
    RIGHT_SLEEVE(3);

    private final int mask;

    PlayerModelPart(final int bit) {
        this.mask = 1 << bit;
    }

    public int getMask() {
        return mask;
    }
}
