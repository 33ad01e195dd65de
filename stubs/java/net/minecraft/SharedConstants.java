// Stand-in for Minecraft SharedConstants: only the members this mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    /**
     * Fixed here; the game reads its version from version.json.
     */
    private static final WorldVersion CURRENT_VERSION = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3955, "main");

        @Override public DataVersion getDataVersion() {
            return dataVersion;
        }

        @Override public String getName() {
            return "1.21.1";
        }
    };

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
