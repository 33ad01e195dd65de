// Stand-in for Minecraft LevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class LevelChunk extends ChunkAccess {
    final Level level;
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Fluids.EMPTY.defaultFluidState();
        return sections[index].getFluidState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        LevelChunkSection section = sections[index];
        BlockState old = section.getBlockState(pos.getX(), pos.getY(), pos.getZ());
        if (old == state) return null;
        Block block = state.getBlock();
        // Unlike Minecraft, this stub updates no heightmaps or lighting when a block changes.
        section.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (!level.isClientSide) old.onRemove(level, pos, state, moved);
        else if (!old.is(block) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!section.getBlockState(pos.getX(), pos.getY(), pos.getZ()).is(block)) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos, state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
                updateBlockEntityTicker(blockEntity);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Minecraft logs a warning before skipping a block entity whose block allows none; this
        // stub skips silently.
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        if (loaded && blockEntities.get(blockEntity.getBlockPos()) == blockEntity) {
            updateBlockEntityTicker(blockEntity);
            level.addFreshBlockEntity(blockEntity);
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) blockEntity.setRemoved();
        tickers.remove(pos);
        setUnsaved(true);
    }

    private void updateBlockEntityTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<?> ticker = state.getBlock() instanceof EntityBlock entityBlock
                ? entityBlock.getTicker(level, state, blockEntity.getType()) : null;
        if (ticker == null) tickers.remove(blockEntity.getBlockPos());
        else tickers.put(blockEntity.getBlockPos(), ticker);
    }

    /** Host-internal form of the game's packet read: the chunk takes a chunk packet's sections and drops its block entities. */
    public void replaceWithPacketData(LevelChunkSection[] packetSections) {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) blockEntity.setRemoved();
        blockEntities.clear();
        tickers.clear();
        // Unlike Minecraft, which reads packet data into the chunk's own sections and heightmaps,
        // this stub installs the given section objects themselves, so the caller and the chunk
        // share them.
        System.arraycopy(packetSections, 0, sections, 0, Math.min(packetSections.length, sections.length));
    }

    public CompoundTag writeAttachmentsToNBT(HolderLookup.Provider registries) {
        return serializeAttachments(registries);
    }

    public void readAttachmentsFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        deserializeAttachments(registries, tag);
    }

    public void loaded() {
        loaded = true;
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            blockEntity.setLevel(level);
            updateBlockEntityTicker(blockEntity);
            level.addFreshBlockEntity(blockEntity);
        }
    }

    public void unloaded() {
        loaded = false;
        tickers.clear();
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) blockEntity.onChunkUnloaded();
    }

    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        // Unlike Minecraft, which ticks only positions in ticking range and turns a ticker's
        // exception into a crash report, this stub ticks every registered ticker whose type fits
        // and lets exceptions propagate.
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> entry : List.copyOf(tickers.entrySet())) {
            BlockEntity blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity == null || blockEntity.isRemoved()) {
                tickers.remove(entry.getKey());
                continue;
            }
            BlockState state = getBlockState(entry.getKey());
            if (blockEntity.getType().isValid(state))
                ((BlockEntityTicker<BlockEntity>) entry.getValue()).tick(level, entry.getKey(), state, blockEntity);
        }
    }
}
