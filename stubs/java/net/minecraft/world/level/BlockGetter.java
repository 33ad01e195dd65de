// Stand-in for Minecraft BlockGetter: only the members this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of(type.getBlockEntity(this, pos)) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            Vec3 from = ctx.getFrom();
            Vec3 to = ctx.getTo();
            // The hit comes from this shape alone, unlike Minecraft, which also clips the block's
            // interaction shape and can take the hit face from it.
            BlockHitResult blockHit = ctx.getBlockShape(state, this, pos).clip(from, to, pos);
            VoxelShape fluidShape = ctx.getFluidShape(fluid, this, pos);
            BlockHitResult fluidHit = fluidShape.clip(from, to, pos);
            double blockDistance = blockHit == null ? Double.MAX_VALUE : from.distanceToSqr(blockHit.getLocation());
            double fluidDistance = fluidHit == null ? Double.MAX_VALUE : from.distanceToSqr(fluidHit.getLocation());
            return blockDistance <= fluidDistance ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 back = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(ctx.getTo()));
        });
    }

    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double endX = to.x + (to.x - from.x) * 1.0E-7D;
        double endY = to.y + (to.y - from.y) * 1.0E-7D;
        double endZ = to.z + (to.z - from.z) * 1.0E-7D;
        double startX = from.x - (to.x - from.x) * 1.0E-7D;
        double startY = from.y - (to.y - from.y) * 1.0E-7D;
        double startZ = from.z - (to.z - from.z) * 1.0E-7D;
        int x = (int) Math.floor(startX);
        int y = (int) Math.floor(startY);
        int z = (int) Math.floor(startZ);
        T result = tester.apply(context, new BlockPos(x, y, z));
        if (result != null) return result;
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = deltaX * (stepX > 0 ? 1.0D - frac(startX) : frac(startX));
        double nextY = deltaY * (stepY > 0 ? 1.0D - frac(startY) : frac(startY));
        double nextZ = deltaZ * (stepZ > 0 ? 1.0D - frac(startZ) : frac(startZ));
        while (nextX <= 1.0D || nextY <= 1.0D || nextZ <= 1.0D) {
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            result = tester.apply(context, new BlockPos(x, y, z));
            if (result != null) return result;
        }
        return onFail.apply(context);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
