// Stand-in for Minecraft WritableLevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void setSpawn(BlockPos pos, float angle);
}
