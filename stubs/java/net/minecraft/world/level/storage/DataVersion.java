// Stand-in for Minecraft DataVersion: only the members this mod calls.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(int version, String series) {
        // Series is dropped here, unlike the game.
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

}
