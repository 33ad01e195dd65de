/*
 * Tracks map block entities as they load and unload, and runs their per-node server behaviour.
 * Client nodes are indexed by chunk for one client level at a time. Server nodes are indexed per
 * level and per block path, and child kinds are queued so the next post-tick of their level
 * updates them once. tick picks work by block path and only acts in the overworld: child spawns
 * take their active flag from session data, chunk loaders, door spawns and saferoom doors go to
 * their handlers, and resettable nodes return to their start state when the session seed changes.
 */
package net.alnolia.left2mine.session;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapDoorBlock;
import net.alnolia.left2mine.map.MapSavedData;

@EventBusSubscriber(modid = "left2mine")
public final class MapRuntime {
    /**
     * Radius in blocks; isNearbySaferoomItem compares it squared, so 15 becomes 225 against
     * distSqr.
     */
    public static final int SAFEROOM_ITEM_RADIUS = 15;
    /**
     * Every server-side node that has loaded and not yet unloaded, per level; readers get copies
     * through loadedNodes and synchronize.
     */
    private static final Map<ServerLevel, Set<MapBlockEntity>> LOADED = new HashMap<>();
    /**
     * Keyed by registry path only, without namespace, so a kind looks like "itemspawn".
     */
    private static final Map<ServerLevel, Map<String, Set<MapBlockEntity>>> LOADED_BY_KIND = new HashMap<>();
    /**
     * Child nodes loaded since their level last ran reconcileLoaded; the whole set is taken and
     * emptied on that tick.
     */
    private static final Map<ServerLevel, Set<MapBlockEntity>> PENDING_CHILDREN = new HashMap<>();
    /**
     * Only one client level is indexed at a time; loading a node from another client level
     * discards the previous index.
     */
    private static Level clientLevel;
    /**
     * Keys come from chunkKey, so each set holds the client nodes of one chunk.
     */
    private static final Map<Long, Set<MapBlockEntity>> CLIENT_BY_CHUNK = new HashMap<>();
    /**
     * Kinds whose active flag is derived from session data, not from their own stored state.
     */
    public static final Set<String> CHILDREN = Set.of("zombiespawn", "hordespawn", "bossspawn", "itemspawn");
    /**
     * Kinds that remember the session seed and reset when it differs.
     */
    private static final Set<String> RESETTABLE = Set.of("gamedoor1", "gamedoorsaferoom", "redstonelock", "seedresetter");

    private MapRuntime() {}

    public static String name(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Unlike name, this also requires the left2mine namespace; for "left2mine:itemspawn" and
     * "itemspawn" it returns true.
     */
    public static boolean is(BlockState state, String name) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id.getNamespace().equals("left2mine") && id.getPath().equals(name);
    }

    /**
     * A node with no level matches neither branch and is not indexed.
     */
    public static void loaded(MapBlockEntity node) {
        if (node.getLevel() != null && node.getLevel().isClientSide) {
            // Switching to a new client level clears the chunk index before this node is added.
            if (clientLevel != node.getLevel()) {
                CLIENT_BY_CHUNK.clear(); clientLevel = node.getLevel();
            }
            CLIENT_BY_CHUNK.computeIfAbsent(chunkKey(node.getBlockPos()), ignored -> new HashSet<>()).add(node);
            return;
        }
        if (node.getLevel() instanceof ServerLevel level) {
            LOADED.computeIfAbsent(level, ignored -> new HashSet<>()).add(node);
            String kind = BuiltInRegistries.BLOCK.getKey(node.getBlockState().getBlock()).getPath();
            LOADED_BY_KIND.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(kind, ignored -> new HashSet<>()).add(node);
            // Queued children receive their first tick from reconcileLoaded instead of waiting for
            // a later synchronize.
            if (CHILDREN.contains(kind)) PENDING_CHILDREN.computeIfAbsent(level, ignored -> new HashSet<>()).add(node);
        }
    }

