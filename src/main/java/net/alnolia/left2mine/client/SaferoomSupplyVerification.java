/*
 * Checks, on a fixed client-tick schedule, how two item nodes linked to a saferoom node spawn loot
 * across a session start, a simulated checkpoint activation and a restart. One node sits 15 blocks
 * from the room and the other 16. tick counts only calls made while no server task is pending,
 * queuing setup at 1, the start and activation checks at 5, the restart checks at 10 and a session
 * stop at 15. It returns true from the twentieth counted call. Every step runs on the integrated
 * server through server, which holds pending until the step ends and stores any exception in
 * failure for tick to rethrow.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;

final class SaferoomSupplyVerification {
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Not advanced while a task is pending, so each scheduled step only begins after the previous
     * one has finished on the server.
     */
    private static int ticks;
    private static BlockPos near, far;
    /**
     * Seed of the session started by setup, kept so the restart check can confirm a new attempt
     * began.
     */
    private static int firstSeed;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        int tick = ++ticks;
        if (tick == 1) server(SaferoomSupplyVerification::setup);
        if (tick == 5) server(player -> {
            ServerLevel level = player.serverLevel(); MapSavedData data = MapSavedData.get(level);
            firstSeed = data.seed(); // Fresh active session: start-room items are already ground loot.
            check(loot(level, near) == 1, "Linked item at the 15-block saferoom radius spawned at game start; node=" + node(level, near).configuration() + ", allLoot=" + allLoot(level));
            check(loot(level, far) == 0, "Linked item beyond the saferoom radius stayed checkpoint-controlled");
            // The near node must carry the current seed and be inactive, which marks it as already
            // handled for this attempt; the far node must not carry it.
            check(node(level, near).number("itemSpawnSeed") == firstSeed && !node(level, near).flag("active"), "Started saferoom supply records the attempt and deactivates its node");
            check(node(level, far).number("itemSpawnSeed") != firstSeed, "Distant chapter item was not marked as spawned");
            // Simulates checkpoint activation by spawning from both nodes directly. The near count
            // must stay at 1, while the far count goes from 0 to 1.
            CombatRuntime.spawnItem(level, node(level, near), 1);
            CombatRuntime.spawnItem(level, node(level, far), 1);
            check(loot(level, near) == 1, "Checkpoint activation cannot duplicate its pre-spawned room supply");
            check(loot(level, far) == 1, "Checkpoint activation still spawns the rest of the linked chapter items");
        });
        // Restart must begin a new attempt and respawn only the nearby room supply.
        if (tick == 10) server(player -> { ServerLevel level = player.serverLevel();
            GameSessions.restart(level);
            check(MapSavedData.get(level).seed() != firstSeed, "Restart begins a new item-spawn attempt");
            check(loot(level, near) == 1, "Restart replaces the nearby saferoom supply exactly once");
            check(loot(level, far) == 0, "Restart does not eagerly spawn the distant chapter item"); });
        // End the session started by setup.
        if (tick == 15) server(player -> GameSessions.stop(player.serverLevel()));
        return tick >= 20;
    }

    /**
     * Starts from a clean state by stopping any running session and clearing combat entities. It
     * then builds the layout: spawn 8 blocks above the player, the room 4 blocks along +z, near 15
     * blocks +x of the room and far 16 blocks −x. For a player at (0,64,0) that gives room
     * (0,72,4), near (15,72,4) and far (−16,72,4).
     */
    private static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        CombatRuntime.cleanup(level);
        BlockPos spawn = player.blockPosition().above(8), room = spawn.offset(0, 0, 4);
        near = room.offset(15, 0, 0); far = room.offset(-16, 0, 0);
        // Each node gets a stone block beneath it.
        for (BlockPos pos : List.of(spawn, room, near, far)) level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        place(level, spawn, "playerspawn"); place(level, room, "saferoomnode");
        place(level, near, "itemspawn"); place(level, far, "itemspawn");
        MapBlockEntity parent = node(level, room);
        for (BlockPos pos : List.of(near, far)) {
            MapBlockEntity item = node(level, pos);
            // Each item node is set to an amount of 1, which is why every loot check expects a
            // count of 0 or 1.
            item.edit(tag -> { tag.putInt("amount", 1); tag.putInt("type", 2); });
            MapAuthoring.link(level, parent, item);
        }
        // These two checks pin the radius boundary before the session starts: 15 blocks qualifies
        // as room supply, 16 blocks does not.
        check(MapRuntime.isNearbySaferoomItem(level, node(level, near)), "15-block linked item qualifies as a room supply");
        check(!MapRuntime.isNearbySaferoomItem(level, node(level, far)), "16-block linked item remains a chapter item");
        MapSavedData.get(level).edit(tag -> MapSavedData.putPosition(tag, "spawn", spawn));
        GameSessions.start(level, 2, false);
    }

    private static void place(ServerLevel level, BlockPos pos, String name) {
        level.setBlock(pos, MapBlocks.BY_NAME.get(name).get().defaultBlockState(), 3);
        // Registers the freshly placed node with MapRuntime right away, before the following steps
        // use it.
        MapRuntime.loaded(node(level, pos));
    }
    private static MapBlockEntity node(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MapBlockEntity node) return node;
        throw new IllegalStateException("Missing map node at " + pos.toShortString());
    }
    /**
     * AABB(pos) is the unit cube at pos, and inflate(1,4,1) grows it on each side, so live MapLoot
     * is counted from x−1 to x+2 and y−4 to y+5.
     */
    private static int loot(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(MapLoot.class, new AABB(pos).inflate(1, 4, 1), entity -> !entity.isRemoved()).size();
    }
    private static String allLoot(ServerLevel level) {
        ArrayList<String> result = new ArrayList<>();
        // Lists every MapLoot in the level with its item and position, so a failed near check
        // shows where the loot actually went.
        for (Entity entity : level.getAllEntities()) if (entity instanceof MapLoot loot) result.add(loot.getItem() + "@" + loot.position());
        return result.toString();
    }
    private static void server(java.util.function.Consumer<ServerPlayer> task) {
        pending = true; Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Fixed text; it describes a passed run only once tick has returned true without throwing.
     */
    static String report() {
        return "PASS: Linked item nodes within 15 blocks of a saferoom spawn at attempt start; "
                + "farther chapter items wait for checkpoint activation; checkpoint activation cannot duplicate pre-spawned supplies; "
                + "restart produces one fresh room supply.\n";
    }

    private SaferoomSupplyVerification() {}
}
