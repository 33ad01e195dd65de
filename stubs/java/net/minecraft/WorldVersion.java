// Stand-in for Minecraft WorldVersion: only the members this mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getName();
}
