// Stand-in for Minecraft Difficulty: only the members this mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(final int id, final String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public static Difficulty byId(final int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