    /**
     * The client check compares against the tracked client level first, so a server node can only
     * reach the second branch.
     */
    public static void unloaded(MapBlockEntity node) {
        if (node.getLevel() == clientLevel) {
            long key = chunkKey(node.getBlockPos());
            Set<MapBlockEntity> nodes = CLIENT_BY_CHUNK.get(key);
            // A chunk whose last node leaves is dropped from the index.
            if (nodes != null && nodes.remove(node) && nodes.isEmpty()) CLIENT_BY_CHUNK.remove(key);
        } else if (node.getLevel() instanceof ServerLevel level) {
            if (LOADED.containsKey(level)) LOADED.get(level).remove(node);
            Map<String, Set<MapBlockEntity>> byKind = LOADED_BY_KIND.get(level);
            if (byKind != null) { Set<MapBlockEntity> nodes = byKind.get(BuiltInRegistries.BLOCK.getKey(node.getBlockState().getBlock()).getPath()); if (nodes != null) nodes.remove(node); }
            if (PENDING_CHILDREN.containsKey(level)) PENDING_CHILDREN.get(level).remove(node);
        }
    }

    /**
     * An arithmetic shift by 4 floors to chunk coordinates: x=17 gives 1, x=-1 gives -1.
     */
    private static long chunkKey(BlockPos pos) { return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Returns the stored set itself, not a copy; a level other than the tracked client level gets
     * an empty set.
     */
    public static Collection<MapBlockEntity> clientNodes(Level level, int chunkX, int chunkZ) {
        return level == clientLevel ? CLIENT_BY_CHUNK.getOrDefault(ChunkPos.asLong(chunkX, chunkZ), Set.of()) : Set.of();
    }

    /**
     * Unloading the tracked client level drops the whole client index.
     */
    @SubscribeEvent public static void levelUnloaded(LevelEvent.Unload event) { if (event.getLevel() == clientLevel) { CLIENT_BY_CHUNK.clear(); clientLevel = null; } }

    /**
     * Empties every server index and also resets MapChunkLoaders.
     */
    public static void clear(ServerStoppedEvent event) {
        LOADED.clear(); LOADED_BY_KIND.clear(); PENDING_CHILDREN.clear(); MapChunkLoaders.clear();
    }

    // Child nodes loaded since the last tick of this level get one immediate update.
    @SubscribeEvent public static void reconcileLoaded(LevelTickEvent.Post event) {
        // While the freeze property is true, this returns before taking the queue, so pending
        // children wait until it is cleared.
        if (!(event.getLevel() instanceof ServerLevel level) || Boolean.getBoolean("left2mine.verification.freezeRuntime")) return;
        // Removing the set before ticking means children loaded during these ticks go into a fresh
        // set for the next tick.
        Set<MapBlockEntity> pending = PENDING_CHILDREN.remove(level);
        if (pending == null) return;
        for (MapBlockEntity node : pending) if (!node.isRemoved()) tick(node);
    }

    public static List<MapBlockEntity> loadedNodes(ServerLevel level) {
        return List.copyOf(LOADED.getOrDefault(level, Set.of()));
    }

    public static List<MapBlockEntity> loadedNodes(ServerLevel level, String kind) {
        return List.copyOf(LOADED_BY_KIND.getOrDefault(level, Map.of()).getOrDefault(kind, Set.of()));
    }

    /**
     * Wooden doors are synchronized first, then every loaded node of the level is ticked from a
     * snapshot.
     */
    public static void synchronize(ServerLevel level) { WoodenDoors.synchronize(level); for (MapBlockEntity node : List.copyOf(LOADED.getOrDefault(level, Set.of()))) tick(node); }

    public static void tick(MapBlockEntity node) {
        if (Boolean.getBoolean("left2mine.verification.freezeRuntime") || node.isRemoved()
                || !(node.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        MapSavedData data = MapSavedData.get(level);
        String name = BuiltInRegistries.BLOCK.getKey(node.getBlockState().getBlock()).getPath();
        // Children change only while the session is managed. They are active in game when listed
        // in sessionNodes, or when they are item spawns whose itemSpawnSeed differs from the seed
        // and that sit near a saferoom. The tag is rewritten only when the generation is missing
        // or stale, or the flag differs. For example, a node stored as inactive at generation 3
        // that is now in sessionNodes is rewritten to active with generation 3.
        if (CHILDREN.contains(name)) { if (data.managed()) { boolean active = data.inGame() && (data.positions("sessionNodes").contains(node.getBlockPos()) || name.equals("itemspawn") && node.number("itemSpawnSeed") != data.seed() && isNearbySaferoomItem(level, node)); if (!node.has("sessionGeneration") || node.number("sessionGeneration") != data.generation() || node.flag("active") != active) node.edit(tag -> { tag.putBoolean("active", active); tag.putLong("sessionGeneration", data.generation()); }); } return; }
        // These kinds are handed off entirely and skip the seed-reset logic below.
        if (name.equals("chunkloader")) { MapChunkLoaders.tick(level, node); return; }
        if (name.equals("doorspawn")) { DoorRestoration.tick(level, node, data.seed()); return; }
        if (name.equals("saferoomdoornode")) { saferoomDoor(level, node, data); return; }
        if (!RESETTABLE.contains(name)) return;
        // A changed session seed resets the node to its start state.
        if (!node.flag("seedSet")) node.edit(tag -> { tag.putLong("seed", data.seed()); tag.putBoolean("seedSet", true); tag.putBoolean("init", true); });
        else if (node.number("seed") != data.seed()) {
            node.edit(tag -> tag.putLong("seed", data.seed()));
            // On reset, game doors close and unlock, a redstone lock untriggers with a 20-tick
            // cooldown, and a seed resetter triggers for 10 ticks.
            switch (name) { case "gamedoor1", "gamedoorsaferoom" -> setDoor(level, node.getBlockPos(), false, false); case "redstonelock" -> { node.edit(tag -> tag.putLong("cooldownTime", level.getGameTime() + 20)); node.setTriggered(false); } case "seedresetter" -> { node.edit(tag -> tag.putLong("unTriggerTime", level.getGameTime() + 10)); node.setTriggered(true); } default -> {} }
        }
        // A reset at game time 1000 sets unTriggerTime to 1010, so the resetter releases on the
        // first tick with time 1011 or later.
        if (name.equals("seedresetter") && node.triggered() && node.number("unTriggerTime") < level.getGameTime()) node.setTriggered(false);
    }

    /**
     * Requires an item spawn that stores a parent position, lies within 15 blocks of it and sits
     * in an already loaded chunk, and whose parent is a saferoom node listing this item as a
     * child.
     */
    public static boolean isNearbySaferoomItem(ServerLevel level, MapBlockEntity item) {
        if (!is(item.getBlockState(), "itemspawn") || !item.has("nodeX") || !item.has("nodeY") || !item.has("nodeZ")) return false;
        BlockPos parentPos = item.parent();
        if (item.getBlockPos().distSqr(parentPos) > SAFEROOM_ITEM_RADIUS * SAFEROOM_ITEM_RADIUS || !level.hasChunkAt(parentPos) || !(level.getBlockEntity(parentPos) instanceof MapBlockEntity parent)) return false;
        return is(parent.getBlockState(), "saferoomnode") && parent.hasChild(item.getBlockPos());
    }

    /**
     * A doorSeed of 0 counts as unset and is filled with the current seed, so a fresh node is not
     * treated as changed.
     */
    private static void saferoomDoor(ServerLevel level, MapBlockEntity node, MapSavedData data) {
        if (node.number("doorSeed") == 0) node.edit(tag -> tag.putInt("doorSeed", data.seed()));
        boolean changed = node.number("doorSeed") != data.seed();
        if (!changed && node.flag("initiated")) return;
        if (!(level.getBlockEntity(node.parent()) instanceof MapBlockEntity parent) || !is(parent.getBlockState(), "saferoomnode")) return;
        // The door is the entrance unless its position equals the parent's configured exit.
        boolean entrance = !MapSavedData.position(parent.configuration(), "exit").equals(node.getBlockPos());
        // switched is recomputed only on a seed change: it is true in game when the respawn
        // position is this door's saferoom; otherwise the stored value is kept.
        boolean switched = changed ? data.inGame() && data.position("respawn").equals(node.parent()) : node.flag("switched");
        node.edit(tag -> { tag.putInt("doorSeed", data.seed()); tag.putBoolean("entrance", entrance); tag.putBoolean("initiated", true); tag.putBoolean("switched", switched); });
        // The door is locked when it is the entrance of the switched saferoom or the exit of any other.
        setDoor(level, node.getBlockPos().above(), false, entrance == switched);
    }

    /**
     * Blocks that are not map doors are ignored. An upper half is redirected to its lower half,
     * and each half is written only if it is still the same door block. UPDATE_CLIENTS sends the
     * change to clients without neighbour updates.
     */
    public static void setDoor(ServerLevel level, BlockPos pos, boolean open, boolean locked) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MapDoorBlock)) return;
        BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        for (BlockPos half : List.of(lower, lower.above())) {
            BlockState current = level.getBlockState(half);
            if (current.is(state.getBlock())) level.setBlock(half, current.setValue(DoorBlock.OPEN, open).setValue(MapDoorBlock.LOCKED, locked), Block.UPDATE_CLIENTS);
        }
    }
}
