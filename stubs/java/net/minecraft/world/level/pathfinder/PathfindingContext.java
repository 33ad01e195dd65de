// Stand-in for Minecraft PathfindingContext: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final CollisionGetter level;
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    /**
     * Ignores the mob and uses no shared path-type cache, unlike the game's class.
     */
    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
    }

    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(level, mutablePos.set(x, y, z));
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public CollisionGetter level() {
        return level;
    }

}
