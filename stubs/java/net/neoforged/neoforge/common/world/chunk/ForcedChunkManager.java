// Stand-in for NeoForge ForcedChunkManager: only the members this mod calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.neoforged.fml.ModLoader;

/**
 * Mod chunk tickets. They live in the level's ForcedChunksSavedData (so they are saved with it); a chunk
 * is kept loaded through ServerLevel.setChunkForced while at least one ticket holds it.
 */
public final class ForcedChunkManager {
    private static Map<ResourceLocation, TicketController> controllers = Map.of();
    private static final Map<ServerLevel, Long2IntOpenHashMap> HOLDS = new WeakHashMap<>();

    /** Host-internal: called once by the stand-in loader. */
    public static void init() {
        Map<ResourceLocation, TicketController> registered = new HashMap<>();
        ModLoader.postEvent(new RegisterTicketControllersEvent(registered));
        controllers = Map.copyOf(registered);
    }

    /** Called by the level once its saved tickets are read: controllers drop stale tickets, the rest hold their chunks again. */
    public static synchronized void reinstatePersistentChunks(ServerLevel level, ForcedChunksSavedData saveData) {
        TicketTracker<BlockPos> tickets = saveData.getBlockForcedChunks();
        for (TicketController controller : controllers.values()) {
            if (controller.callback() != null) controller.callback().validateTickets(level, new TicketHelper(tickets, controller.id()));
        }
        for (Map<TicketOwner<BlockPos>, LongSet> map : List.of(tickets.chunks, tickets.tickingChunks)) {
            map.values().forEach(chunks -> chunks.forEach((long chunk) -> hold(level, chunk, 1)));
        }
    }

    static synchronized boolean forceChunk(ServerLevel level, TicketController controller, BlockPos owner, int chunkX,
            int chunkZ, boolean add, boolean ticking) {
        if (controllers.get(controller.id()) != controller)
            throw new IllegalArgumentException("Controller with ID " + controller.id() + " is not registered!");
        ForcedChunksSavedData data = level.getDataStorage().computeIfAbsent(ForcedChunksSavedData.factory(), ForcedChunksSavedData.FILE_ID);
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        TicketOwner<BlockPos> ticketOwner = new TicketOwner<>(controller.id(), owner.immutable());
        boolean changed = add ? data.getBlockForcedChunks().add(ticketOwner, chunk, ticking)
                : data.getBlockForcedChunks().remove(ticketOwner, chunk, ticking);
        if (changed) {
            data.setDirty();
            hold(level, chunk, add ? 1 : -1);
        }
        return changed;
    }

    // Counts the tickets on a chunk; forces it with the first and releases it with the last.
    private static void hold(ServerLevel level, long chunk, int delta) {
        Long2IntOpenHashMap holds = HOLDS.computeIfAbsent(level, l -> new Long2IntOpenHashMap());
        int count = holds.addTo(chunk, delta) + delta;
        if (count <= 0) holds.remove(chunk);
        // Ticking and non-ticking tickets both force the chunk the same way here. In NeoForge, a
        // non-ticking ticket loads a chunk without ticking it.
        if (delta > 0 && count == 1 || count <= 0) level.setChunkForced(ChunkPos.getX(chunk), ChunkPos.getZ(chunk), delta > 0);
    }

    /** ForcedChunksSavedData.save writes the mod tickets with this (the stand-in keeps block owners only). */
    public static void writeModForcedChunks(CompoundTag nbt, TicketTracker<BlockPos> blockForcedChunks) {
        ListTag entries = new ListTag();
        Set<TicketOwner<BlockPos>> owners = new HashSet<>(blockForcedChunks.chunks.keySet());
        owners.addAll(blockForcedChunks.tickingChunks.keySet());
        for (TicketOwner<BlockPos> owner : owners) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Controller", owner.id().toString());
            entry.putIntArray("Owner", new int[] {owner.owner().getX(), owner.owner().getY(), owner.owner().getZ()});
            entry.putLongArray("Chunks", blockForcedChunks.chunks.getOrDefault(owner, new LongOpenHashSet()).toLongArray());
            entry.putLongArray("TickingChunks", blockForcedChunks.tickingChunks.getOrDefault(owner, new LongOpenHashSet()).toLongArray());
            entries.add(entry);
        }
        nbt.put("NeoForgeForced", entries);
    }

    /** ForcedChunksSavedData.load reads the mod tickets back with this. */
    public static void readModForcedChunks(CompoundTag nbt, TicketTracker<BlockPos> blockForcedChunks) {
        ListTag entries = nbt.getList("NeoForgeForced", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            int[] pos = entry.getIntArray("Owner");
            if (pos.length != 3) continue;
            TicketOwner<BlockPos> owner = new TicketOwner<>(ResourceLocation.parse(entry.getString("Controller")),
                    new BlockPos(pos[0], pos[1], pos[2]));
            for (long chunk : entry.getLongArray("Chunks")) blockForcedChunks.add(owner, chunk, false);
            for (long chunk : entry.getLongArray("TickingChunks")) blockForcedChunks.add(owner, chunk, true);
        }
    }

    public static class TicketTracker<T> {
        final Map<TicketOwner<T>, LongSet> chunks = new HashMap<>();
        final Map<TicketOwner<T>, LongSet> tickingChunks = new HashMap<>();

        public Map<TicketOwner<T>, LongSet> getChunks() {
            return Collections.unmodifiableMap(chunks);
        }

        public Map<TicketOwner<T>, LongSet> getTickingChunks() {
            return Collections.unmodifiableMap(tickingChunks);
        }

        boolean add(TicketOwner<T> owner, long chunk, boolean ticking) {
            return (ticking ? tickingChunks : chunks).computeIfAbsent(owner, o -> new LongOpenHashSet()).add(chunk);
        }

        boolean remove(TicketOwner<T> owner, long chunk, boolean ticking) {
            Map<TicketOwner<T>, LongSet> map = ticking ? tickingChunks : chunks;
            LongSet set = map.get(owner);
            if (set == null || !set.remove(chunk)) return false;
            if (set.isEmpty()) map.remove(owner);
            return true;
        }
    }

    public record TicketOwner<T>(ResourceLocation id, T owner) {
    }

    private ForcedChunkManager() {
    }
}
