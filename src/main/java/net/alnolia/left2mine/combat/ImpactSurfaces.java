/*
 * Gives the shape that shots test against for a block. Non-fences use their collision shape.
 * Fences use a thin post-and-rail model instead of their collision shape, so shots can pass beside
 * the post and between the rails.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ImpactSurfaces {
    public static VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos) {
        if (!(state.getBlock() instanceof FenceBlock)) return state.getCollisionShape(level, pos);
        // The central post is 4 pixels square and a full block tall.
        VoxelShape shape = Block.box(6, 0, 6, 10, 16, 10);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BooleanProperty property = switch (side) {
                case NORTH -> FenceBlock.NORTH;
                case SOUTH -> FenceBlock.SOUTH;
                case EAST -> FenceBlock.EAST;
                default -> FenceBlock.WEST;
            };
            // Only sides the fence connects to get rails.
            if (!state.getValue(property)) continue;
            // Each connected side gets two rails, 3 pixels tall, starting at heights 6 and 12 and
            // 2 pixels wide. Each rail runs from the block edge to overlap the post.
            for (int y : new int[] {6, 12}) shape = Shapes.or(shape, switch (side) {
                case NORTH -> Block.box(7, y, 0, 9, y + 3, 9);
                case SOUTH -> Block.box(7, y, 7, 9, y + 3, 16);
                case WEST -> Block.box(0, y, 7, 9, y + 3, 9);
                default -> Block.box(7, y, 7, 16, y + 3, 9);
            });
        }
        return shape;
    }

    private ImpactSurfaces() {}
}
