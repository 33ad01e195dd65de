/*
 * Runs a scripted, phase-by-phase scenario on the integrated server that builds a flat stone arena
 * at y=200, spawns special and common infected around the local player, and asserts their
 * stalking, cover and attack behaviour. The client calls tick() repeatedly. Each call that is not
 * blocked schedules one step on the server thread through server(), and further calls wait while
 * that step is pending. All progress lives in static fields: the phase number, the game time the
 * phase started, the arena origin, the current mob and the per-phase flags that next() resets.
 * check() records a passing message or throws with a trace; server() stores the thrown message,
 * and the next tick() rethrows it on the client side.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SurvivorPressure;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/**
 * Static-only driver; every field below is shared between client-thread calls of tick() and the
 * server-thread lambdas it schedules.
 */
final class StalkerVerification {
    /**
     * Set just before work is queued on the server and cleared in that work's finally block, so
     * the client never queues a second step while one is outstanding.
     */
    private static volatile boolean pending;
    /**
     * Set only at the end of phase 17 (escape-only run) or phase 19; from then on tick() returns
     * true.
     */
    private static volatile boolean finished;
    /**
     * Exception text plus the list of checks completed so far, written on the server thread and
     * rethrown by the next tick().
     */
    private static volatile String failure;
    /**
     * Current scenario step, starting at 0 and advanced only by next(); a value with no case
     * throws.
     */
    private static int phase;
    /**
     * Consecutive client ticks spent waiting on a pending server step; more than 600 aborts the
     * run.
     */
    private static int waiting;
    /**
     * Game time at which the current phase began; each phase measures its elapsed ticks t from it.
     */
    private static long started;
    /**
     * Arena origin: the bottom centre of the player's block column at y=200. Every spawn, wall and
     * teleport is an offset from it.
     */
    private static Vec3 base;
    /**
     * Position of the most recently spawned special, written by spawn() and used for the
     * movement-distance checks.
     */
    private static Vec3 spawn;
    /**
     * Charger position at the moment its warning (action 1) is first seen, used to tell whether it
     * kept moving afterwards.
     */
    private static Vec3 windup;
    /**
     * End node of the first reachable path seen in phases 15 and 16; any later end node must equal
     * it.
     */
    private static BlockPos escapeEnd;
    private static SpecialInfected mob;
    private static SurvivorBot observer;
    /**
     * Per-phase flags, all reset by next(); lookedAlongRoute is sticky within a phase once any
     * sample sets it.
     */
    private static boolean committed;
    private static boolean warning;
    private static boolean movedWindup;
    private static boolean lookedAlongRoute;
    /**
     * Messages of passed checks in order, used by report() and appended to failure text.
     */
    private static final List<String> checks = new ArrayList<>();
    /**
     * One line of mob state per 20 game ticks of the current phase, cleared by next() and attached
     * to any failing check.
     */
    private static final List<String> trace = new ArrayList<>();

