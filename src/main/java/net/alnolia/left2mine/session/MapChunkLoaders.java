/*
 * Forces the 3x3 square of chunks around each chunk loader block with NeoForge chunk tickets owned
 * by the block's position. tick forces a loader's chunks only the first time its position enters
 * ACTIVE for that level; removed forgets the position and unforces; clear empties ACTIVE without
 * touching tickets. When saved tickets are loaded, the controller's callback removes those whose
 * block is no longer a chunk loader.
 */
package net.alnolia.left2mine.session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.map.MapBlockEntity;

/**
 * Keeps the 3x3 chunks around each chunk loader block forced with chunk
 * tickets.
 */
public final class MapChunkLoaders {
    /** Drops tickets whose owning block is no longer a chunk loader. */
    public static final TicketController TICKETS = new TicketController(
            CombatContent.id("map_loaders"),
            (level, helper) -> {
                for (var position : helper.getBlockTickets().keySet())
                    if (!MapRuntime.is(level.getBlockState(position), "chunkloader"))
                        helper.removeAllTickets(position);
            });

    private static final Map<ServerLevel, Set<BlockPos>> ACTIVE = new HashMap<>();

    public static void tick(ServerLevel level, MapBlockEntity node) {
        // add returns false for a known position, so repeated ticks reissue no tickets; after
        // clear, the next tick forces again.
        if (ACTIVE.computeIfAbsent(level, ignored -> new HashSet<>())
                .add(node.getBlockPos()))
            force(level, node.getBlockPos(), true);
    }

    public static void removed(ServerLevel level, BlockPos position) {
        Set<BlockPos> active = ACTIVE.get(level);
        if (active != null)
            active.remove(position);
        // Unforces even when the position was not tracked.
        force(level, position, false);
    }

    private static void force(ServerLevel level, BlockPos origin, boolean add) {
        // >> 4 floors block coordinates to chunk coordinates, so block x = -1 lies in chunk -1 and
        // covers chunks -2 to 0; the final true asks for ticking chunks.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                TICKETS.forceChunk(level, origin,
                        (origin.getX() >> 4) + dx,
                        (origin.getZ() >> 4) + dz, add, true);
    }

    /**
     * Clears every level's tracking; ACTIVE holds strong level keys until this runs.
     */
    public static void clear() {
        ACTIVE.clear();
    }

    private MapChunkLoaders() {}
}
