// Stand-in for Minecraft PathNavigationRegion: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PathNavigationRegion implements BlockGetter, CollisionGetter {
    protected final int centerX;
    protected final int centerZ;
    protected final LevelChunk[][] chunks;
    protected final Level level;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.centerX = from.getX() >> 4;
        this.centerZ = from.getZ() >> 4;
        int maxX = to.getX() >> 4;
        int maxZ = to.getZ() >> 4;
        chunks = new LevelChunk[maxX - centerX + 1][maxZ - centerZ + 1];
        for (int x = centerX; x <= maxX; x++)
            for (int z = centerZ; z <= maxZ; z++) chunks[x - centerX][z - centerZ] = level.getChunkIfLoaded(x, z);
    }

    private LevelChunk chunk(int chunkX, int chunkZ) {
        int x = chunkX - centerX;
        int z = chunkZ - centerZ;
        return x >= 0 && x < chunks.length && z >= 0 && z < chunks[x].length ? chunks[x][z] : null;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    /**
     * A chunk outside the captured area or not loaded gives null here, while Minecraft's
     * PathNavigationRegion returns an empty chunk in that case.
     */
    @Override
    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return chunk(chunkX, chunkZ);
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
        LevelChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(pos);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