    /**
     * Returns true only once the scenario has finished. A stored failure is rethrown before the
     * pending test, so an error raised by the last step surfaces even though that step already
     * cleared pending.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // 600 client ticks is about 30 seconds at 20 ticks per second.
            if (++waiting > 600) throw new IllegalStateException("Stalker server callback timed out");
            return false;
        }
        // The timeout counter restarts only after a step has completed.
        waiting = 0;
        if (finished) return true;
        // No server work is queued until the local player has existed for 80 ticks.
        if (!(Minecraft.getInstance().player.tickCount >= 80)) return false;

        server(p -> {
            // Elapsed ticks in this phase, for example started=1000 and game time 1025 give t=25.
            long t = p.level().getGameTime() - started;
            // Phases 9, 15 and 16 sample head direction after the first 5 ticks to see whether the
            // mob looks along its route rather than at the player.
            if (mob != null && (phase == 9 || phase == 15 || phase == 16) && t > 5) {
                var move = mob.getDeltaMovement().multiply(1, 0, 1);
                var toward = p.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
                // A sample counts only if the mob moves faster than 0.02 blocks per tick (sqrt of
                // 4.0E-4) and more than about 45.6 degrees away from the player direction (dot <
                // 0.7). The head must then be within about 36.9 degrees of the movement (dot >
                // 0.8).
                if (move.horizontalDistanceSqr() > 4.0E-4 && move.normalize().dot(toward) < 0.7) {
                    var look = Vec3.directionFromRotation(0, mob.getYHeadRot());
                    lookedAlongRoute |= look.dot(move.normalize()) > 0.8;
                }
            }
            // Adds an entry when t reaches the next multiple of 20: with an empty trace t=0 adds,
            // t=19 does not, and t=20 adds the second line. Positions are shown relative to base.
            if (mob != null && t / 20 >= trace.size()) {
                trace.add("t=" + t + ", pos=" + mob.position().subtract(base) + ", state=" + mob.stalker.state()
                    + ", action=" + mob.action() + ", target=" + p.position().subtract(base));
            }
            // Most cases return early until their wait has elapsed, then check and call next(),
            // which restarts t at 0 for the following phase.
            switch (phase) {
                case 0 -> {
                    setup(p);
                    // Escape-only mode skips the pressure checks and phases 1 to 14. A 3-wide wall
                    // at z=18 and a Hunter at (4,0,20) are set up, and phase 14 plus next() lands
                    // directly on phase 15.
                    if (Boolean.getBoolean("left2mine.stalkerEscapeOnly")) {
                        wall(p, true, 18, 1);
                        mob = spawn(p, SpecialKind.HUNTER, new Vec3(4, 0, 20), 0);
                        phase = 14;
                        next(p);
                        return;
                    }
                    // Pressure checks run synchronously here, before any special exists.
                    pressureChecks(p);
                    wall(p, true);
                    // The Hunter starts 10 blocks out, behind the default 11-wide wall at z=5.
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(0, 0, 10), 0);
                    next(p);
                }
                case 1 -> {
                    if (t < 30) return;
                    check(mob.action() == 0 && mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.HOLD
                        && mob.position().distanceTo(spawn) < 0.3, "Hunter holds physical cover against a calm survivor");
                    check(mob.stalker.exposureCost(BlockPos.containing(base.add(0, 0, 2))) > 0,
                        "Unobstructed ground is exposed while the survivor faces it");
                    // Keeps the player's position but turns yaw to 180, so only facing changes
                    // between phase 1 and phase 2.
                    p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 180, 0);
                    next(p);
                }
                case 2 -> {
                    if (t < 30) return;
                    check(mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.HOLD
                        && mob.stalker.exposureCost(mob.blockPosition()) == 0,
                        "Turning away does not change real cover");
                    check(mob.stalker.exposureCost(BlockPos.containing(base.add(0, 0, 2))) > 0,
                        "Turning away does not make open ground hidden");
                    // Moves the player 12 blocks toward -z so the Hunter has to relocate along the
                    // wall to keep cover.
                    p.teleportTo(p.serverLevel(), base.x, base.y, base.z - 12, 0, 0);
                    next(p);
                }
                case 3 -> {
                    if (t < 80) return;
                    check(mob.position().distanceTo(spawn) > 2 && !mob.hasLineOfSight(p) && mob.action() == 0,
                        "Hunter follows a moving survivor along cover before committing; moved=" + mob.position().distanceTo(spawn));
                    // Three commons next to the player supply the pressure that phase 4 expects
                    // the Hunter to notice.
                    commons(p, p, 3, false);
                    next(p);
                }
                // Phase 4 exercises the Hunter and phase 6 the Charger. COMMIT must appear within
                // 45 ticks, and a capture must follow before t reaches 230.
                case 4, 6 -> {
                    if (mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.COMMIT && !committed) {
                        check(t <= 45, mob.kind + " notices sustained common pressure promptly; elapsed=" + t);
                        committed = true;
                    }
                    // On the first warning the commons are removed, so the capture checked below
                    // happens without any remaining pressure.
                    if (mob.action() == 1 && !warning) {
                        warning = true;
                        windup = mob.position();
                        clearCommons(p);
                    }
                    // Only the Charger in phase 6 must move more than 0.3 blocks from its warning
                    // spot during action 2.
                    if (phase == 6 && warning && mob.action() == 2) movedWindup |= mob.position().distanceTo(windup) > 0.3;
                    if (mob.victimId() == p.getId()) {
                        check(committed && warning, mob.kind + " completes its real attack after the commons are removed; elapsed=" + t);
                        if (phase == 6) check(movedWindup, "Charger continues walking through its warning before carrying the survivor");
                        clear(p); resetPlayer(p);
                        // After phase 4 this spawns a Charger with cooldown 0 and no commons, for
                        // phase 5. After phase 6 it spawns one with SpecialCooldown 160 plus
                        // commons, for phase 7.
                        mob = spawn(p, SpecialKind.CHARGER, new Vec3(0, 0, 10), phase == 6 ? 160 : 0);
                        if (phase == 6) commons(p, p, 3, false);
                        next(p);
                    } else if (t >= 230) {
                        check(false, "Stalker failed to complete its committed attack");
                    }
                }
                case 5 -> {
                    if (t < 30) return;
                    check(mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.HOLD && mob.action() == 0,
                        "Charger also holds cover against a calm team");
                    commons(p, p, 3, false);
                    next(p);
                }
                case 7 -> {
                    // 90 ticks of common pressure elapse while the 160 cooldown set in phase 6 is
                    // still running.
                    if (t < 90) return;
                    check(mob.action() == 0 && !mob.stalker.mayAttack() && !mob.hasLineOfSight(p),
                        "Common pressure cannot bypass Charger cooldown; it remains covered");
                    clearCommons(p);
                    // Switching to creative is the invalidation that phase 8 expects to clear the
                    // mob's target and navigation.
                    p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                    next(p);
                }
                case 8 -> {
                    if (t < 5) return;
                    check(mob.getTarget() == null && mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.FOLLOW
                        && mob.getNavigation().isDone(), "Invalidating the survivor clears stalking and navigation");
                    clear(p); resetPlayer(p);
                    // With the panic flag set, phase 9 expects direct pursuit instead of stalking.
                    MapSavedData.get(p.serverLevel()).edit(m -> m.putBoolean("inPanicEvent", true));
                    // Removes the z=5 wall and builds a 25-wide, 4-high wall at z=12 whose bottom
                    // row is the map's "nopath" block and whose upper rows are stone; the Charger
                    // starts behind it at z=16.
                    wall(p, false);
                    for (int x = -12; x <= 12; x++) for (int y = 0; y < 4; y++)
                        p.serverLevel().setBlock(BlockPos.containing(base).offset(x, y, 12),
                            (y == 0 ? (Block) MapBlocks.BY_NAME.get("nopath").get() : Blocks.STONE).defaultBlockState(), 2);
                    mob = spawn(p, SpecialKind.CHARGER, new Vec3(0, 0, 16), 0);
                    next(p);
                }
                case 9 -> {
                    // Waits at least 20 ticks, then keeps waiting until a route-facing sample is
                    // seen or 80 ticks pass.
                    if (t < 20 || (!lookedAlongRoute && t < 80)) return;
                    check(mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.FOLLOW
                        && mob.action() == 0 && (mob.position().distanceTo(spawn) > 0.5 || !mob.getNavigation().isDone()),
                        "A panic event bypasses stalking and immediately pursues around cover");
                    check(lookedAlongRoute, "A directly pursuing Charger faces the route around the wall rather than the survivor through it");
                    clear(p); resetPlayer(p);
                    MapSavedData.get(p.serverLevel()).edit(m -> m.putBoolean("inPanicEvent", false));
                    // Clears the old 25-wide wall at z=12 (present=false), leaving the Hunter
                    // exposed in open ground.
                    wall(p, false, 12, 12);
                    // Yaw 180 turns the player away from the Hunter that spawns at +z 12.
                    p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 180, 0);
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(0, 0, 12), 0); next(p);
                }
                case 10 -> {
                    // The first tick on which mayAttack holds must come within 3 ticks of the
                    // spawn.
                    if (mob.stalker.mayAttack() && !committed) {
                        check(t <= 3, "Exposed Hunter commits immediately without commons even when the survivor faces away; elapsed=" + t);
                        committed = true;
                    }
                    if (mob.victimId() == p.getId()) {
                        check(committed, "Exposed Hunter completes a real pounce and capture without common pressure; elapsed=" + t);
                        clear(p); resetPlayer(p);
                        // Next the Charger gets the same open ground at z=12.
                        mob = spawn(p, SpecialKind.CHARGER, new Vec3(0, 0, 12), 0); next(p);
                    } else if (t >= 180) check(false, "Exposed Hunter failed to attack");
                }
                case 11 -> {
                    if (t < 8) return;
                    // Waits 8 ticks, then requires mayAttack together with the warning action 1.
                    check(mob.stalker.mayAttack() && mob.action() == 1,
                        "Exposed Charger starts its normal warning without common pressure or taking damage");
                    clear(p); resetPlayer(p);
                    wall(p, true);
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(0, 0, 10), 0); next(p);
                }
                case 12 -> {
                    if (t < 20) return;
                    check(mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.HOLD && !mob.visibleTo(p),
                        "Target survivor cannot see the covered Hunter");
                    // An AI-less, invulnerable survivor bot at z=16 stands beyond the Hunter at
                    // z=10, on the open side of the wall from the player.
                    observer = BotContent.SURVIVOR.get().create(p.serverLevel());
                    observer.setNoAi(true); observer.setInvulnerable(true);
                    observer.moveTo(base.x, base.y, base.z + 16, 0, 0);
                    p.serverLevel().addFreshEntity(observer);
                    BotTeam.clear(p.serverLevel());
                    next(p);
                }
                case 13 -> {
                    if (t < 2) return;
                    // The check fails unless the covered Hunter is hidden from the target but
                    // visible to the observer and may attack.
                    check(mob.stalker.mayAttack() && !mob.visibleTo(p) && mob.visibleTo(observer),
                        "Another survivor exposing the Hunter breaks stalking immediately, independent of their rotation");
                    observer.discard(); observer = null;
                    clear(p); resetPlayer(p);
                    // Next Hunter spawns only 2 blocks behind the z=5 wall for the close-range
                    // case.
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(0, 0, 7), 0); next(p);
                }
                case 14 -> {
                    if (t < 2) return;
                    check(mob.stalker.mayAttack() && !mob.visibleTo(p),
                        "Close-range Hunter commits to approaching around cover without waiting for commons");
                    // Clears the z=5 wall and builds the short 3-wide wall at z=18, which leaves
                    // cover close to the Hunter at (4,0,20).
                    clear(p); resetPlayer(p); wall(p, false); wall(p, true, 18, 1);
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(4, 0, 20), 0); next(p);
                }
                case 15, 16 -> {
                    // At no point during the escape may the mob switch to attacking.
                    if (mob.stalker.mayAttack()) check(false, "Distant spotted infected should take the available short cover route");
                    var path = mob.getNavigation().getPath();
                    // Only reachable paths with an end node are compared; the first one fixes
                    // escapeEnd.
                    if (path != null && path.canReach() && path.getEndNode() != null) {
                        var end = path.getEndNode();
                        var destination = new BlockPos(end.x, end.y, end.z);
                        if (escapeEnd == null) { escapeEnd = destination; check(true, mob.kind + " starts with a reachable cover path"); }
                        else checkSameCover(destination);
                    }
                    // Losing sight of the mob counts as reaching cover; it must happen within 40
                    // ticks and more than 1 block from the spawn point.
                    if (!mob.visibleTo(p)) {
                        check(escapeEnd != null && mob.position().distanceTo(spawn) > 1.0 && t <= 40,
                            mob.kind + " reaches cover without changing hiding spots; elapsed=" + t);
                        check(lookedAlongRoute, mob.kind + " turns its head along the escape route instead of watching the survivor sideways");
                        clear(p); resetPlayer(p);
                        if (phase == 15) {
                            mob = spawn(p, SpecialKind.CHARGER, new Vec3(4, 0, 20), 0);
                        } else {
                            // After the Charger's escape, a hollow stone box (sides at x=-2 and
                            // x=2, z=18 and z=26, roof at y=3) encloses the space behind the short
                            // wall. The next Charger at x=4 stays outside it.
                            for (int x = -2; x <= 2; x++) for (int z = 18; z <= 26; z++) for (int y = 0; y < 4; y++)
                                if (x == -2 || x == 2 || z == 18 || z == 26 || y == 3)
                                    p.serverLevel().setBlock(BlockPos.containing(base).offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                            mob = spawn(p, SpecialKind.CHARGER, new Vec3(4, 0, 20), 0);
                        }
                        next(p);
                    } else if (t >= 40) check(false, "Short escape did not reach cover in time");
                }
                case 17 -> {
                    if (t < 3) return;
                    // With the cover sealed the Charger must commit while still more than 12
                    // blocks from the player.
                    check(mob.stalker.mayAttack() && mob.distanceTo(p) > 12,
                        "Distant Charger rejects sealed cover before attempting it and commits instead");
                    clear(p); resetPlayer(p);
                    if (Boolean.getBoolean("left2mine.stalkerEscapeOnly")) {
                        GameSessions.stop(p.serverLevel());
                        p.setInvulnerable(false);
                        finished = true;
                        return;
                    }
                    // A second setup wipes the arena, which also removes the sealed box, before
                    // the Smoker phases.
                    setup(p);
                    wall(p, true);
                    // The Smoker is given the STALKER style explicitly instead of the style
                    // SpecialAiStyle.of would pick.
                    mob = spawn(p, SpecialKind.SMOKER, new Vec3(0, 0, 10), 0, net.alnolia.left2mine.combat.SpecialAiStyle.STALKER);
                    next(p);
                }
                case 18 -> {
                    if (t < 30) return;
                    check(mob.aiStyle() == net.alnolia.left2mine.combat.SpecialAiStyle.STALKER
                        && mob.stalker.state() == net.alnolia.left2mine.combat.StalkerMovement.State.HOLD && mob.action() == 0,
                        "Stalker Smoker holds its grab while the survivor is calm");
                    commons(p, p, 3, false);
                    next(p);
                }
                case 19 -> {
                    // Commons are removed the moment the Smoker may attack, so the grab completes
                    // without any pressure left.
                    if (mob.stalker.mayAttack() && !committed) {
                        check(t <= 45, "Stalker Smoker notices the common-infected distraction; elapsed=" + t);
                        committed = true;
                        clearCommons(p);
                    }
                    if (mob.action() == 1) warning = true;
                    if (mob.victimId() == p.getId()) {
                        // The capture also requires smokeGrace() to report true.
                        check(committed && warning && mob.smokeGrace(),
                            "Stalker Smoker completes its real tongue grab after the distraction");
                        clear(p); resetPlayer(p);
                        // Ends the session and restores vulnerability before marking the run
                        // finished.
                        GameSessions.stop(p.serverLevel());
                        p.setInvulnerable(false);
                        finished = true;
                    } else if (t >= 230) {
                        check(false, "Stalker Smoker failed to complete its committed tongue attack");
                    }
                }
                default -> throw new IllegalStateException("Unknown stalking phase " + phase);
            }
        });
        // Always false here; a finished flag set by this step is first reported by a later call,
        // once pending has cleared.
        return false;
    }

    /**
     * Resets the world and the player for a scenario. It stops any running game, clears bots,
     * combat state and team, and flattens a 73x73 area around base.
     */
    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        BotTeam.clear(level);
        SurvivorRuntime.reset(p);
        base = p.blockPosition().atY(200).getBottomCenter();
        // Offsets -36 to 36 on x and z give a stone floor at y=199 and six blocks of air above it.
        // Flag 2 sends block changes to clients without neighbour updates.
        for (int x = -36; x <= 36; x++) for (int z = -36; z <= 36; z++) {
            BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 6; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        // Time 6000 is midday, and weather stays clear for 6000 ticks.
        level.setDayTime(6000);
        level.setWeatherParameters(6000, 0, false, false);
        resetPlayer(p);
        p.setInvulnerable(true);
        // Marks the map as in game with difficulty 2, the panic event off and survival off, and
        // puts survivorWipeAt 20000 ticks in the future.
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true); t.putInt("difficulty", 2); t.putBoolean("inPanicEvent", false);
            t.putBoolean("survivalInGame", false);
            t.putLong("survivorWipeAt", level.getGameTime() + 20000L);
        });
    }

    /**
     * Checks SurvivorPressure directly with stationary commons, before any special spawns.
     */
    private static void pressureChecks(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        var bots = new java.util.ArrayList<SurvivorBot>();
        for (int i = 0; i < 3; i++) {
            SurvivorBot b = BotContent.SURVIVOR.get().create(level);
            // Three AI-less, invulnerable bots at x offsets -6, -10 and -14 make a four-survivor
            // team with the player.
            b.moveTo(base.x - 6 - i * 4, base.y, base.z, 0, 0); b.setNoAi(true); b.setInvulnerable(true);
            level.addFreshEntity(b); bots.add(b);
        }
        BotTeam.clear(level);
        commons(p, p, 3, true);
        var pressure = SurvivorPressure.around(level, p);
        // Three commons on the player alone give able=4 and busy=1, which must not open.
        check(pressure.able() == 4 && pressure.busy() == 1 && !pressure.opening(),
            "Three free teammates prevent one occupied survivor from creating an opening");
        // Two more commons on the first bot raise busy to 2 of 4, which must open.
        commons(p, bots.getFirst(), 2, true);
        pressure = SurvivorPressure.around(level, p);
        check(pressure.able() == 4 && pressure.busy() == 2 && pressure.opening(),
            "Pressure on a human and bot creates an opening across the four-survivor team");
        clearCommons(p); bots.forEach(net.minecraft.world.entity.Entity::discard); BotTeam.clear(level);
        check(!SurvivorPressure.around(level, p).opening(), "Removing the commons clears the opening");

        // A single common 3 blocks in front of the player is made vulnerable so that the shot can
        // be measured by lost health.
        var common = commons(p, p, 1, true).getFirst();
        common.setInvulnerable(false);
        check(shot(p, common), "A real survivor bullet reaches a melee-range common");
        SurvivorPressure.clear(level);
        check(SurvivorPressure.around(level, p).opening(), "Actively fighting a melee-range common counts as pressure");
        clearCommons(p);

        // Three AI-less commons at z=7 behind the z=5 wall face the player (yaw 180) and target
        // them.
        wall(p, true);
        for (int i = 0; i < 3; i++) {
            var c = CombatContent.COMMON.get().create(level);
            c.moveTo(base.x + i - 1, base.y, base.z + 7, 180, 0); c.setTarget(p); c.setNoAi(true);
            level.addFreshEntity(c);
        }
        SurvivorPressure.clear(level);
        check(!SurvivorPressure.around(level, p).opening(), "Commons behind a wall do not count as active pressure");
        clearCommons(p); wall(p, false);

        // Commons set burning for 200 ticks.
        var burning = commons(p, p, 3, true);
        burning.forEach(c -> c.setRemainingFireTicks(200));
        SurvivorPressure.clear(level);
        check(!SurvivorPressure.around(level, p).opening(), "Burning commons do not create a false opening");
        clearCommons(p);
    }

    /**
     * Spawns count commons in a row 3 blocks toward -z of target, at x offsets -1, 0, 1 and so on
     * (count 3 gives -1, 0 and +1). stationary disables their AI. Pressure state is cleared after
     * every batch.
     */
    private static java.util.List<CommonInfected> commons(ServerPlayer p, LivingEntity target, int count, boolean stationary) {
        var result = new java.util.ArrayList<CommonInfected>();
        for (int i = 0; i < count; i++) {
            CommonInfected c = CombatContent.COMMON.get().create(p.serverLevel());
            c.moveTo(target.getX() + i - 1, target.getY(), target.getZ() - 3, 0, 0);
            c.setTarget(target); c.setOnGround(true); c.setNoAi(stationary); c.setInvulnerable(true);
            p.serverLevel().addFreshEntity(c); result.add(c);
        }
        SurvivorPressure.clear(p.serverLevel());
        return result;
    }

    /**
     * Uses the default AI style for the kind.
     */
    private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, Vec3 offset, int cooldown) {
        return spawn(p, kind, offset, cooldown, net.alnolia.left2mine.combat.SpecialAiStyle.of(kind));
    }

    /**
     * Spawns a special at base plus offset, facing yaw 180 toward the player side. It records the
     * position in spawn and targets the player.
     */
    private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, Vec3 offset, int cooldown,
                                         net.alnolia.left2mine.combat.SpecialAiStyle aiStyle) {
        SpecialInfected result = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
        spawn = base.add(offset);
        result.moveTo(spawn.x, spawn.y, spawn.z, 180, 0);
        result.setAiStyle(aiStyle);
        // Cooldown goes through a save-data round trip: the current data is written,
        // SpecialCooldown is overwritten, and the data is read back.
        CompoundTag tag = new CompoundTag(); result.addAdditionalSaveData(tag); tag.putInt("SpecialCooldown", cooldown);
        // Seeds the mob's random with 123 so its random choices repeat from run to run.
        result.readAdditionalSaveData(tag); result.getRandom().setSeed(123);
        result.setOnGround(true); result.setInvulnerable(true); result.setTarget(p);
        p.serverLevel().addFreshEntity(result); return result;
    }

    /**
     * Default wall is 11 blocks wide (half width 5) at z=5.
     */
    private static void wall(ServerPlayer p, boolean present) { wall(p, present, 5, 5); }

    /**
     * Fills or clears a 4-high strip at offset z for x from -halfWidth to halfWidth; halfWidth 1
     * gives 3 blocks.
     */
    private static void wall(ServerPlayer p, boolean present, int z, int halfWidth) {
        for (int x = -halfWidth; x <= halfWidth; x++) for (int y = 0; y < 4; y++)
            p.serverLevel().setBlock(BlockPos.containing(base).offset(x, y, z),
                (present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
    }

    /**
     * Restores full health and adventure mode, stops movement, and teleports the player to base
     * with yaw 0, facing +z where specials spawn.
     */
    private static void resetPlayer(ServerPlayer p) {
        SurvivorRuntime.reset(p); p.setHealth(20); p.setGameMode(net.minecraft.world.level.GameType.ADVENTURE);
        p.setDeltaMovement(Vec3.ZERO); p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 0, 0);
    }

    /**
     * Collects the commons first and discards them afterwards, so the entity iteration itself is
     * not modified.
     */
    private static void clearCommons(ServerPlayer p) {
        var remove = new java.util.ArrayList<CommonInfected>();
        for (var e : p.serverLevel().getAllEntities()) if (e instanceof CommonInfected c) remove.add(c);
        remove.forEach(net.minecraft.world.entity.Entity::discard); SurvivorPressure.clear(p.serverLevel());
    }

    /**
     * Removes commons and specials and clears the team; survivor bots such as the observer are
     * discarded separately.
     */
    private static void clear(ServerPlayer p) {
        clearCommons(p);
        var remove = new java.util.ArrayList<SpecialInfected>();
        for (var e : p.serverLevel().getAllEntities()) if (e instanceof SpecialInfected s) remove.add(s);
        remove.forEach(net.minecraft.world.entity.Entity::discard); BotTeam.clear(p.serverLevel());
    }

    /**
     * Fires the held gun's hitscan from 0.1 below eye level toward a point 0.8 above the victim's
     * feet, over 10 blocks. The shot passes only if the victim's health dropped.
     */
    private static boolean shot(ServerPlayer p, LivingEntity victim) {
        float health = victim.getHealth();
        var origin = p.getEyePosition().add(0, -0.1, 0);
        Hitscan.trace(p, GunItem.spec(p.getMainHandItem()), origin,
            victim.position().add(0, 0.8, 0).subtract(origin).normalize().scale(10));
        return victim.getHealth() < health;
    }

    /**
     * Starts the next phase: advances the counter, restarts the elapsed clock and clears every
     * per-phase flag and the trace.
     */
    private static void next(ServerPlayer p) {
        phase++; started = p.level().getGameTime(); lookedAlongRoute = false; movedWindup = false;
        warning = false; committed = false; escapeEnd = null; trace.clear();
    }

    /**
     * Fails as soon as a later path ends anywhere other than the first recorded cover destination.
     */
    private static void checkSameCover(BlockPos destination) {
        if (!destination.equals(escapeEnd)) check(false, "Escape changed destinations mid-path: " + escapeEnd + " -> " + destination);
    }

    /**
     * A failure carries the phase, the trace collected so far and, when a mob exists, its cover
     * plan.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message + "; phase=" + phase + "\n" + String.join("\n", trace)
            + (mob == null ? "" : "\nCover plan: " + mob.stalker.planDebug()));
        checks.add(message);
    }

    /**
     * Queues work on the integrated server and looks up the server player by the client player's
     * UUID. Any exception removes invulnerability and becomes the stored failure. pending is
     * cleared in every case so that tick() can go on.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            try { work.accept(p); } catch (Exception e) {
                if (p != null) p.setInvulnerable(false);
                failure = e + "\nCompleted checks:\n" + String.join("\n", checks);
            } finally { pending = false; }
        });
    }

    /**
     * Header line followed by every passed check in order.
     */
    static String report() {
        return "PASS: Hunter/Charger physical-cover stalking and common-pressure attacks\n"
            + String.join("\n", checks) + "\n";
    }

    /**
     * Prevents instantiation; all members are static.
     */
    private StalkerVerification() {}
}
