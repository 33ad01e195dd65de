/*
 * Runs a two-round survivor climbing test on the integrated server, with the client polling its
 * progress through tick(). The first client poll records the local player's UUID and arms
 * server(), which then calls run() once per overworld post-tick while the left2mine.botClimbOnly
 * property is set. Each round builds an arena on tick 1 and checks routes with and without the
 * climbable column. Until tick 500 it watches the bots follow the player up, then sends the player
 * down and watches the descent until tick 1000. kind 0 uses a ladder and kind 1 a vine; after the
 * vine round, done becomes true. Passed checks go to checks.txt and the per-tick trace to
 * trace.txt.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;

/**
 * Real server-tick survivor movement verification through ladders and vines.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotClimbVerification {
    private static boolean started;
    /**
     * Written on the server thread and read by the client's tick() poll.
     */
    private static volatile boolean done;
    /**
     * Set when any server-side step throws; from then on server() does nothing and tick() rethrows
     * it.
     */
    private static volatile String failure;
    private static UUID player;
    /**
     * Assigned only while null, so both rounds rebuild the same arena origin.
     */
    private static BlockPos base;
    /**
     * Counts server ticks within the current round; resetting it to 0 at tick 1000 makes the next
     * round start again at 1.
     */
    private static int tick;
    private static int kind;
    /**
     * Peak number of bots seen mid-column on the same tick in the current phase.
     */
    private static int concurrent;
    private static List<SurvivorBot> bots = List.of();
    /**
     * Last seen position of each bot, used to spot jumps between consecutive ticks.
     */
    private static final Map<UUID, Vec3> previous = new HashMap<>();
    private static final StringBuilder checks = new StringBuilder();
    private static final StringBuilder trace = new StringBuilder();

    static boolean tick() {
        // Rethrowing here surfaces a server-side failure on the polling thread.
        if (failure != null) throw new IllegalStateException(failure);
        if (!started) {
            player = Minecraft.getInstance().player.getUUID();
            started = true;
        }
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // LevelTickEvent fires for every level, so only the overworld advances the test, and only
        // after the first client poll has set player.
        if (!Boolean.getBoolean("left2mine.botClimbOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(player);
        // If the player is not yet on the server, waiting here leaves tick unchanged.
        if (p == null) return;
        try {
            // The pre-increment means the first run of each round sees t == 1.
            run(level, p, ++tick);
        } catch (Throwable e) {
            failure = "tick " + tick + ": " + e;
            write("trace.txt", trace.toString());
            e.printStackTrace();
        }
    }

    private static void run(ServerLevel level, ServerPlayer p, int t) {
        if (t == 1) {
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            if (base == null) base = p.blockPosition().atY(170);
            // Clears a 25 by 15 area, 20 blocks tall, keeping a stone floor one block below base.
            for (int x = -12; x <= 12; x++) for (int z = -7; z <= 7; z++) for (int y = -1; y <= 18; y++) {
                level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            // The terrace is a solid block 11 wide, 13 deep and 12 tall, so its walkable top is at
            // base Y + 12 and its west face sits at x = 0.
            for (int x = 0; x <= 10; x++) for (int z = -6; z <= 6; z++) for (int y = 0; y < 12; y++) {
                level.setBlock(base.offset(x, y, z),
                        (y == 11 && Boolean.getBoolean("left2mine.botClimbBarrierFloor")
                                ? Blocks.BARRIER
                                : Blocks.STONE).defaultBlockState(), 2);
            }
            BlockPos spawn = base.west(6);
            // Flag 3 also notifies clients, unlike the flag 2 used for the other blocks.
            level.setBlock(spawn, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(spawn));
            MapSavedData.get(level).edit(tag -> MapSavedData.putPosition(tag, "spawn", spawn));
            GameSessions.start(level, 2, false);
            MapSavedData.get(level).edit(tag -> tag.putBoolean("directorEnabled", false));
            // Invulnerability keeps the player from taking damage during the test.
            p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
            p.teleportTo(level, base.getX() + 5.5, base.getY() + 12, base.getZ() + 0.5, -90, 0);
            bots = SurvivorActor.team(level).stream()
                    .filter(e -> e instanceof SurvivorBot)
                    .map(e -> (SurvivorBot) e)
                    .toList();
            check(bots.size() == 3, "Three survivor bots in the campaign");
            for (int i = 0; i < bots.size(); i++) {
                SurvivorBot b = bots.get(i);
                // Bots stand on the lower floor at x offsets of -3.5, -5.5 and -7.5, all west of
                // the column at x = -1.
                b.setPos(base.getX() - 3.5 - i * 2, base.getY(), base.getZ() + .5);
                b.setOnGround(true);
                // Stopping navigation and the brain makes every bot start the watch phase idle.
                b.getNavigation().stop();
                b.brain.cancel();
            }
            // Bare-wall safety first.
            SurvivorBot probe = bots.getFirst();
            // The target is the terrace top where the player stands; with no rungs placed yet, no
            // route may reach it.
            Path wall = probe.getNavigation().createPath(base.offset(5, 12, 0), 0);
            check(wall == null || !wall.canReach(), "Bare walls remain unreachable to survivors");
            // One continuous ladder or vine column.
            for (int y = 0; y < 12; y++) rung(level, y, true);
            Path path = probe.getNavigation().createPath(base.offset(5, 12, 0), 0);
            check(path != null && path.canReach(), "Route reaches the upper terrace using the climbable");
            // A missing middle rung must never become a wall-climbing shortcut.
            for (int y = 4; y <= 7; y++) rung(level, y, false);
            path = probe.getNavigation().createPath(base.offset(5, 12, 0), 0);
            check(path == null || !path.canReach(), "Missing middle section cannot become a wall-climbing shortcut");
            for (int y = 4; y <= 7; y++) rung(level, y, true);
            previous.clear();
            concurrent = 0;
        }
        // Watches ticks 2 to 499 and 501 to 999; ticks 500 and 1000 are checkpoints handled below.
        if (t > 1 && t < 500 || t > 500 && t < 1000) {
            if (t % 10 == 0) {
                // Every 10 ticks the player is pinned back to the goal: the terrace before tick
                // 500 and the lower floor after it.
                p.teleportTo(level, base.getX() + (t < 500 ? 5.5 : -7.5), base.getY() + (t < 500 ? 12 : 0), base.getZ() + .5, t < 500 ? -90 : 90, 0);
                p.setDeltaMovement(Vec3.ZERO);
            }
            int climbing = 0;
            for (SurvivorBot b : bots) {
                Vec3 old = previous.put(b.getUUID(), b.position());
                // 2.25 is 1.5 squared, so a bot moving more than 1.5 blocks in one tick counts as
                // a teleport; the first tick after a clear has no old position.
                if (old != null && old.distanceToSqr(b.position()) > 2.25) {
                    throw new IllegalStateException("Bot teleported while following climbable: " + old + " -> " + b.position());
                }
                // Only bots between 2 and 10 blocks up count, so those at the foot or the top of
                // the column are ignored.
                if (b.onClimbable() && b.getY() > base.getY() + 2 && b.getY() < base.getY() + 10) climbing++;
                if (!CommonClimbing.clear(level, b, b.position(), b.position())) {
                    throw new IllegalStateException("Bot intersects terrain: " + b.position());
                }
            }
            for (int i = 0; i < bots.size(); i++) for (int j = i + 1; j < bots.size(); j++) {
                SurvivorBot a = bots.get(i);
                SurvivorBot b = bots.get(j);
                // Shrinking both boxes by 0.02 lets bots touch without counting as overlap.
                if (a.onClimbable() && b.onClimbable()
                        && a.getY() > base.getY() + 2 && b.getY() > base.getY() + 2
                        && a.getBoundingBox().deflate(.02).intersects(b.getBoundingBox().deflate(.02))) {
                    throw new IllegalStateException("Following climbers overlap: " + a.position() + " / " + b.position());
                }
            }
            concurrent = Math.max(concurrent, climbing);
            if (t % 10 == 0) {
                // Each line holds kind/tick and, per bot, its offset from the base bottom centre,
                // its action and nextNode/nodeCount of its path.
                trace.append(kind).append('/').append(t).append(' ').append(bots.stream().map(b -> b.position()
                        .subtract(base.getBottomCenter()) + " " + b.action() + " path=" + (b.getNavigation().getPath() == null ? "none"
                        : b.getNavigation().getPath().getNextNodeIndex() + "/" + b.getNavigation().getPath().getNodeCount())).toList()).append('\n');
            }
        }
        if (t == 500) {
            // 11.9 allows a small margin below the terrace top at base Y + 12.
            check(bots.stream().allMatch(b -> b.getY() >= base.getY() + 11.9 && b.onGround()),
                    "All three follow the player onto the terrace without teleporting; barrier floor="
                            + Boolean.getBoolean("left2mine.botClimbBarrierFloor"));
            check(concurrent >= 2, "Multiple bots climb the same column concurrently: " + concurrent);
            // Move the player to the lower floor so the bots have to descend.
            p.teleportTo(level, base.getX() - 7.5, base.getY(), base.getZ() + .5, 90, 0);
            previous.clear();
            concurrent = 0;
            // In the vine round, a second vine column at z = -1 next to the main one tests that
            // descent stays on a single column.
            if (kind == 1) {
                for (int y = 0; y <= 8; y++) level.setBlock(base.offset(-1, y, -1),
                        Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true), 2);
            }
            for (SurvivorBot b : bots) {
                b.getNavigation().stop();
                Path route = b.getNavigation().createPath(base.west(8), 0);
                check(route != null && route.canReach(), "Upper-floor bot has a complete descending route: " + b.position());
                // Between climbable nodes, a height change must keep x and z and move exactly one
                // block; for example, a step from (-1,5,0) to (-1,3,-1) fails.
                if (kind == 1) for (int i = 1; i < route.getNodeCount(); i++) {
                    BlockPos from = route.getNodePos(i - 1);
                    BlockPos to = route.getNodePos(i);
                    if (from.getY() != to.getY() && level.getBlockState(from).is(BlockTags.CLIMBABLE)
                            && level.getBlockState(to).is(BlockTags.CLIMBABLE)
                            && (from.getX() != to.getX() || from.getZ() != to.getZ()
                                || Math.abs(from.getY() - to.getY()) != 1)) {
                        throw new IllegalStateException("Descent skips rungs towards a neighbouring vine: " + from + " -> " + to);
                    }
                }
                trace.append("DESCENT ").append(b.getId()).append(' ');
                for (int i = 0; i < route.getNodeCount(); i++) trace.append(route.getNodePos(i).subtract(base)).append(' ');
                trace.append('\n');
            }
        }
        if (t == 1000) {
            // Bots must be within 0.3 of floor level and within 10 blocks of the player, since 10
            // squared is 100.
            check(bots.stream().allMatch(b -> b.getY() < base.getY() + .3 && b.distanceToSqr(p) < 100),
                    "All three descend and follow on the lower floor without teleporting");
            // A health of 19.9 or more means no damage was taken while climbing.
            check(bots.stream().allMatch(b -> b.getHealth() >= 19.9F), "Climbing and descending cause no fall damage");
            GameSessions.stop(level);
            write("trace.txt", trace.toString());
            tick = 0;
            // The first pass moves kind from 0 to 1 and rebuilds the arena with vines; the second
            // pass ends the test.
            if (++kind == 2) done = true;
        }
    }

    /**
     * The rung sits at x = -1 against the terrace's west face: a ladder facing west, a vine with
     * its east face set, or air when absent.
     */
    private static void rung(ServerLevel level, int y, boolean present) {
        level.setBlock(base.offset(-1, y, 0), !present ? Blocks.AIR.defaultBlockState() : kind == 0
                ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST)
                : Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true), 2);
    }

    private static void check(boolean ok, String text) {
        // A failed check throws, with the current round's prefix, before anything is recorded.
        if (!ok) throw new IllegalStateException((kind == 0 ? "Ladder: " : "Vine: ") + text);
        checks.append("PASS: ").append(kind == 0 ? "Ladder: " : "Vine: ").append(text).append('\n');
        // The file is rewritten after each pass, so it shows progress even if a later check fails.
        write("checks.txt", checks.toString());
    }

    private static void write(String name, String text) {
        try {
            // The files go into the same directory as the path given by the
            // left2mine.combatClientReport property.
            Files.writeString(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name), text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String report() {
        // Returns every PASS line from both rounds.
        return checks.toString();
    }

    private BotClimbVerification() {
    }
}
