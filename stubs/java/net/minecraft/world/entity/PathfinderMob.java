// Stand-in for Minecraft PathfinderMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(final EntityType<? extends PathfinderMob> type, final Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(final BlockPos pos) {
        return getWalkTargetValue(pos, level());
    }

    public float getWalkTargetValue(final BlockPos pos, final LevelReader level) {
        return 0.0F;
    }
}
