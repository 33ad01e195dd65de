/*
 * Checks that infected ambient sounds played on the server reach the client's sound events, with
 * the expected names and volumes, and that ambient intervals follow mob state. The PlaySoundEvent
 * handler records each client sound under its resource path. tick waits until the player is 80
 * ticks old, then counts its own steps. At steps 1, 25, 40, 55 and 70 it queues server work. Steps
 * 25, 40, 55, 70 and 85 check the sounds recorded since the previous step. done, written by each
 * server task, shows that the task ran before its results are judged. Errors from the server
 * thread are stored and rethrown on the next tick, and tick returns true at step 85.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Checks that server-side infected ambience reaches the client's sound events. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class InfectedAudioVerification {
    /**
     * Keyed by path without namespace, such as "tank_idle". Each list keeps every instance, so
     * both counts and volumes can be checked.
     */
    private static final Map<String, List<SoundInstance>> heard = new HashMap<>();
    private static volatile String failure;
    private static volatile boolean done;
    /**
     * Counts steps only after the 80-tick warm-up. The argument to tick is not used.
     */
    private static int elapsed;
    /**
     * alertCommon and sightGoal are kept from step 40 to step 70, so every acquisition uses the
     * same common and the same goal.
     */
    private static CommonInfected alertCommon;
    private static Goal sightGoal;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Records only when one of the two system properties is true. A null sound is skipped
        // before its location is read.
        if ((!Boolean.getBoolean("left2mine.infectedAudioOnly")
                && !Boolean.getBoolean("left2mine.deathBossOnly"))
                || event.getSound() == null) return;
        heard.computeIfAbsent(event.getSound().getLocation().getPath(), k -> new ArrayList<>())
                .add(event.getSound());
    }

    static boolean tick(int ignored) {
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        // elapsed does not advance until the client player has existed for 80 ticks.
        if (mc.player.tickCount < 80) return false;
        int tick = ++elapsed;
        if (tick == 1) {
            heard.clear();
            server(p -> {
                MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", false));
                SurvivorRuntime.reset(p);
                p.setGameMode(GameType.ADVENTURE);
                // Smoker and Boomer each play once idle and once after getting a target, which
                // should produce the lurk/spotprey and idle/alert paths checked at step 25.
                for (var kind : List.of(SpecialKind.SMOKER, SpecialKind.BOOMER)) {
                    var mob = mob(p, kind);
                    check(mob.getAmbientSoundInterval() == 140, kind + " interval");
                    mob.playAmbientSound();
                    mob.setTarget(p);
                    mob.playAmbientSound();
                    mob.discard();
                }
                var tank = mob(p, SpecialKind.TANK);
                check(tank.getAmbientSoundInterval() == 80, "Idle Tank interval");
                tank.playAmbientSound();
                // Marks the Tank alerted with attack state 0 and no anger, which should halve its
                // idle interval from 80 to 40.
                state(tank, 0, 0, true);
                check(tank.getAmbientSoundInterval() == 40, "Alert Tank interval");
                tank.playAmbientSound();
                tank.discard();
                var witch = mob(p, SpecialKind.WITCH);
                check(witch.getAmbientSoundInterval() == 60, "Calm Witch interval");
                witch.playAmbientSound();
                // Anger 700 without alert should shorten the Witch interval from 60 to 20 and
                // switch it to the angry cry.
                state(witch, 0, 700, false);
                check(witch.getAmbientSoundInterval() == 20, "Agitated Witch interval");
                witch.playAmbientSound();
                // Tick once with AI enabled, then return to the no-AI state.
                witch.setNoAi(false);
                witch.tick();
                witch.setNoAi(true);
                // Attack state 2 with anger 2000 should keep the interval at 20.
                state(witch, 2, 2000, false);
                check(witch.getAmbientSoundInterval() == 20, "Attacking Witch interval");
                witch.playAmbientSound();
                // Attack state 3 exercises the flee call.
                state(witch, 3, 2000, false);
                witch.playAmbientSound();
                witch.discard();
                var hunter = mob(p, SpecialKind.HUNTER);
                check(hunter.getAmbientSoundInterval() == 20, "Hunter interval");
                hunter.discard();
                // The common is built directly because mob() only creates SpecialInfected. It uses
                // the same spot, three blocks along z.
                var common = new CommonInfected(CombatContent.COMMON.get(), p.level());
                common.setPos(p.position().add(0, 0, 3));
                common.setNoAi(true);
                p.serverLevel().addFreshEntity(common);
                check(common.getAmbientSoundInterval() == 40, "Idle common interval");
                common.playAmbientSound();
                common.setPanic(true);
                // Horde rage has no target but still uses the alert interval.
                check(common.getTarget() == null
                        && common.getAmbientSoundInterval() == 5,
                        "Untargeted horde interval");
                common.playAmbientSound();
                common.setPanic(false);
                // Clearing panic must not return an alerted common to the idle interval.
                check(common.alerted()
                        && common.getAmbientSoundInterval() == 5,
                        "Clearing the spawn role does not make an alerted common idle again");
                common.discard();
                done = true;
            });
        }
        if (tick == 25) {
            check(done, "Server sound checks completed");
            // Each of these ten paths must have been heard at least once during step 1. Only some
            // of them also have volume checks.
            for (var path : List.of("smoker_lurk", "smoker_spotprey", "boomer_idle",
                    "boomer_alert", "tank_idle", "tank_angry", "witch_cry",
                    "witch_cryangry", "witch_angry", "witch_flee")) {
                check(heard.containsKey(path), "Client received " + path);
            }
            // anyMatch passes if at least one recorded instance is within 0.001 of the expected
            // volume, so other instances of the same path may differ.
            check(heard.getOrDefault("common_ambient", List.of()).stream()
                    .anyMatch(v -> Math.abs(v.getVolume() - 0.6F) < 0.001), "Idle common volume");
            check(heard.getOrDefault("common_ambient_rage", List.of()).stream()
                    .anyMatch(v -> Math.abs(v.getVolume() - 1.25F) < 0.001), "Untargeted horde rage volume");
            for (var volume : Map.of("tank_idle", 2.00F, "tank_angry", 2.00F,
                    "witch_cry", 1.75F, "witch_cryangry", 2.00F,
                    "witch_angry", 2.00F, "witch_flee", 1.00F).entrySet()) {
                check(heard.getOrDefault(volume.getKey(), List.of()).stream()
                        .anyMatch(v -> Math.abs(v.getVolume() - volume.getValue()) < 0.001),
                        "Boss volume " + volume.getKey());
            }
            // Cleared before the Smoker step, so the step-40 check sees only sounds from the
            // captive Smoker.
            heard.clear();
            done = false;
            server(p -> {
                var smoker = mob(p, SpecialKind.SMOKER);
                smoker.setTarget(p);
                check(smoker.capture(p), "Smoker captured survivor");
                smoker.playAmbientSound();
                smoker.release();
                smoker.discard();
                done = true;
            });
        }
        if (tick == 40) {
            // done shows the capture task ran, so missing Smoker cues mean silence rather than a
            // task that has not yet run.
            check(done && !heard.containsKey("smoker_lurk")
                    && !heard.containsKey("smoker_spotprey"), "Captive Smoker suppresses ambient calls");
            heard.clear();
            done = false;
            server(p -> {
                // Drive the real sight-acquisition goal; one acquisition must
                // produce exactly one cry.
                alertCommon = new CommonInfected(CombatContent.COMMON.get(), p.level());
                alertCommon.setPos(p.position().add(0, 0, 3));
                // Takes the first NearestAttackableTargetGoal in the target selector. orElseThrow
                // fails the task if there is none.
                sightGoal = alertCommon.targetSelector.getAvailableGoals().stream()
                        .map(g -> g.getGoal())
                        .filter(g -> g instanceof NearestAttackableTargetGoal)
                        .findFirst().orElseThrow();
                acquire();
                // While the target is active the goal must not be usable again.
                for (int i = 0; i < 40; i++) {
                    sightGoal.tick();
                    check(!sightGoal.canUse(), "Active target cannot retrigger acquisition");
                }
                done = true;
            });
        }
        if (tick == 55) {
            // The single cry comes from the acquisition at step 40. The 40 goal ticks after it
            // must not have added any.
            check(done && heard.getOrDefault("common_ambient_rage", List.of()).size() == 1,
                    "Exactly one immediate acquisition cry");
            check(Math.abs(heard.get("common_ambient_rage").getFirst().getVolume() - 1.25F) < 0.001,
                    "Acquisition volume");
            done = false;
            server(p -> {
                // stop ends the active goal, so this acquire counts as a reacquisition and should
                // raise the count from 1 to 2.
                sightGoal.stop();
                acquire();
                done = true;
            });
        }
        if (tick == 70) {
            check(done && heard.getOrDefault("common_ambient_rage", List.of()).size() == 2,
                    "Reacquisition plays one new cry");
            done = false;
            server(p -> {
                // An acquisition during horde panic and a direct target
                // assignment must not add cries.
                sightGoal.stop();
                alertCommon.setPanic(true);
                acquire();
                sightGoal.stop();
                alertCommon.setPanic(false);
                // Assign the target directly, bypassing the acquisition goal.
                alertCommon.setTarget(p);
                done = true;
            });
        }
        if (tick == 85) {
            check(done && heard.getOrDefault("common_ambient_rage", List.of()).size() == 2,
                    "Horde acquisition and direct target assignment do not add alert cries");
            return true;
        }
        return false;
    }

    /**
     * Stops at the first canUse that passes and calls start, which sets the target and should play
     * one cry. It throws if all 1,000 tries fail.
     */
    private static void acquire() {
        // Retry until the goal's random interval lets canUse() pass.
        for (int i = 0; i < 1_000; i++) {
            if (sightGoal.canUse()) {
                sightGoal.start();
                return;
            }
        }
        throw new IllegalStateException("Visible survivor acquisition failed");
    }

    /**
     * Spawns the mob three blocks along z from the player, without AI, and adds it to the server
     * level so its sounds can reach the client.
     */
    private static SpecialInfected mob(ServerPlayer p, SpecialKind kind) {
        var mob = new SpecialInfected(SpecialContent.TYPES.get(kind).get(), p.level(), kind);
        mob.setPos(p.position().add(0, 0, 3));
        mob.setNoAi(true);
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }
    /**
     * Writes the mob's current save data, overrides only the attack state, anger and alert keys,
     * and reads the data back, so the other saved fields keep their values. For example,
     * state(witch, 3, 2000, false) sets attack state 3.
     */
    private static void state(SpecialInfected mob, int action, int anger, boolean alert) {
        var tag = new CompoundTag();
        mob.addAdditionalSaveData(tag);
        tag.putInt("AttackState", action);
        tag.putInt("AngerLevel", anger);
        tag.putBoolean("Attacking", alert);
        mob.readAdditionalSaveData(tag);
    }
    /**
     * Unlike a pending flag, nothing here makes tick wait for the task. The step that follows
     * relies on done and on its fixed 15-tick gap instead.
     */
    private static void server(Consumer<ServerPlayer> action) {
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
        });
    }
    static String report() {
        return "PASS: Real client audio events for Smoker/Boomer idle and prey calls, "
                + "Tank idle/angry, Witch calm/agitated/attack/flee; original "
                + "state-dependent interval values; untargeted horde rage cue, 1.25 "
                + "volume and interval 5 versus idle 0.6/40; captive Smoker ambient "
                + "suppression. Common sight acquisition and reacquisition each play "
                + "one immediate 1.25-volume cry; active targets, horde acquisition "
                + "and direct assignments do not duplicate it. Audible balance still "
                + "requires manual listening.\n";
    }
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
