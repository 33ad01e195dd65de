// Stand-in for Minecraft ForcedChunksSavedData: only the members this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;

public class ForcedChunksSavedData extends SavedData {
    public static final String FILE_ID = "chunks";
    private final LongSet chunks;
    private final ForcedChunkManager.TicketTracker<BlockPos> blockForcedChunks = new ForcedChunkManager.TicketTracker<>();

    private ForcedChunksSavedData(LongSet chunks) {
        this.chunks = chunks;
    }

    public ForcedChunksSavedData() {
        this(new LongOpenHashSet());
    }

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        return new SavedData.Factory<>(ForcedChunksSavedData::new, ForcedChunksSavedData::load);
    }

    public static ForcedChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ForcedChunksSavedData data = new ForcedChunksSavedData(new LongOpenHashSet(tag.getLongArray("Forced")));
        ForcedChunkManager.readModForcedChunks(tag, data.blockForcedChunks);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.toLongArray());
        ForcedChunkManager.writeModForcedChunks(tag, blockForcedChunks);
        return tag;
    }

    public LongSet getChunks() {
        return chunks;
    }

    public ForcedChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() {
        return blockForcedChunks;
    }
}
