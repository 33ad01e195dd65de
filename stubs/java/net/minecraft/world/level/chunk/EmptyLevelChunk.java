// Stand-in for Minecraft EmptyLevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What a client reads where the server sent no chunk: air, and nothing it keeps. */
public class EmptyLevelChunk extends LevelChunk {
    /**
     * Reads come from LevelChunk; Minecraft's version always gives void air.
     */
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        return null;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
    }

    @Override
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
    }
}
