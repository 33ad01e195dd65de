/*
 * Drives a client-side check of positional audio over successive calls in a singleplayer game.
 * tick() counts calls, runs staged steps at ticks 1, 15, 30 and 45, and reports completion at 55.
 * Setup and teardown run on the integrated server through server(). That sets pending, so tick()
 * stalls without counting until the task ends, and any exception is kept in failure for tick() to
 * rethrow on the client thread. The static lists carry the server-spawned mobs and the client
 * tracks from one stage to the next, so the stages must run in order, and every assertion throws
 * through check() on the first false condition.
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class PositionalAudioVerification {
    /**
     * Server-side infected in spawn order Hunter, Smoker, Charger, Jockey; later stages rely on
     * this order, reading index 1 as the Smoker and index 2 as the Charger.
     */
    private static final List<SpecialInfected> captors = new ArrayList<>();
    /**
     * Bot victims are paired by index with captors; index 1 is the Smoker's victim, which the
     * distance-fade step moves.
     */
    private static final List<SurvivorBot> victims = new ArrayList<>();
    /**
     * Every capture track seen so far, including the Charger's replacement track; all of them must
     * be stopped after the rescue.
     */
    private static final List<SpecialAmbience.Music> tracks = new ArrayList<>();
    /**
     * Volatile because it is written on the server thread and read on the client thread; it is
     * true while a server() task is queued or running.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    private static int ticks;
    /**
     * Consecutive calls spent waiting on one server task; it is reset once the task finishes, so
     * each task gets its own 400-call limit.
     */
    private static int waiting;
    /**
     * The Charger's carry track from tick 15, kept so tick 30 can prove it was stopped and
     * replaced rather than reused.
     */
    private static SpecialAmbience.Music carry;

    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (pending) {
            // While pending, only the wait counter grows, so stage numbers count only calls made
            // after the server work is done.
            check(++waiting < 400, "Server audio fixture timed out");
            return false;
        }
        waiting = 0;
        Minecraft mc = Minecraft.getInstance();
        int tick = ++ticks;
        if (tick == 1) {
            GameMusic.stop();
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Clears any running session, bots and combat state, then sets the map's inGame
                // flag directly without starting a session.
                if (MapSavedData.get(level).inGame()) {
                    GameSessions.stop(level);
                }
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                SurvivorRuntime.reset(p);
                MapSavedData.get(level).edit(t -> t.putBoolean("inGame", true));
                int index = 0;
                for (SpecialKind kind : new SpecialKind[]{SpecialKind.HUNTER, SpecialKind.SMOKER,
                        SpecialKind.CHARGER, SpecialKind.JOCKEY}) {
                    SurvivorBot victim = BotContent.SURVIVOR.get().create(level);
                    victim.equip();
                    victim.setNoAi(true);
                    victim.setNoGravity(true);
                    // Victims stand 4 blocks apart at x offsets -6, -2, 2 and 6 from the player
                    // and 4 blocks along z. AI and gravity are off, so they hold still.
                    victim.setPos(p.position().add(-6 + index++ * 4, 0, 4));
                    level.addFreshEntity(victim);
                    victims.add(victim);

                    SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(level);
                    mob.setNoAi(true);
                    mob.setNoGravity(true);
                    mob.setSilent(true);
                    // Each captor sits one block further along z than its victim.
                    mob.setPos(victim.position().add(0, 0, 1));
                    level.addFreshEntity(mob);
                    captors.add(mob);
                    // Sets the synced action to 2 before the capture; the pounce flight test
                    // treats action 2 as a launched pounce.
                    action(mob, 2);
                    check(mob.capture(victim), kind + " captured bot");
                }
            });
        }
        if (tick == 15) {
            // Calls the ambience update directly with a new post-tick event, so its state is
            // current before the checks below.
            SpecialAmbience.tick(new ClientTickEvent.Post());
            for (SpecialInfected serverMob : captors) {
                // Server entity ids are looked up in the client level to confirm that the capture
                // and its victim id were synced.
                SpecialInfected mob = (SpecialInfected) mc.level.getEntity(serverMob.getId());
                check(mob != null && mob.victimId() >= 0, "Capture reached client: " + serverMob.kind);
                SpecialAmbience.Music track = SpecialAmbience.captureMusic(mob.getUUID());
                check(track != null, "Teammate capture cue: " + mob.kind);
                // The capture cue must sit at the victim's centre, not at the captor.
                positioned(track, mc.level.getEntity(mob.victimId()));
                check(mc.getSoundManager().isActive(track), "Sound engine plays " + track.cue);
                tracks.add(track);
                if (mob.kind == SpecialKind.CHARGER) {
                    carry = track;
                    check(track.cue.equals("charger_carry_music"), "Carry cue selected");
                }
            }
            // Moves every victim 3 blocks along z and sets the Charger to action 3; the next stage
            // expects that switch to replace the carry cue with charger_music.
            server(p -> {
                for (SurvivorBot victim : victims) {
                    victim.setPos(victim.position().add(0, 0, 3));
                }
                action(captors.get(2), 3);
            });
        }
        if (tick == 30) {
            SpecialAmbience.tick(new ClientTickEvent.Post());
            for (SpecialInfected serverMob : captors) {
                // Each track must have followed its victim to the spot 3 blocks further along z.
                SpecialInfected mob = (SpecialInfected) mc.level.getEntity(serverMob.getId());
                SpecialAmbience.Music track = SpecialAmbience.captureMusic(mob.getUUID());
                check(track != null, "Moving capture cue retained");
                positioned(track, mc.level.getEntity(mob.victimId()));
                if (mob.kind == SpecialKind.CHARGER) {
                    // The identity check rules out the carry loop being kept alongside the new
                    // pounding loop.
                    check(carry.isStopped() && track != carry && track.cue.equals("charger_music"),
                            "Carry switches to pounding without duplicate loop");
                    tracks.add(track);
                }
            }
            SpecialInfected smoker = captors.get(1);
            SpecialAmbience.Music music = SpecialAmbience.captureMusic(smoker.getUUID());
            Entity victim = mc.level.getEntity(victims.get(1).getId());
            Vec3 original = victim.position();
            // Volume is sampled with the Smoker's victim moved client-side to 20 and then 5 blocks
            // from the camera. advance() after each move refreshes the volume, so the nearer
            // sample must be louder and the far one still above zero.
            victim.setPos(mc.gameRenderer.getMainCamera().getPosition().add(20, 0, 0));
            music.advance();
            float far = music.getVolume();
            victim.setPos(mc.gameRenderer.getMainCamera().getPosition().add(5, 0, 0));
            music.advance();
            check(far > 0 && music.getVolume() > far, "Capture volume fades with distance");
            // Restores the victim's position and advances once more, so the track is not left at a
            // test distance.
            victim.setPos(original);
            music.advance();
            server(p -> {
                for (SpecialInfected mob : captors) {
                    // Each captor releases its victim before both are removed; the next stage
                    // treats this as the rescue.
                    mob.release();
                    mob.discard();
                }
                for (SurvivorBot bot : victims) {
                    bot.discard();
                }
            });
        }
        if (tick == 45) {
            SpecialAmbience.tick(new ClientTickEvent.Post());
            // Every recorded track, including the replaced carry track, must stop, and no capture
            // source may remain keyed by a captor UUID.
            for (SpecialAmbience.Music track : tracks) {
                check(track.isStopped(), "Rescue stops " + track.cue);
            }
            for (SpecialInfected mob : captors) {
                check(SpecialAmbience.captureMusic(mob.getUUID()) == null, "Rescue removes capture source");
            }

            List<DeferredHolder<MobEffect, MobEffect>> effects = List.of(SpecialContent.PINNED,
                    SpecialContent.SMOKED, SpecialContent.CHARGED, SpecialContent.JOCKEYED, SpecialContent.BILE);
            List<String> cues = List.of("hunter_music", "smoker_music", "charger_music", "jockey_music",
                    "boomer_music");
            // Effects and cues pair by index, from PINNED with hunter_music to BILE with
            // boomer_music. Each effect on the local player alone must start the matching
            // restraint cue, centred on the player, with no captor loaded.
            for (int i = 0; i < effects.size(); i++) {
                DeferredHolder<MobEffect, MobEffect> effect = effects.get(i);
                mc.player.addEffect(new MobEffectInstance(effect, 1000));
                SpecialAmbience.tick(new ClientTickEvent.Post());
                SpecialAmbience.Music track = SpecialAmbience.restraintMusic();
                check(track != null && track.cue.equals(cues.get(i)), "Local status cue without loaded captor");
                positioned(track, mc.player);

                Vec3 original = mc.player.position();
                // Moves the player 3 blocks and ticks the track to show that it follows. Removing
                // the effect must then stop it on the next ambience update.
                mc.player.setPos(original.add(3, 0, 0));
                track.tick();
                positioned(track, mc.player);
                mc.player.setPos(original);
                mc.player.removeEffect(effect);
                SpecialAmbience.tick(new ClientTickEvent.Post());
                check(track.isStopped(), "Local rescue stops cue");
            }

            for (SpecialKind kind : new SpecialKind[]{SpecialKind.HUNTER, SpecialKind.BOOMER, SpecialKind.SMOKER,
                    SpecialKind.CHARGER, SpecialKind.JOCKEY, SpecialKind.SPITTER}) {
                // The mob is created on the client but never added to the level; only its position
                // feeds the voice. Each voice must be world-positioned with linear attenuation,
                // start at the mob's x, and follow a 16-block move after one tick.
                SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(mc.level);
                mob.setPos(mc.player.position().add(-8, 0, 3));
                SpecialVoice voice = new SpecialVoice(mob, "bacteria", 8, SoundSource.MUSIC);
                mc.getSoundManager().play(voice);
                check(!voice.isRelative() && voice.getAttenuation() == SoundInstance.Attenuation.LINEAR,
                        "Directional bacteria: " + kind);
                check(Math.abs(voice.getX() - mob.getX()) < 1.0E-6, "Bacteria starts at infected");
                mob.setPos(mc.player.position().add(8, 0, 3));
                voice.tick();
                check(Math.abs(voice.getX() - mob.getX()) < 1.0E-6, "Bacteria follows moving infected");
                check(mc.getSoundManager().isActive(voice), "Bacteria reaches sound engine");
                mc.getSoundManager().stop(voice);
            }

            SpecialInfected witch = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(mc.level);
            witch.setPos(mc.player.position().add(8, 0, 0));
            for (String cue : new String[]{"witch_music1", "witch_music2"}) {
                // Each witch cue plays from 8 blocks away and must be centred on the witch. It
                // must stop once the witch is 64 blocks away, and the witch goes back to 8 blocks
                // before the next cue.
                SpecialAmbience.Music track = new SpecialAmbience.Music(cue, witch);
                track.advance();
                positioned(track, witch);
                witch.setPos(mc.player.position().add(64, 0, 0));
                track.advance();
                check(track.isStopped(), "Witch loop stops outside local range");
                witch.setPos(mc.player.position().add(-8, 0, 0));
            }

            // Ends the session state set up at tick 1 and resets the player; tick() then idles
            // until 55.
            server(p -> {
                GameSessions.stop(p.serverLevel());
                SurvivorRuntime.reset(p);
            });
        }
        // True only at tick 55, which gives the last server task time to run first.
        return tick == 55;
    }

    private static void positioned(SoundInstance sound, Entity anchor) {
        check(anchor != null && !sound.isRelative(), "World source has an anchor");
        // The expected point is the anchor's mid-height: for a 1.8-tall anchor at y 64 that is y
        // 64.9, and the sound must lie within 0.05 blocks of it.
        Vec3 expected = anchor.position().add(0, anchor.getBbHeight() * 0.5, 0);
        check(new Vec3(sound.getX(), sound.getY(), sound.getZ()).distanceTo(expected) < 0.05,
                "Music follows survivor/source centre: " + sound.getLocation());
    }

    // Sets the private synced ACTION value of the infected through reflection.
    private static void action(SpecialInfected mob, int action) {
        try {
            // ACTION is a static accessor, so it is read with a null instance; any reflection
            // failure is rethrown unchecked.
            Field field = SpecialInfected.class.getDeclaredField("ACTION");
            field.setAccessible(true);
            mob.getEntityData().set((EntityDataAccessor<Integer>) field.get(null), action);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    // Runs the task on the integrated server thread; tick() waits while it is pending.
    private static void server(Consumer<ServerPlayer> task) {
        Minecraft mc = Minecraft.getInstance();
        // The UUID is taken on the client thread so the server task can resolve its own
        // ServerPlayer.
        var id = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try {
                task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception error) {
                // Exceptions on the server thread would not reach the caller; storing the text
                // lets the next tick() rethrow it.
                failure = error.toString();
            } finally {
                // Cleared in finally, so a failed task still lets tick() reach the failure check.
                pending = false;
            }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Returns fixed text, which is meaningful only after tick() has returned true without
     * throwing.
     */
    static String report() {
        return "PASS: Real Hunter/Smoker/Charger/Jockey bot captures emit world-positioned music following moving victims; "
                + "Charger carry/pound transition, distance fade and rescue cleanup pass. Own capture/bile cues "
                + "stay positional before captor spawn. All six bacteria cues follow moving infected and reach the "
                + "sound engine. Both Witch loops are positional and stop outside range. Mono assets checked separately "
                + "by WeaponAudioTest.\n";
    }

    private PositionalAudioVerification() {
    }
}
