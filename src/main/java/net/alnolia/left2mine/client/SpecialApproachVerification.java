/*
 * Runs a scripted check of special infected approach and ambush behaviour inside the integrated
 * server, driven one client tick at a time. tick() hands each step to the server thread through
 * server(), which sets pending until the step finishes, so at most one step is queued at once.
 * Each phase of the switch watches the current mob until a success condition or timeout, records
 * or throws through check(), then clears entities, resets the player, spawns the next fixture with
 * spawn() and advances with next(). All state is static: phase, started, base, spawn and mob are
 * shared by every phase, and report() lists the recorded checks once tick() returns true.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.AmbushMovement;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialAiStyle;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.SpitProjectile;
import net.alnolia.left2mine.combat.StalkerMovement;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class SpecialApproachVerification {
    /**
     * Written on the server thread and read on the client thread, so these three flags are
     * volatile; failure holds the server-side exception text until the next client tick rethrows
     * it.
     */
    private static volatile boolean pending;
    private static volatile boolean finished;
    private static volatile String failure;
    private static int phase;
    /**
     * Counts consecutive client ticks spent waiting for a queued server step; reset as soon as the
     * step completes.
     */
    private static int waiting;
    private static long started;
    /**
     * Game times of the first tick the mob entered WAIT and COMMIT in phase 8; -1 means not yet
     * seen, and next() restores -1 for every phase.
     */
    private static long waitEnteredAt = -1;
    private static long commitEnteredAt = -1;
    private static Vec3 base;
    private static Vec3 spawn;
    private static SpecialInfected mob;
    private static SurvivorBot observer;
    private static double coveredAdvance;
    /**
     * Sticky per-phase observations, OR-ed in each tick so a state seen for a single tick still
     * counts when the phase is judged.
     */
    private static boolean windup, projectile, cover, wait, commit, attacked, lookedAway;
    private static final List<String> checks = new ArrayList<>();
    private static final List<String> eventTrace = new ArrayList<>();

    /**
     * Returns true only after the last phase sets finished; a failure stored by a server step is
     * rethrown here on the client thread, and a step still pending after 600 client ticks (about
     * 30 seconds) also fails.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Approach fixture server timeout");
            return false;
        }
        waiting = 0;
        if (finished) return true;
        // Gives the client player 80 ticks to settle before the first fixture is built.
        if (Minecraft.getInstance().player.tickCount < 80) return false;

        server(p -> {
            long elapsed = p.level().getGameTime() - started;
            switch (phase) {
                case 0 -> {
                    // In tank-pacing mode setup waits for a tick where the next game time is a
                    // multiple of the director check interval; with an interval of 20, game time
                    // 39 passes because 40 % 20 == 0.
                    if (Boolean.getBoolean("left2mine.tankPacingOnly")
                            && (p.level().getGameTime() + 1) % net.alnolia.left2mine.session.DirectorSettings.checkInterval() != 0) return;
                    setup(p);
                    if (Boolean.getBoolean("left2mine.tankPacingOnly")) {
                        checks.add(AmbushSpawnVerification.run(p));
                        net.alnolia.left2mine.session.GameSessions.stop(p.serverLevel());
                        p.setInvulnerable(false);
                        finished = true;
                    } else if (Boolean.getBoolean("left2mine.ambushEventsOnly")) {
                        wall(p, true);
                        MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inPanicEvent", true));
                        mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                        // skip straight to the event ambush phases
                        phase = 12;
                        next(p);
                    } else {
                        // A Spitter two blocks away with zero cooldown, so its ability is ready
                        // immediately at point-blank range.
                        mob = spawn(p, SpecialKind.SPITTER, new Vec3(0, 0, 2), 0);
                        next(p);
                    }
                }
                case 1 -> {
                // action() == 1 is recorded at any tick, and the phase only succeeds once an acid
                // pool exists, meaning a projectile has landed.
                windup |= mob.action() == 1;
                projectile |= !p.serverLevel().getEntitiesOfClass(SpitProjectile.class,
                        p.getBoundingBox().inflate(30)).isEmpty();
                if (!p.serverLevel().getEntitiesOfClass(net.alnolia.left2mine.combat.AcidPool.class,
                        p.getBoundingBox().inflate(30)).isEmpty()) {
                    check(windup && projectile, "Spitter prioritises its ready point-blank ability, winds up and fires a real acid projectile");
                    clear(p);
                    // The Ambusher-style Spitter starts 15 blocks away with a 200 tick cooldown,
                    // so phases 2 and 3 observe movement while the ability cannot fire.
                    mob = spawn(p, SpecialKind.SPITTER, new Vec3(0, 0, 15), 200,
                            SpecialAiStyle.AMBUSHER);
                    next(p);
                } else if (elapsed >= 180) check(false, "Spitter failed to make room and spit");
                }
                case 2, 3 -> {
                // Facing is sampled only after 10 ticks, while the mob's action is 0 and its
                // horizontal speed exceeds 0.02 blocks per tick (0.0004 squared); a dot product
                // above 0.7 means the head faces within about 45 degrees of the direction away
                // from the player.
                if (elapsed > 10 && mob.action() == 0 && mob.getDeltaMovement().horizontalDistanceSqr() > 0.0004) {
                    Vec3 away = mob.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                    lookedAway |= Vec3.directionFromRotation(0, mob.getYHeadRot()).dot(away) > .7;
                }
                if (elapsed >= 80) {
                    // Starting 15 blocks away, the mob must have gained more than three blocks of
                    // distance by tick 80.
                    check(mob.distanceTo(p) > 18, mob.kind + " retreats from a survivor 15 blocks away during cooldown; distance=" + mob.distanceTo(p));
                    check(lookedAway, mob.kind + " looks away from the survivor while retreating");
                    lookedAway = false;
                    check(mob.getY() >= base.y - .1, "Ranged retreat retains supported navigation");
                    clear(p);
                    // Phase 2 repeats the retreat test with a Stalker-style Smoker; phase 3 builds
                    // the wall and a Boomer six blocks out, leading into the corner-wait test of
                    // phase 4.
                    if (phase == 2) mob = spawn(p, SpecialKind.SMOKER, new Vec3(0, 0, 15), 200, SpecialAiStyle.STALKER);
                    else {
                        wall(p, true); mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                    }
                    next(p);
                }
                }
                case 4, 6 -> {
                if (elapsed >= 35) {
                    // The wall at z+3 sits between the player at base and the mob at z+6, so the
                    // mob must be hidden, in WAIT, and still within 0.2 blocks of where it was
                    // spawned.
                    check(!mob.hasLineOfSight(p) && mob.ambush.state() == AmbushMovement.State.WAIT
                            && mob.position().distanceTo(spawn) < .2,
                            mob.kind + " waits behind the nearby corner instead of rushing into view");
                    // Moves the player past the wall to three blocks beyond the mob, facing yaw
                    // 180 back toward it, so the survivor has rounded the corner.
                    p.teleportTo(p.serverLevel(), mob.getX(), base.y, mob.getZ() + 3, 180, 0);
                    attacked = false;
                    next(p);
                }
                }
                case 5 -> {
                attacked |= mob.action() == 1;
                if (p.hasEffect(SpecialContent.BILE)) {
                    check(attacked, "Boomer springs its close ambush and applies bile with its actual spray");
                    clear(p);
                    resetPlayer(p);
                    // Phase 6 repeats the corner wait with this Jockey, then phase 7 judges its
                    // attack.
                    mob = spawn(p, SpecialKind.JOCKEY, new Vec3(0, 0, 6), 0);
                    next(p);
                } else if (elapsed >= 100) check(false, "Boomer failed to attack after the survivor rounded the corner");
                }
                case 7 -> {
                // Both action values 1 and 2 count, since the Jockey's ambush is judged on any of
                // them before the capture.
                attacked |= mob.action() == 1 || mob.action() == 2;
                if (mob.victimId() == p.getId()) {
                    check(attacked && SpecialContent.restrained(p), "Jockey springs its close ambush, leaps and captures the survivor");
                    clear(p);
                    resetPlayer(p);
                    // Swaps the crosswise wall for a four-high strip along x+2 from z+1 to z+13,
                    // and places the Boomer on the far side at x+4, z+14, so it must advance along
                    // the strip to stay hidden.
                    wall(p, false);
                    for (int z = 1; z <= 13; z++) for (int y = 0; y < 4; y++)
                        p.serverLevel().setBlock(BlockPos.containing(base).offset(2, y, z),
                                Blocks.STONE.defaultBlockState(), 2);
                    mob = spawn(p, SpecialKind.BOOMER, new Vec3(4, 0, 14), 0);
                    // These flags are cleared here because phase 8 judges them across its whole
                    // run.
                    commit = false; wait = false; cover = false; coveredAdvance = 0;
                    next(p);
                } else if (elapsed >= 100) check(false, "Jockey failed to attack after the survivor rounded the corner");
                }
                case 8 -> {
                trace(p, elapsed);
                cover |= mob.ambush.state() == AmbushMovement.State.COVER;
                wait |= mob.ambush.state() == AmbushMovement.State.WAIT;
                if (mob.ambush.state() == AmbushMovement.State.WAIT && waitEnteredAt < 0) waitEnteredAt = p.level().getGameTime();
                commit |= mob.ambush.state() == AmbushMovement.State.COMMIT;
                if (mob.ambush.state() == AmbushMovement.State.COMMIT && commitEnteredAt < 0) commitEnteredAt = p.level().getGameTime();
                // Keeps the furthest distance from spawn reached while in COVER and out of sight;
                // the check requires more than five blocks.
                if (mob.ambush.state() == AmbushMovement.State.COVER && !mob.hasLineOfSight(p))
                    coveredAdvance = Math.max(coveredAdvance, spawn.distanceTo(mob.position()));
                if (p.hasEffect(SpecialContent.BILE)) {
                    // held is the delay from first WAIT to first COMMIT; WAIT at game time 1000
                    // and COMMIT at 1650 gives 650, which passes the 600 tick minimum, and a
                    // missing state gives 0, which fails.
                    long held = waitEnteredAt >= 0 && commitEnteredAt >= 0 ? commitEnteredAt - waitEnteredAt : 0;
                    check(cover && wait && commit && coveredAdvance > 5 && held >= 600,
                            "Boomer advances " + coveredAdvance + " blocks while hidden along a wall, waits " + held
                                    + " ticks after reaching cover, then commits and sprays without a survivor moving closer; elapsed=" + elapsed);
                    clear(p);
                    resetPlayer(p);
                    // Removes the strip again so the Jockey in phase 9 faces an open arena.
                    for (int z = 1; z <= 13; z++) for (int y = 0; y < 4; y++)
                        p.serverLevel().setBlock(BlockPos.containing(base).offset(2, y, z),
                                Blocks.AIR.defaultBlockState(), 2);
                    mob = spawn(p, SpecialKind.JOCKEY, new Vec3(0, 0, 12), 0);
                    next(p);
                } else if (elapsed >= 1400) check(false, "Covered approach must eventually attack instead of hiding forever\n" + String.join("\n", eventTrace));
                }
                case 9 -> {
                if (mob.victimId() == p.getId()) {
                    // Reaching this branch is the success itself, so the check only records the
                    // message.
                    check(true, "Jockey still approaches and captures in an open arena without cover");
                    clear(p);
                    resetPlayer(p);
                    mob = spawn(p, SpecialKind.SMOKER, new Vec3(0, 0, 15), 0);
                    next(p);
                } else if (elapsed >= 180) check(false, "Ambusher stalled in an open arena");
                }
                case 10 -> {
                if (mob.victimId() == p.getId()) {
                    // smokeGrace() must be set at the moment of capture for the Smoker's check to
                    // pass.
                    check(mob.smokeGrace(), "Smoker still winds up and captures naturally with its shooting grace after sharing the ranged movement rules");
                    clear(p);
                    resetPlayer(p);
                    wall(p, true);
                    mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                    next(p);
                } else if (elapsed >= 100) check(false, "Smoker failed to complete its normal tongue attack");
                }
                case 11 -> {
                if (elapsed >= 20) {
                    check(mob.ambush.state() == AmbushMovement.State.WAIT
                            && mob.ambush.exposureCost(BlockPos.containing(spawn)) == 0,
                            "Corner provides cover from the target survivor");
                    // A motionless, invulnerable survivor bot placed at z+11 stands on the mob's
                    // side of the wall, so the hiding spot is exposed to another survivor.
                    observer = BotContent.SURVIVOR.get().create(p.serverLevel());
                    observer.setNoAi(true);
                    observer.setInvulnerable(true);
                    observer.moveTo(base.x, base.y, base.z + 11, 180, 0);
                    p.serverLevel().addFreshEntity(observer);
                    BotTeam.clear(p.serverLevel());
                    next(p);
                }
                }
                case 12 -> {
                // Success also waits for a director check tick, so the style switch is judged on
                // the same cadence the director uses; any tick past 30 without it fails.
                if (mob.aiStyle() == SpecialAiStyle.STALKER
                        && (p.level().getGameTime() + 1) % net.alnolia.left2mine.session.DirectorSettings.checkInterval() == 0) {
                    check(true, "Another survivor exposing the hiding spot converts the ambush into stalker AI");
                    observer.discard();
                    clear(p);
                    resetPlayer(p);
                    // The two other verifications run here and their returned results are added to
                    // the report; the wall built for phase 11 is still standing for the next
                    // Boomer.
                    checks.add(AmbushPredictionVerification.run(p));
                    checks.add(AmbushSpawnVerification.run(p));
                    MapSavedData.get(p.serverLevel()).edit(t -> {
                        t.putBoolean("inPanicEvent", true);
                        t.putBoolean("survivalInGame", false);
                    });
                    mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                    next(p);
                } else if (elapsed >= 30) check(false, "Exposed ambush did not transition to stalker AI");
                }
                case 13, 14 -> {
                // Any single tick in WAIT during an event fails the phase immediately, before the
                // hit test.
                checkNoWait();
                trace(p, elapsed);
                // Phase 13 (panic) succeeds when the Boomer's bile lands on the player, phase 14
                // (survival) when the Jockey captures them.
                boolean hit = phase == 13 ? p.hasEffect(SpecialContent.BILE)
                        : mob.victimId() == p.getId();
                if (hit) {
                    check(true, mob.kind + " attacks around the corner without waiting during "
                            + (phase == 13 ? "panic" : "survival") + "; elapsed=" + elapsed);
                    clear(p);
                    resetPlayer(p);
                    eventTrace.clear();
                    if (phase == 13) {
                        // After the panic Boomer, the next Jockey runs with the survival flag
                        // instead; after that both flags are cleared for the campaign wait in
                        // phase 15.
                        MapSavedData.get(p.serverLevel()).edit(t -> {
                            t.putBoolean("inPanicEvent", false);
                            t.putBoolean("survivalInGame", true);
                        });
                        mob = spawn(p, SpecialKind.JOCKEY, new Vec3(0, 0, 6), 0);
                    } else {
                        MapSavedData.get(p.serverLevel()).edit(t -> {
                            t.putBoolean("inPanicEvent", false);
                            t.putBoolean("survivalInGame", false);
                        });
                        mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                    }
                    next(p);
                } else if (elapsed >= 180) check(false, "Event ambusher should close in and attack\n"
                        + String.join("\n", eventTrace));
                }
                case 15 -> {
                if (elapsed >= 20) {
                    check(mob.ambush.state() == AmbushMovement.State.WAIT,
                            "Campaign ambusher can wait before an event starts");
                    // Turning the panic on mid-wait sets up phase 16, which expects the wait
                    // released within two ticks.
                    MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inPanicEvent", true));
                    next(p);
                }
                }
                case 16 -> {
                if (elapsed >= 2) {
                    check(mob.ambush.state() != AmbushMovement.State.WAIT,
                            "Starting a panic immediately releases an existing ambush wait");
                    clear(p);
                    resetPlayer(p);
                    MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inPanicEvent", false));
                    // Alternate-style fixtures follow: Hunter, Charger and Spitter spawned as
                    // Ambushers, each tested by a wait phase and an attack phase.
                    mob = spawn(p, SpecialKind.HUNTER, new Vec3(0, 0, 6), 0, SpecialAiStyle.AMBUSHER);
                    next(p);
                }
                }
                case 17, 19, 21 -> {
                if (elapsed >= 35) {
                    check(mob.aiStyle() == SpecialAiStyle.AMBUSHER && !mob.hasLineOfSight(p)
                            && mob.ambush.state() == AmbushMovement.State.WAIT
                            && mob.position().distanceTo(spawn) < .2,
                            mob.kind + " alternate style waits at a real hidden corner");
                    // The Hunter is approached from three blocks beyond it, the other ambushers
                    // from 4.2.
                    double range = mob.kind == SpecialKind.HUNTER ? 3 : 4.2;
                    p.teleportTo(p.serverLevel(), mob.getX(), base.y, mob.getZ() + range, 180, 0);
                    attacked = false;
                    next(p);
                }
                }
                case 18 -> {
                // Any nonzero action counts as having sprung, because Hunter and Charger attacks
                // are judged only by the final capture.
                attacked |= mob.action() != 0;
                if (mob.victimId() == p.getId()) {
                    check(attacked && SpecialContent.restrained(p),
                            "Ambusher Hunter springs and completes a real pounce");
                    clear(p); resetPlayer(p);
                    mob = spawn(p, SpecialKind.CHARGER, new Vec3(0, 0, 6), 0, SpecialAiStyle.AMBUSHER);
                    next(p);
                } else if (elapsed >= 140) check(false, "Ambusher Hunter failed to pounce after the survivor rounded the corner");
                }
                case 20 -> {
                attacked |= mob.action() != 0;
                if (mob.victimId() == p.getId()) {
                    check(attacked && SpecialContent.restrained(p),
                            "Ambusher Charger springs and completes a real charge");
                    clear(p); resetPlayer(p);
                    mob = spawn(p, SpecialKind.SPITTER, new Vec3(0, 0, 6), 0, SpecialAiStyle.AMBUSHER);
                    next(p);
                } else if (elapsed >= 160) check(false, "Ambusher Charger failed to charge after the survivor rounded the corner");
                }
                case 22 -> {
                // As in phase 1, the Spitter only passes once an acid pool exists near the player.
                attacked |= mob.action() == 1;
                if (!p.serverLevel().getEntitiesOfClass(net.alnolia.left2mine.combat.AcidPool.class,
                        p.getBoundingBox().inflate(30)).isEmpty()) {
                    check(attacked, "Ambusher Spitter springs and lands a real acid projectile");
                    clear(p); resetPlayer(p);
                    wall(p, true);
                    // This Boomer keeps its default style; phases 23 and 24 test what happens when
                    // survivors skip its route.
                    mob = spawn(p, SpecialKind.BOOMER, new Vec3(0, 0, 6), 0);
                    next(p);
                } else if (elapsed >= 140) check(false, "Ambusher Spitter failed to spit after the survivor rounded the corner");
                }
                case 23 -> {
                if (elapsed >= 35) {
                    check(mob.ambush.state() == AmbushMovement.State.WAIT,
                            "Optional-route fixture reaches its initial hidden wait");
                    // Moves the player 20 blocks behind base facing away, so the ambushed route is
                    // skipped.
                    p.teleportTo(p.serverLevel(), base.x, base.y, base.z - 20, 0, 0);
                    next(p);
                }
                }
                case 24 -> {
                if (mob.aiStyle() == SpecialAiStyle.STALKER) {
                    // Once the mob turns Stalker, it must be neither committing nor using its
                    // ability, showing a hidden stalk rather than a rush.
                    check(mob.aiStyle() == SpecialAiStyle.STALKER
                            && mob.stalker.state() != StalkerMovement.State.COMMIT && mob.action() == 0,
                            "Ambusher abandons a skipped optional route into a hidden stalk instead of camping or rushing");
                    clear(p); resetPlayer(p);
                    MapSavedData.get(p.serverLevel()).edit(t -> {
                        t.putBoolean("inPanicEvent", true);
                        t.putBoolean("survivalInGame", false);
                    });
                    wall(p, true);
                    // The final fixture puts a Tank behind the wall while a panic is already
                    // running.
                    mob = spawn(p, SpecialKind.TANK, new Vec3(0, 0, 6), 0);
                    next(p);
                } else if (elapsed >= 80) check(false, "Skipped ambush did not transition after its staggered route probe and grace");
                }
                case 25 -> {
                if (elapsed >= 3) {
                    // Three ticks in, the Tank must be hidden from the player yet alerted and
                    // already targeting them.
                    check(!mob.visibleTo(p) && mob.alerted()
                            && mob.getTarget() == p,
                            "A panic event immediately alerts an unseen Tank");
                    clear(p);
                    resetPlayer(p);
                    wall(p, false);
                    // Ends the game session and drops player invulnerability before marking the
                    // run finished; the next client tick then returns true.
                    net.alnolia.left2mine.session.GameSessions.stop(p.serverLevel());
                    p.setInvulnerable(false);
                    finished = true;
                }
                }
                default -> throw new IllegalStateException("Unknown approach phase " + phase);
            }
        });
        // A step is only queued here; its outcome is read through pending, failure and finished on
        // later calls.
        return false;
    }

    /**
     * Stops any running game and clears bots, combat entities and team state before building the
     * arena, so no earlier session affects the fixtures.
     */
    private static void setup(ServerPlayer p) {
        var level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) net.alnolia.left2mine.session.GameSessions.stop(level);
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        BotTeam.clear(level);
        SurvivorRuntime.reset(p);
        // The arena is built at height 200 above the player's column, and base is the bottom
        // centre of that block; every fixture offset is relative to it.
        base = p.blockPosition().atY(200).getBottomCenter();
        // Lays a 57 by 57 stone floor one block below base and clears five layers of air above it.
        for (int x = -28; x <= 28; x++) for (int z = -28; z <= 28; z++) {
            var pos = BlockPos.containing(base).offset(x, 0, z);
            level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
        }
        // Fixes the time to midday and clear weather for 6000 ticks, so lighting and rain stay the
        // same for every run.
        level.setDayTime(6000);
        level.setWeatherParameters(6000, 0, false, false);
        resetPlayer(p);
        p.setInvulnerable(true);
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true); t.putInt("difficulty", 2);
            t.putBoolean("inPanicEvent", false);
            t.putBoolean("survivalInGame", false);
            // Pushes the survivor-wipe time 10000 ticks ahead so the session is not ended by a
            // wipe during the run.
            t.putLong("survivorWipeAt", level.getGameTime() + 10_000);
        });
    }

    /**
     * Returns the player to base facing yaw 0 with full health and no motion; every phase that
     * starts a new fixture calls this after clear().
     */
    private static void resetPlayer(ServerPlayer p) {
        SurvivorRuntime.reset(p);
        p.setGameMode(GameType.ADVENTURE);
        p.setHealth(20);
        p.setDeltaMovement(Vec3.ZERO);
        p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 0, 0);
    }

    /**
     * Uses the kind's default AI style.
     */
    private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, Vec3 offset, int cooldown) {
        return spawn(p, kind, offset, cooldown, SpecialAiStyle.of(kind));
    }

    private static SpecialInfected spawn(ServerPlayer p, SpecialKind kind, Vec3 offset,
            int cooldown, SpecialAiStyle style) {
        var entity = SpecialContent.TYPES.get(kind).get().create(p.serverLevel());
        // Also updates the shared spawn field, which the wait and cover checks measure distances
        // against.
        spawn = base.add(offset);
        entity.moveTo(spawn.x, spawn.y, spawn.z, 180, 0);
        entity.setAiStyle(style);
        entity.setOnGround(true);
        // A fixed random seed makes each fixture's random choices the same on every run.
        entity.getRandom().setSeed(123);
        entity.setInvulnerable(true);
        // round-trip through save data to set the ability cooldown
        var tag = new net.minecraft.nbt.CompoundTag();
        entity.addAdditionalSaveData(tag);
        tag.putInt("SpecialCooldown", cooldown);
        entity.readAdditionalSaveData(tag);
        entity.setTarget(p);
        p.serverLevel().addFreshEntity(entity);
        // Team state is cleared after every spawn, as it is after every clear() and after the
        // observer is added.
        BotTeam.clear(p.serverLevel());
        return entity;
    }

    /**
     * Builds or removes a nine-wide, four-high wall across z+3, between the player at base and
     * mobs spawned at z+6.
     */
    private static void wall(ServerPlayer p, boolean present) {
        for (int x = -4; x <= 4; x++) for (int y = 0; y < 4; y++)
            p.serverLevel().setBlock(BlockPos.containing(base).offset(x, y, 3),
                    (present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
    }

    private static void clear(ServerPlayer p) {
        // The entity list is copied into a list first, so entities are discarded without changing
        // the level's collection while it is being iterated; the observer bot is not a
        // SpecialInfected and is discarded separately.
        for (var entity : java.util.stream.StreamSupport.stream(p.serverLevel().getAllEntities().spliterator(), false).toList()) if (entity instanceof SpecialInfected
                || entity instanceof SpitProjectile || entity instanceof net.alnolia.left2mine.combat.AcidPool)
            entity.discard();
        BotTeam.clear(p.serverLevel());
    }

    /**
     * Advances the phase and restarts its elapsed clock from the current game time, resetting
     * per-phase timing and the trace.
     */
    private static void next(ServerPlayer p) { phase++; started = p.level().getGameTime(); commitEnteredAt = -1; waitEnteredAt = -1; eventTrace.clear(); }

    // records at most one trace line per second of the phase
    private static void trace(ServerPlayer p, long elapsed) {
        // With two lines recorded, a call at elapsed 30 returns early because 30 / 20 = 1 < 2,
        // while a call at elapsed 45 adds the third line.
        if (elapsed / 20 < eventTrace.size()) return;
        var path = mob.getNavigation().getPath();
        eventTrace.add("t=" + elapsed + ", pos=" + mob.position().subtract(base)
                + ", player=" + p.position().subtract(base)
                + ", mode=" + mob.ambush.state() + ", nav=" + !mob.getNavigation().isDone()
                + ", path=" + (path == null ? "none" : path.getNextNodeIndex()
                + "/" + path.getNodeCount() + ", reaches=" + path.canReach()
                + ", next=" + (path.isDone() ? "done" : path.getNextNodePos())));
    }

    private static void checkNoWait() {
        // Only called in the event phases 13 and 14.
        if (mob.ambush.state() == AmbushMovement.State.WAIT)
            check(false, "Event ambusher must not camp in its wait state");
    }

    private static void check(boolean ok, String message) {
        // The thrown message carries the phase and the mob's position, action and ambush state;
        // only passed checks are added to checks.
        if (!ok) throw new IllegalStateException(message + "; phase=" + phase
                + ", mob=" + mob.position() + ", action=" + mob.action() + ", approach=" + mob.ambush.state());
        checks.add(message);
    }

    /**
     * pending is set on the client thread before the work is queued, so tick() cannot queue a
     * second step until the finally block clears it on the server thread.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> work) {
        pending = true;
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // The player is looked up on the server by the client player's UUID.
            var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            try { work.accept(p); }
            catch (Exception e) { if (p != null) p.setInvulnerable(false); failure = e + "\nCompleted checks:\n" + String.join("\n", checks); }
            finally { pending = false; }
        });
    }

    /**
     * Only meaningful after tick() has returned true; a failed run reports through the thrown
     * exception instead.
     */
    static String report() {
        return "PASS: Shared ranged movement and ambusher AI\n"
                + String.join("\n", checks) + "\n";
    }

    private SpecialApproachVerification() {}
}
