/*
 * Runs a staged self-test on a stone floor at Y 200 under the player. It runs once per server
 * level tick, and only after tick() has been called and while the left2mine.commonFacingOnly
 * system property is set. run advances a static phase from 0 to 8: phase 0 builds the arena,
 * phases 1–4 check that a common's head follows its own travel while wandering, burning or
 * detouring around a wall toward a lure, phases 5–6 check pursuit and punching, and phases 7–8
 * check a straight run across open ground. Each passed phase respawns the common and adds a line
 * to checks for report, and any exception becomes a failure that tick rethrows.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Checks on a flat test floor that commons face their route while moving, their nearby target and their attack target. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CommonFacingVerification {
    /**
     * These three flags are volatile because tick's caller and the level-tick handler both use
     * them; started keeps the handler idle until tick is first called.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * 0 builds the arena, 1–4 check movement facing, 5–6 check pursuit around a wall, 7–8 check
     * the open approach.
     */
    private static int phase;
    /**
     * Ticks since the current common spawned; it drives the five-tick settle window and the 100,
     * 200 and 120 tick timeouts.
     */
    private static int age;
    /**
     * Per-phase sample counts: spawn resets the first three, and prepareOpenApproach resets
     * straightSamples.
     */
    private static int aligned;
    private static int mazeAligned;
    private static int nearAligned;
    private static int straightSamples;
    /**
     * Worst sideways drift and worst movement-to-player dot in phases 7 and 8; they start at 0 and
     * 1, so each sample can only worsen them.
     */
    private static double maxDeviation;
    private static double minAlignment;
    private static Vec3 base;
    /**
     * Position on the previous tick, so each movement sample is exactly one tick of travel.
     */
    private static Vec3 lastPosition;
    private static Vec3 approachStart;
    private static CommonInfected mob;
    private static Entity lure;
    /**
     * checks keeps one line per passed phase; trace holds snapshots of the current phase only and
     * is appended to a failure.
     */
    private static final List<String> checks = new ArrayList<>();
    private static final List<String> trace = new ArrayList<>();

    /**
     * Called repeatedly by the test driver; returns true only once phase 8 has passed.
     */
    static boolean tick() {
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Levels without players are skipped, so the work happens in the server level that holds
        // the player.
        if (!Boolean.getBoolean("left2mine.commonFacingOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        var player = level.players().getFirst();
        try {
            run(level, player);
        } catch (Exception error) {
            // Deliberate phase failures land here too; the common and lure are removed, and the
            // guard above stops further runs.
            failure = error + "\nCompleted checks:\n"
                    + String.join("\n", checks) + "\nTrace:\n" + String.join("\n", trace);
            clear();
        }
    }

    private static void run(ServerLevel level, ServerPlayer player) {
        if (phase == 0) {
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level); CombatRuntime.cleanup(level); BotTeam.clear(level); SurvivorRuntime.reset(player);
            base = player.blockPosition().atY(200).getBottomCenter();
            // Lays a 41 by 41 stone floor one block below base and clears six blocks above it;
            // flag 2 sends the change to clients without neighbour updates.
            for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) {
                var floor = BlockPos.containing(base).offset(x, -1, z); level.setBlock(floor, Blocks.STONE.defaultBlockState(), 2);
                for (int y = 1; y <= 6; y++) level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            level.setDayTime(6000); level.setWeatherParameters(6000, 0, false, false);
            // The creative player stands five blocks off on both axes, away from the common's
            // spawn at base.
            player.setGameMode(GameType.CREATIVE); player.teleportTo(level, base.x + 5, base.y, base.z + 5, 0, 0);
            // Returns so the first movement sample comes on the next tick, after the common
            // exists.
            phase = 1; spawn(level); return;
        }

        age++;
        // Y is zeroed so jumps and falls don't count as travel.
        var movement = mob.position().subtract(lastPosition).multiply(1, 0, 1);
        lastPosition = mob.position();
        var facing = Vec3.directionFromRotation(0, mob.getYHeadRot());
        if (age % 10 == 0) trace.add("phase=" + phase + ", age=" + age + ", pos=" + mob.position().subtract(base)
                + ", travel=" + movement + ", head=" + mob.getYHeadRot() + ", aligned=" + aligned
                + ", pathDone=" + mob.getNavigation().isDone() + ", goals=" + mob.goalSelector.getAvailableGoals().stream()
                .filter(WrappedGoal::isRunning).map(g -> g.getPriority() + ":" + g.getGoal().getClass().getSimpleName()).toList());
        if (phase <= 4) {
            // The first five ticks are ignored, and travel of 0.001 blocks or less per tick counts
            // as standing still.
            boolean moving = age > 5 && movement.horizontalDistanceSqr() > 1.0E-6;
            // Phase 1 counts only while the stroll goal runs, phase 2 only while some priority 0
            // goal runs.
            if (phase <= 2) moving &= running(phase == 1 ? "RandomStrollGoal" : "fire");
            else {
                moving &= running(phase == 3 ? "PipeBombLureGoal" : "BileLureGoal");
                var toLure = lure.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
                // A dot of 0.7 or more means heading within about 45 degrees of the lure, so such
                // ticks are dropped and only the detour around the wall counts.
                moving &= movement.normalize().dot(toLure) < .7D;
            }
            // The head must point within about 37 degrees of travel; samples need not be
            // consecutive, and six pass the phase, while fewer by age 100 fail it.
            if (moving && facing.dot(movement.normalize()) > .8D) aligned++;
            if (aligned >= 6) {
                checks.add(switch (phase) {
                    case 1 -> "Wandering common faces its travel direction";
                    case 2 -> "Burning common faces its escape route";
                    case 3 -> "Bomb-distracted common faces the route around a barrier, not the bomb through it";
                    default -> "Bile-distracted common faces the route around a barrier, not the scent through it";
                });
                clear(); phase++; spawn(level);
                // The burning common was spawned invulnerable, so 200 fire ticks cannot kill it.
                if (phase == 2) mob.setRemainingFireTicks(200);
                if (phase == 3 || phase == 4) {
                    // With the common six blocks along Z and the lure at base, the 11-block wall
                    // at row 3 blocks the straight line.
                    wall(level, true); mob.setPos(base.add(0, 0, 6));
                    lure = phase == 3 ? CombatContent.PIPE_BOMB_ENTITY.get().create(level) : CombatContent.BILE_CLOUD.get().create(level);
                    lure.setPos(base); level.addFreshEntity(lure);
                }
                if (phase == 5) prepareAttack(level, player, true);
                // Resets the baseline after setPos so the teleport isn't sampled as travel.
                lastPosition = mob.position();
            } else if (age >= 100) throw new IllegalStateException("No sustained route-facing in phase " + phase
                    + ", aligned=" + aligned + ", position=" + mob.position() + ", heading=" + mob.getYHeadRot());
            return;
        }
        if (phase <= 6) {
            var toPlayer = player.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
            // Route samples: beyond eight blocks, moving over 0.01 blocks per tick, heading more
            // than about 45 degrees away from the player and facing that travel.
            if (age > 5 && mob.distanceTo(player) > 8 && movement.horizontalDistanceSqr() > 1.0E-4D
                    && movement.normalize().dot(toPlayer) < .7D
                    && facing.dot(movement.normalize()) > .8D) mazeAligned++;
            var route = mob.getNavigation().getPath();
            // Nearby samples: within eight blocks, more than two path nodes left and the next node
            // over about 18 degrees off the player line, yet the head within about 11 degrees of
            // the player.
            if (age > 5 && mob.distanceTo(player) <= 8 && route != null
                    && route.getNodeCount() - route.getNextNodeIndex() > 2
                    && route.getNextEntityPos(mob).subtract(mob.position()).multiply(1, 0, 1)
                    .normalize().dot(toPlayer) < .95D && facing.dot(toPlayer) > .98D) nearAligned++;
            // Attack samples: under three blocks, with line of sight and the head within about 37
            // degrees.
            if (mob.distanceTo(player) < 3 && mob.hasLineOfSight(player) && facing.dot(toPlayer) > .8D) aligned++;
            // The punch (health below 20) ends the phase, and all three counts must by then meet
            // their minimums.
            if (player.getHealth() < 20) {
                if (mazeAligned < 6 || nearAligned < 3 || aligned < 3)
                    throw new IllegalStateException("Common failed to face its route, nearby target and attack target; phase="
                            + phase + ", route samples=" + mazeAligned + ", nearby samples=" + nearAligned
                            + ", attack samples=" + aligned);
                checks.add((phase == 5 ? "Bile pursuit" : "Ordinary pursuit")
                        + ": common follows distant maze corners, looks at its target within eight blocks while its route still has corners, then approaches and punches");
                clear(); player.removeEffect(SpecialContent.BILE);
                if (phase == 5) {
                    phase++; spawn(level); prepareAttack(level, player, false); lastPosition = mob.position();
                } else {
                    phase++; spawn(level); prepareOpenApproach(level, player);
                }
            } else if (age >= 200) throw new IllegalStateException("Common failed to approach and punch; phase="
                    + phase + ", distance=" + mob.distanceTo(player));
            return;
        }
        if (age > 5 && mob.distanceTo(player) > 2.0F && movement.horizontalDistanceSqr() > 1.0E-4D) {
            var line = player.position().subtract(approachStart).multiply(1, 0, 1).normalize();
            var progress = mob.position().subtract(approachStart).multiply(1, 0, 1);
            // line is a unit vector, so this cross product is the perpendicular distance from the
            // start-to-player line; in phase 7 the line from (-6, 4) to (0.31, 0.22) is about
            // (0.858, -0.514), and progress (1, 0) gives 0.514, over the 0.2 limit.
            maxDeviation = Math.max(maxDeviation, Math.abs(progress.x * line.z - progress.z * line.x));
            minAlignment = Math.min(minAlignment, movement.normalize().dot(
                player.position().subtract(mob.position()).multiply(1, 0, 1).normalize()));
            straightSamples++;
        }
        if (player.getHealth() < 20) {
            // Passing needs at least 12 samples, at most 0.2 blocks of drift and every travel
            // direction within about 11 degrees of the player.
            if (straightSamples < 12 || maxDeviation > .2D || minAlignment < .98D)
                throw new IllegalStateException("Open approach zigzags; phase=" + phase + ", samples=" + straightSamples
                        + ", sideways deviation=" + maxDeviation + ", minimum movement alignment=" + minAlignment);
            checks.add((phase == 7 ? "Ordinary pursuit" : "Bile pursuit")
                    + ": common runs straight to an off-centre survivor across open ground and punches; sideways deviation=" + maxDeviation
                    + ", minimum movement alignment=" + minAlignment);
            clear(); player.removeEffect(SpecialContent.BILE);
            if (phase == 7) { phase++; spawn(level); prepareOpenApproach(level, player); }
            else { player.setGameMode(GameType.CREATIVE); player.setHealth(20); done = true; }
        } else if (age >= 120) throw new IllegalStateException("Open approach failed to reach survivor; phase=" + phase);
    }

    /**
     * The stroll goal is matched by type, "fire" by priority 0 and any other name by simple class
     * name.
     */
    private static boolean running(String type) {
        return mob.goalSelector.getAvailableGoals().stream().anyMatch(goal -> goal.isRunning() && switch (type) {
            case "RandomStrollGoal" -> goal.getGoal() instanceof RandomStrollGoal;
            case "fire" -> goal.getPriority() == 0;
            default -> goal.getGoal().getClass().getSimpleName().equals(type);
        });
    }

    /**
     * Each phase gets a fresh invulnerable common at base facing yaw 180, with its random seed
     * fixed so its random choices repeat between runs.
     */
    private static void spawn(ServerLevel level) {
        mob = CombatContent.COMMON.get().create(level);
        mob.moveTo(base.x, base.y, base.z, 180, 0); mob.setOnGround(true); mob.setInvulnerable(true);
        mob.getRandom().setSeed(123); level.addFreshEntity(mob);
        nearAligned = 0; mazeAligned = 0; aligned = 0; age = 0; lastPosition = mob.position(); trace.clear();
    }

    /**
     * Swaps the row-3 wall for a narrower one at row 6, so the player at base and the common 12
     * blocks along Z have the wall between them; the damageable adventure-mode player stays in
     * that mode through phases 7 and 8.
     */
    private static void prepareAttack(ServerLevel level, ServerPlayer player, boolean bile) {
        wall(level, false); wall(level, true, 6);
        SurvivorRuntime.reset(player); player.setGameMode(GameType.ADVENTURE); player.setInvulnerable(false);
        player.setHealth(20); player.setAbsorptionAmount(0); player.invulnerableTime = 0;
        player.teleportTo(level, base.x, base.y, base.z, 0, 0);
        mob.setPos(base.add(0, 0, 12)); mob.setTarget(player);
        // The 240-tick bile outlasts the 200-tick phase limit.
        if (bile) player.addEffect(new MobEffectInstance(SpecialContent.BILE, 240, 0, false, false));
    }

    private static void wall(ServerLevel level, boolean on) { wall(level, on, 3); }

    /**
     * Builds or clears a four-high wall across X at Z offset row, 11 blocks wide at row 3 and 7 at
     * row 6, with the "nopath" block at the bottom when on.
     */
    private static void wall(ServerLevel level, boolean on, int row) {
        int radius = row == 6 ? 3 : 5;
        for (int x = -radius; x <= radius; x++) for (int y = 0; y < 4; y++)
            level.setBlock(BlockPos.containing(base).offset(x, y, row), (on ? y == 0
                    ? MapBlocks.BY_NAME.get("nopath").get() : Blocks.STONE : Blocks.AIR)
                    .defaultBlockState(), 2);
    }

    private static void prepareOpenApproach(ServerLevel level, ServerPlayer player) {
        wall(level, false, 6);
        SurvivorRuntime.reset(player); player.setHealth(20); player.setAbsorptionAmount(0);
        player.invulnerableTime = 0; player.teleportTo(level, base.x + .31, base.y, base.z + .22, 0, 0);
        // The common starts at (-6, 4) from base in phase 7 and (6, 2) in phase 8, and the player
        // stands slightly off the block centre.
        approachStart = base.add(phase == 7 ? -6 : 6, 0, phase == 7 ? 4 : 2); mob.setPos(approachStart);
        mob.setTarget(player); lastPosition = approachStart; straightSamples = 0; maxDeviation = 0; minAlignment = 1;
        if (phase == 8) player.addEffect(new MobEffectInstance(SpecialContent.BILE, 240, 0, false, false));
    }

    /**
     * mob stays assigned because spawn replaces it.
     */
    private static void clear() { if (mob != null) mob.discard(); if (lure != null) lure.discard(); lure = null; }

    static String report() {
        return "PASS: Common infected movement-facing and attack-facing\n" + String.join("\n", checks) + "\n";
    }

    private CommonFacingVerification() {}
}
