// Stand-in for Minecraft GroundPathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(final Mob mob, final Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(final int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        return mob.onGround() || mob.isInWater() || mob.isPassenger();
    }

    @Override
    protected Vec3 getTempMobPos() {
        return new Vec3(mob.getX(), getSurfaceY(), mob.getZ());
    }

    /** Walks an air target down to the first block with a floor, and a solid target up out of the block. */
    @Override
    public Path createPath(BlockPos pos, final int accuracy) {
        // Minecraft first returns null when the target's chunk is not loaded; this stub searches
        // anyway.
        if (level.getBlockState(pos).isAir()) {
            BlockPos below = pos.below();
            while (below.getY() > level.getMinBuildHeight() && level.getBlockState(below).isAir()) {
                below = below.below();
            }
            if (below.getY() > level.getMinBuildHeight()) {
                return super.createPath(below.above(), accuracy);
            }
            while (below.getY() < level.getMaxBuildHeight() && level.getBlockState(below).isAir()) {
                below = below.above();
            }
            pos = below;
        }
        if (!solid(pos)) {
            return super.createPath(pos, accuracy);
        }
        BlockPos above = pos.above();
        while (above.getY() < level.getMaxBuildHeight() && solid(above)) {
            above = above.above();
        }
        return super.createPath(above, accuracy);
    }

    private boolean solid(final BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    @Override
    public Path createPath(final Entity entity, final int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    private int getSurfaceY() {
        // Minecraft lifts this Y up through water for a mob that can float; this stub ignores
        // water.
        return (int) Math.floor(mob.getY() + 0.5);
    }

    public void setCanOpenDoors(final boolean canOpenDoors) {
        nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }
}
