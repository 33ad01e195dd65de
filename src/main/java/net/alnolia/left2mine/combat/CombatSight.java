/*
 * Decides whether rays between two points are blocked, using ClipContext subclasses that replace
 * the shape of each block. Sight rays stop only at opaque blocks: solid-render blocks, blocks
 * MapRuntime matches as "fakewall", stairs and slabs. Bullet rays also stop at fences, using
 * ImpactSurfaces shapes. clipAttack is a separate collider ray that ignores only barriers. visible
 * combines chunk-load checks with three offset sight rays, and clipLoadedShot reads unloaded
 * chunks as stone.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.session.MapRuntime;

public final class CombatSight {
    private static boolean opaque(BlockState state, BlockGetter level, BlockPos pos) {
        // Stairs and slabs count as blocking even though they do not fill the whole block.
        return state.isSolidRender(level, pos) || MapRuntime.is(state, "fakewall")
            || state.getBlock() instanceof StairBlock || state.getBlock() instanceof SlabBlock;
    }

    public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, Entity viewer, boolean bullet) {
        // The cast selects the private BlockGetter overload. Without it, the Level argument would
        // resolve back to this method and recurse forever.
        return clip((BlockGetter) level, from, to, viewer, bullet);
    }

    // Collider ray that passes through barrier blocks.
    public static BlockHitResult clipAttack(Level level, Vec3 from, Vec3 to, Entity actor) {
        // Every block except a barrier keeps its normal collision shape, and fluids never stop the
        // ray.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor) {
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter blocks, BlockPos pos) {
                return state.is(Blocks.BARRIER) ? Shapes.empty() : super.getBlockShape(state, blocks, pos);
            }
        });
    }

    // Bullet ray that treats unloaded chunks as solid stone instead of loading them.
    public static BlockHitResult clipLoadedShot(Level level, Vec3 from, Vec3 to, Entity viewer) {
        var loaded = new BlockGetter() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                // hasChunkAt is checked for each position, so unloaded positions are answered with
                // stone and never read from the level.
                return level.hasChunkAt(pos) ? level.getBlockState(pos) : Blocks.STONE.defaultBlockState();
            }

            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                // Unloaded positions report no block entity.
                return level.hasChunkAt(pos) ? level.getBlockEntity(pos) : null;
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                // Unloaded positions report an empty fluid, matching the ray's Fluid.NONE setting.
                return level.hasChunkAt(pos) ? level.getFluidState(pos) : Fluids.EMPTY.defaultFluidState();
            }

            @Override
            public int getHeight() {
                // Height bounds are forwarded so the ray's build-range checks match the real
                // level.
                return level.getHeight();
            }

            @Override
            public int getMinBuildHeight() {
                return level.getMinBuildHeight();
            }
        };
        // bullet is true, so fences also stop this ray.
        return clip(loaded, from, to, viewer, true);
    }

    // Only sight-blocking blocks stop the ray; bullets additionally hit fences.
    private static BlockHitResult clip(BlockGetter level, Vec3 from, Vec3 to, Entity viewer, boolean bullet) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer) {
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter blocks, BlockPos pos) {
                // Fences are checked before opacity because they are not solid-render and would
                // otherwise get an empty shape.
                if (bullet && state.getBlock() instanceof FenceBlock) return ImpactSurfaces.shape(state, blocks, pos);
                return opaque(state, blocks, pos) ? super.getBlockShape(state, blocks, pos) : Shapes.empty();
            }
        });
    }

    public static boolean chunksLoaded(Level level, Vec3 from, Vec3 to) {
        var start = BlockPos.containing(from);
        var end = BlockPos.containing(to);
        // A shift by 4 turns block coordinates into chunk coordinates and rounds down, so x=17
        // gives chunk 1 and x=-1 gives chunk -1. The loops cover the whole rectangle of chunks
        // between the two points, not only the chunks the line crosses.
        for (int x = Math.min(start.getX(), end.getX()) >> 4; x <= Math.max(start.getX(), end.getX()) >> 4; x++)
            for (int z = Math.min(start.getZ(), end.getZ()) >> 4; z <= Math.max(start.getZ(), end.getZ()) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    // Counts as visible if any of three offset rays reaches the target; unloaded chunks count as visible.
    public static boolean visible(Level level, Vec3 from, Vec3 to, Entity viewer) {
        // Shifting the target by half a block each way includes the chunks around its edges. If
        // any chunk is unloaded, the method reports visible without casting a ray.
        if (!chunksLoaded(level, from, to.add(0.5, 0, 0.5)) || !chunksLoaded(level, from, to.add(-0.5, 0, -0.5))) return true;
        // Each offset points 0.45 toward the viewer's side. For example, from.x=10 and to.x=5
        // gives dx=.45, moving end points toward x=5.45. Equal coordinates give -0.45.
        double dx = from.x > to.x ? .45 : -.45, dz = from.z > to.z ? .45 : -.45;
        // signum moves one full block toward the viewer on each axis to find the neighbouring
        // block on that side.
        var x = BlockPos.containing(to.add(Math.signum(dx), 0, 0));
        var z = BlockPos.containing(to.add(0, 0, Math.signum(dz)));
        // If that neighbour is opaque, the offset on that axis is zeroed, so the rays on that axis
        // are aimed at the target's centre line.
        if (opaque(level.getBlockState(x), level, x)) dx = 0;
        if (opaque(level.getBlockState(z), level, z)) dz = 0;
        // The three end points sit 0.1 above the target with mixed offset signs. When both offsets
        // are zero, they all coincide. The first ray that reaches its end point makes the target
        // visible.
        for (var end : new Vec3[]{ to.add(dx, .1, dz), to.add(-dx, .1, dz), to.add(dx, .1, -dz) })
            if (clip(level, from, end, viewer, false).getType() == HitResult.Type.MISS) return true;
        // Reached only when all three rays hit a blocking block.
        return false;
    }

    private CombatSight() {}
}
