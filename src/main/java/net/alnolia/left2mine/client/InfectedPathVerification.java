/*
 * Times server ticks while 45 commons chase a moving survivor around a wall and then up a 12-block
 * ledge, then uses one probe to check route repair and invalidation. The client polls tick(),
 * which queues the arena setup once on the server thread and then reports finished. Once active is
 * set, the Pre and Post level tick handlers time each tick of the player's level. Post also runs
 * the scripted timeline by tick count: the ledge swap at 300, the climb check at 660, and the
 * probe steps at 665, 685, 705 and 725. Any exception goes to failure, which the next poll
 * rethrows, and report() summarizes the climbers, timing samples, route statistics and passed
 * checks.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.InfectedRoutes;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

/** Drives moving 45-vs-1 crowd tests on the integrated server and its ticks. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class InfectedPathVerification {
    /**
     * Set by the first client poll, so setup is queued only once.
     */
    private static volatile boolean started;
    /**
     * Gates both tick handlers; cleared on finish or failure.
     */
    private static volatile boolean active;
    private static volatile boolean finished;
    private static volatile String failure;
    private static ServerPlayer player;
    /**
     * The player's column at y 150, the origin of every arena offset.
     */
    private static BlockPos base;
    /**
     * Incremented once per Post tick while active, and drives the timeline.
     */
    private static int ticks;
    private static long tickStart;
    private static final List<CommonInfected> crowd = new ArrayList<>();
    /**
     * Tick durations in milliseconds for the wall phase; the ledge phase has its own list below.
     */
    private static final List<Double> ground = new ArrayList<>();
    private static final List<Double> ledge = new ArrayList<>();
    // Counted by UUID so each infected that reaches the ledge counts once.
    private static final Set<UUID> climbed = new HashSet<>();
    private static CommonInfected probe;
    private static Path original;
    /**
     * The route repair counter read at tick 665, used as the baseline for tick 685.
     */
    private static long repairs;
    private static String routeStats = "";
    private static final StringBuilder checks = new StringBuilder();

    /**
     * Returns finished, which becomes true only after the tick 725 checks pass.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (!started) {
            started = true;
            var mc = Minecraft.getInstance();
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    ServerLevel level = player.serverLevel();
                    // Clears existing combat entities, bots and the in-game flag, and makes the
                    // player invulnerable in adventure mode for the run.
                    CombatRuntime.cleanup(level);
                    BotRoster.clear(level);
                    MapSavedData.get(level).edit(t -> t.putBoolean("inGame", false));
                    player.setGameMode(GameType.ADVENTURE);
                    player.getAbilities().invulnerable = true;
                    player.onUpdateAbilities();
                    base = player.blockPosition().atY(150);
                    // Clears a 45 by 43 area with a stone floor one block below base; flag 2 sends
                    // updates to clients without notifying neighbours.
                    for (int x = -22; x <= 22; x++)
                        for (int z = -24; z <= 18; z++)
                            for (int y = -1; y <= 15; y++)
                                level.setBlock(base.offset(x, y, z),
                                        (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                    // A 25-block-wide, 5-block-high wall between the crowd and the survivor.
                    for (int x = -12; x <= 12; x++)
                        for (int y = 0; y < 5; y++) level.setBlock(base.offset(x, y, 0),
                                Blocks.STONE.defaultBlockState(), 2);
                    spawn(level);
                    active = true;
                } catch (Exception e) { failure = e.toString(); }
            });
        }
        return finished;
    }

    /**
     * Records the start of each tick of the player's level; ticks of other levels are ignored.
     */
    @SubscribeEvent public static void before(LevelTickEvent.Pre event) {
        if (!active || event.getLevel() != player.level()) return;
        tickStart = System.nanoTime();
    }

    @SubscribeEvent public static void after(LevelTickEvent.Post event) {
        if (!active || event.getLevel() != player.level()) return;
        // Elapsed time for the whole level tick, in milliseconds.
        double ms = (System.nanoTime() - tickStart) / 1_000_000.0;
        try {
            ticks++;
            ServerLevel level = player.serverLevel();
            // Skips the first 60 ticks after each spawn, giving 239 ground samples (61 to 299) and
            // 299 ledge samples (361 to 659).
            if (ticks > 60 && ticks < 300) ground.add(ms);
            if (ticks > 360 && ticks < 660) ledge.add(ms);
            // Removes the first crowd, fills a 25 by 12 by 13 stone block from the wall line, and
            // spawns a fresh 45.
            if (ticks == 300) {
                crowd.forEach(Entity::discard);
                crowd.clear();
                // Replace the wall with a 12-block-high ledge for the survivor to stand on.
                for (int x = -12; x <= 12; x++)
                    for (int y = 0; y < 12; y++)
                        for (int z = 0; z <= 12; z++)
                            level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                spawn(level);
            }
            if (ticks < 660) {
                // Sweep the survivor from side to side behind the wall, on top of the ledge after tick 300.
                double targetX = Math.sin(ticks * 0.025) * 9;
                player.teleportTo(level, base.getX() + targetX + 0.5,
                        base.getY() + (ticks >= 300 ? 12 : 0), base.getZ() + 10.5, 180, 20);
                player.setOnGround(true);
                player.setHealth(20f);
            }
            // Retargets each tick, and counts as a climber any infected above base + 11.9 once the
            // ledge exists.
            for (CommonInfected zombie : crowd) {
                zombie.setTarget(player);
                if (ticks >= 300 && zombie.getY() > base.getY() + 11.9)
                    climbed.add(zombie.getUUID());
            }
            if (ticks == 660) {
                // Fewer than 5 distinct climbers fails the run; the crowd is then removed and
                // route statistics are captured.
                if (climbed.size() < 5) throw new IllegalStateException("Crowd failed to pursue moving survivor onto ledge: " + climbed.size());
                crowd.forEach(Entity::discard);
                crowd.clear();
                routeStats = InfectedRoutes.statistics(level);
            }
            if (ticks == 665) {
                // A single probe checks route repair on the final terrain.
                player.teleportTo(level, base.getX() + 18.5, base.getY(), base.getZ() - 20.5, 90, 0);
                player.setOnGround(true);
                // The probe is built but never added to the level, and its path is planned 37
                // blocks east across open floor south of the wall.
                probe = new CommonInfected(CombatContent.COMMON.get(), level);
                probe.setPos(base.getX() - 18.5, base.getY(), base.getZ() - 20.5);
                probe.setOnGround(true);
                probe.setTarget(player);
                original = probe.getNavigation().createPath(player, 0);
                check(original != null && original.canReach(), "Long open pursuit route is available");
                probe.getNavigation().moveTo(original, 1.0);
                repairs = InfectedRoutes.snapshot(level).repairs();
            }
            if (ticks == 685) {
                // Moving the player three blocks must keep the head of the route;
                // only the tail may reroute.
                player.teleportTo(level, player.getX(), player.getY(), player.getZ() + 3, 90, 0);
                player.setOnGround(true);
                // Planning again after the target moves must raise the repair counter and keep the
                // first 20 nodes; a null message makes each node check silent.
                var repaired = probe.getNavigation().createPath(player, 0);
                check(repaired != null && repaired.canReach()
                        && InfectedRoutes.snapshot(level).repairs() > repairs,
                        "Moving target repairs only the end of the existing route");
                for (int i = 0; i < 20; i++)
                    check(repaired.getNodePos(i).equals(original.getNodePos(i)), null);
                checks.append("PASS: Repaired pursuit preserves its first 20 waypoints\n");
                probe.getNavigation().moveTo(repaired, 1.0);
                // After recomputation, the path must still end at the player's current target
                // position.
                probe.getNavigation().recomputePath();
                check(probe.getNavigation().getPath() != null
                                && probe.getNavigation().getPath().getTarget()
                                .equals(InfectedPaths.targetPosition(player)),
                        "Terrain-triggered recomputation keeps the repaired route's new target");
                var cached = InfectedRoutes.copy(repaired);
                // Truncating the copy to 1 node must leave the repaired route with more than 20.
                cached.truncateNodes(1);
                check(repaired.getNodeCount() > 20,
                        "One infected cannot truncate another infected's shared route");
            }
            if (ticks == 705) {
                // When the player doubles back, no node of the new route may lie beyond the player.
                player.teleportTo(level, base.getX() - 4.5, base.getY(), base.getZ() - 20.5, 90, 0);
                player.setOnGround(true);
                var back = probe.getNavigation().createPath(player, 0);
                check(back != null && back.canReach(), "Pursuit replans when the player doubles back");
                // Every node must lie at most one block east of the player's block x.
                for (int i = 0; i < back.getNodeCount(); i++) check(back.getNode(i).x <= player.getBlockX() + 1, null);
                checks.append("PASS: Closer infected does not walk to the old endpoint and join the back of the line\n");
            }
            if (ticks == 725) {
                // The director route found on open terrain must stop reaching
                // as soon as a no-path wall is added.
                BlockPos from = probe.blockPosition();
                BlockPos target = InfectedPaths.targetPosition(player);
                var route = InfectedPaths.findCommon(level, from, target);
                check(route.reaches(), "Director route is reusable before the terrain changes");
                // A line of nopath blocks at x = -10 across the whole floor sits between the probe
                // and the player.
                for (int z = -24; z <= 18; z++)
                    level.setBlock(base.offset(-10, 0, z),
                            MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 2);
                check(!InfectedPaths.findCommon(level, from, target).reaches(),
                        "New no-path barrier invalidates the cached director route immediately");
                // Stops the handlers and lets the next poll return true.
                active = false;
                finished = true;
            }
        } catch (Exception e) {
            failure = e.toString();
            // Any exception stops the timeline, and the next poll rethrows it.
            active = false;
        }
    }

    private static void spawn(ServerLevel level) {
        // Three rows of fifteen on the far side of the wall.
        for (int i = 0; i < 45; i++) {
            CommonInfected zombie = new CommonInfected(CombatContent.COMMON.get(), level);
            // Row i / 15 sets z at -8, -11 or -14, and i % 15 steps x from -14 to 14; e.g. i = 16
            // lands at x -12, z -11.
            zombie.setPos(base.getX() - 14 + i % 15 * 2, base.getY(), base.getZ() - 8 - i / 15 * 3);
            zombie.setOnGround(true);
            zombie.setTarget(player);
            level.addFreshEntity(zombie);
            crowd.add(zombie);
        }
    }

    private static String stats(String name, List<Double> samples) {
        List<Double> sorted = samples.stream().sorted().toList();
        // The p95 index is (int)(size * 0.95), so 239 samples pick sorted index 227; an empty list
        // averages to 0.
        return name + ": ticks=" + samples.size() + ", mean=" + samples.stream()
                .mapToDouble(Double::doubleValue).average().orElse(0) + " ms, p95="
                + sorted.get((int) (sorted.size() * 0.95)) + " ms, max="
                + sorted.getLast() + " ms\n";
    }

    private static void check(boolean ok, String message) {
        // A null message means a silent per-node check that reports the generic detour text if it
        // fails.
        if (!ok) throw new IllegalStateException(message == null ? "Route took an unexpected detour" : message);
        if (message != null) checks.append("PASS: ").append(message).append('\n');
    }

    static String report() {
        return "PASS: 45 commons pursue a moving survivor around a barrier and onto a 12-block ledge; reached="
                + climbed.size() + "\n" + stats("Ground", ground) + stats("Ledge", ledge)
                + routeStats + "\n" + checks;
    }

    private InfectedPathVerification() {}
}
