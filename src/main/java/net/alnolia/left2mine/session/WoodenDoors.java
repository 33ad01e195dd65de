package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

/**
 * Resets the doors of a whole chunk once per session seed: broken doors come back from their
 * markers, intact wooden doors close, fake saferoom doors unlock and close, and old gamedoor1
 * blocks become vanilla oak doors. Each chunk remembers the seed it was reset for, so chunks that
 * were unloaded during a reset catch up when they load.
 */
@EventBusSubscriber(modid = "left2mine")
public final class WoodenDoors {
    /**
     * Entries are dropped on chunk and level unload, so unloaded chunks are not kept here.
     */
    private static final Map<ServerLevel, Map<Long, LevelChunk>> LOADED = new HashMap<>();
    /** Chunks loaded since their level's last tick; they are checked after the load completes. */
    private static final Map<ServerLevel, Set<Long>> PENDING = new HashMap<>();

    private WoodenDoors() {}

    private static boolean frozen() {
        // While this property is set, nothing is reset. Pending chunks pile up and are handled on
        // the first tick after it is cleared.
        return Boolean.getBoolean("left2mine.verification.freezeRuntime");
    }

    public static void synchronize(ServerLevel level) {
        if (frozen()) return;
        int seed = MapSavedData.get(level).seed();
        // Copied because restoring a door may load a neighbouring chunk.
        for (LevelChunk chunk : List.copyOf(LOADED.getOrDefault(level, Map.of()).values())) reset(level, chunk, seed);
    }

    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            LOADED.computeIfAbsent(level, ignored -> new HashMap<>()).put(chunk.getPos().toLong(), chunk);
            // A reloaded chunk is checked again, but the stored seed makes that cheap.
            PENDING.computeIfAbsent(level, ignored -> new HashSet<>()).add(chunk.getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void unload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long key = event.getChunk().getPos().toLong();
        // The maps for a level exist only after its first chunk load, so absent ones are skipped.
        if (LOADED.containsKey(level)) LOADED.get(level).remove(key);
        if (PENDING.containsKey(level)) PENDING.get(level).remove(key);
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LOADED.remove(level);
            PENDING.remove(level);
        }
    }

    /** Chunks are not edited while they load; the first level tick after the load resets them. */
    @SubscribeEvent
    public static void loadedLater(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || frozen()) return;
        // The whole set is taken at once, so each chunk is checked once. Chunks loaded by these
        // resets go into a new set for the next tick.
        Set<Long> pending = PENDING.remove(level);
        if (pending == null) return;
        int seed = MapSavedData.get(level).seed();
        for (long key : pending) {
            LevelChunk chunk = LOADED.getOrDefault(level, Map.of()).get(key);
            // A chunk unloaded before this tick is no longer in LOADED and is skipped.
            if (chunk != null) reset(level, chunk, seed);
        }
    }

    /** Blocks a reset looks at: wooden doors (gamedoor1 included), fake saferoom doors, markers. */
    private static boolean managed(BlockState state) {
        return DoorRestoration.woodenDoor(state) || MapRuntime.is(state, "gamedoorsaferoom")
                || MapRuntime.is(state, "doorspawn");
    }

    private static void reset(ServerLevel level, LevelChunk chunk, int seed) {
        // A chunk already reset for this seed costs only this lookup, so repeated calls for one
        // seed are no-ops.
        if (chunk.getData(MapBlocks.DOOR_SEED) == seed) return;
        // Positions are collected first, because the resets below rewrite the sections.
        List<BlockPos> found = new ArrayList<>();
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // The palette check skips sections that cannot hold a door without reading every block.
            if (section.hasOnlyAir() || !section.maybeHas(WoodenDoors::managed)) continue;
            // This turns the array index into the section's lowest block Y, so x, y and z below
            // are offsets within it.
            int bottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (managed(section.getBlockState(x, y, z))) {
                    found.add(new BlockPos(chunk.getPos().getMinBlockX() + x, bottom + y, chunk.getPos().getMinBlockZ() + z));
                }
            }
        }
        for (BlockPos pos : found) {
            // The state is read again because an earlier entry's reset may have changed this
            // position.
            BlockState state = level.getBlockState(pos);
            if (MapRuntime.is(state, "doorspawn")) {
                // A marker without its block entity is left alone.
                if (level.getBlockEntity(pos) instanceof MapBlockEntity marker) DoorRestoration.tick(level, marker, seed);
            } else if (MapRuntime.is(state, "gamedoorsaferoom")) {
                MapRuntime.setDoor(level, pos, false, false);
            } else if (DoorRestoration.woodenDoor(state)) {
                // Iron and other non-wooden doors never get here; each half is handled on its own
                // and keeps its facing, half and hinge.
                BlockState closed = DoorRestoration.modernDoor(state).setValue(DoorBlock.OPEN, false)
                        .setValue(DoorBlock.POWERED, false);
                // Block states are shared instances, so this comparison skips doors that are
                // already closed. Neighbour updates are left out, and the other half is closed by
                // its own entry.
                if (closed != state) level.setBlock(pos, closed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // The seed is stored even when nothing was found, so empty chunks are not scanned again.
        // setUnsaved makes sure it is saved.
        chunk.setData(MapBlocks.DOOR_SEED, seed);
        chunk.setUnsaved(true);
    }
}
