/*
 * Scripted client-side test of the mod's music, warning and encounter-loop sound behaviour,
 * advanced by tick counters kept in static fields. `menu` runs only when the
 * `left2mine.musicMenuReport` property names a file: it checks the title-screen theme over 50
 * ticks, writes PASS or FAIL there and shuts the client down. `tick` moves one scripted step every
 * third call, running 55 warning-overlap steps and then up to 90 campaign steps. Steps needing
 * world changes go to the integrated server through `server`, which holds the script until the
 * task finishes. `check` throws on the first false condition and records each pass, and `report`
 * joins those passes into text.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.DirectorFeatures;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MissionCompletion;
import net.alnolia.left2mine.session.SessionMusic;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Every field is static, so the script's progress lasts across calls and two scripts started in
 * one client would share it; `failure` and `pending` are also written from the server thread.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MusicVerification {
    /**
     * Holds one "PASS:" line per successful check in the order run; it is never cleared, and
     * `report` reads it.
     */
    private static final List<String> checks = new ArrayList<>();
    private static int ticks;
    /**
     * Counts every call to `tick` so that only every third call advances `ticks`.
     */
    private static int interval;
    /**
     * Stays 0 until the title screen first appears; after that it counts ticks that have no
     * overlay.
     */
    private static int menuTicks;
    /**
     * Set by `startCampaign` on the server thread and read again by the saferoom and
     * survival-spawn server tasks.
     */
    private static BlockPos spawn;
    /**
     * The last cue accepted by `playing`; later steps compare against it to prove the earlier
     * track stopped.
     */
    private static SoundInstance previous;
    private static SoundInstance intro;
    private static SoundInstance firstWarning;
    private static SoundInstance secondWarning;
    private static SoundInstance menuTrack;
    private static SoundInstance vanillaTrack;
    private static SpecialInfected encounterTank;
    private static SpecialInfected encounterWitch;
    private static SpecialAmbience.Music witchTrack;
    private static SpecialAmbience.Music tankTrack;
    private static SpecialAmbience.Music restraintTrack;
    private static SoundInstance stoppedWarning;
    /**
     * Exception text from a failed server task, rethrown on the client by the next `tick` call.
     */
    private static volatile String failure;
    /**
     * True from the moment a server task is queued until it finishes, even if it fails.
     */
    private static volatile boolean pending;
    private static int waiting;

    @SubscribeEvent
    public static void menu(ClientTickEvent.Post event) throws IOException {
        String report = System.getProperty("left2mine.musicMenuReport");
        if (report == null) return;
        Minecraft mc = Minecraft.getInstance();
        // `&&` binds tighter than `||`, so the test starts only on the title screen, and later
        // screen changes don't stop it; an overlay pauses counting at any point.
        if (menuTicks == 0 && !(mc.screen instanceof TitleScreen) || mc.getOverlay() != null)
            return;
        try {
            if (++menuTicks == 10) {
                menuTrack = GameMusic.current();
                check(menuTrack != null
                                && menuTrack.getLocation().equals(CombatContent.id("menu_music"))
                                && menuTrack.isLooping()
                                && menuTrack.getSource() == SoundSource.MUSIC,
                        "Original looping menu theme");
                check(mc.getSoundManager().isActive(menuTrack),
                        "Menu music reaches sound engine");
                // Vanilla menu music is started here on purpose, so the tick-20 check can show
                // that something suppressed it within 10 ticks.
                vanillaTrack = SimpleSoundInstance.forMusic(SoundEvents.MUSIC_MENU.value());
                mc.getSoundManager().play(vanillaTrack);
            }
            if (menuTicks == 20) {
                check(
                        GameMusic.current() == menuTrack
                                && mc.getSoundManager().isActive(menuTrack),
                        "Menu theme does not restart every tick");
                check(!mc.getSoundManager().isActive(vanillaTrack),
                        "Vanilla background music suppressed");
                // Leaving the title screen for a blank screen and stopping the theme gives 30
                // ticks, until tick 50, for any unwanted requeue to become active.
                mc.setScreen(new Screen(Component.empty()) {});
                GameMusic.stop();
            }
            if (menuTicks == 50) {
                check(!mc.getSoundManager().isActive(menuTrack),
                        "Stopped menu loop does not requeue");
                Files.writeString(Path.of(report),
                        "PASS: Original menu theme plays and loops without duplicate restarts; "
                                + "vanilla music is suppressed; stopped menu loop does not requeue.\n");
                mc.stop();
            }
        } catch (Exception error) {
            Files.writeString(Path.of(report), "FAIL: " + error);
            mc.stop();
        }
    }

    static boolean tick(int ignored) {
        // Surfaces a server-side exception on the client thread, ending the script with that
        // message.
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (pending) {
            // No step moves while a server task is outstanding; the 400th consecutive waiting call
            // makes this check throw.
            check(++waiting < 400, "Server music fixture timed out");
            return false;
        }
        waiting = 0;
        // Calls 3, 6 and 9 advance `ticks` to 1, 2 and 3; the other calls only count.
        if (++interval % 3 != 0) return false;
        int tick = ++ticks;
        if (tick <= 55) {
            warningOverlap(tick);
            return false;
        }
        // Renumbers the campaign phase so that overall step 56 becomes step 1 below.
        tick -= 55;
        // The campaign starts again from scratch, because `startCampaign` stops any session the
        // warning phase left running.
        if (tick == 1) server(MusicVerification::startCampaign);
        if (tick == 10) playing("game_start", .75F);
        // Builds a saferoom one block north of spawn. `marker` is room.south(3).below(), which is
        // two blocks south of spawn and one lower, and the door stands on it. Flag 3 also notifies
        // neighbours, while flag 2 on the door only sends the change to clients.
        if (tick == 11) server(p -> {
            ServerLevel level = p.serverLevel();
            BlockPos room = spawn.north();
            BlockPos marker = room.south(3).below();
            BlockPos door = marker.above();
            level.setBlock(room, MapBlocks.BY_NAME.get("saferoomnode").get().defaultBlockState(), 3);
            ((MapBlockEntity) level.getBlockEntity(room)).edit(t -> {
                // The node's entrance and exit both point at door markers; the door marker points
                // back to the node through nodeX/Y/Z.
                MapSavedData.putPosition(t, "entrance", marker);
                MapSavedData.putPosition(t, "exit", marker.east());
            });
            level.setBlock(marker, MapBlocks.BY_NAME.get("saferoomdoornode").get().defaultBlockState(), 3);
            ((MapBlockEntity) level.getBlockEntity(marker)).edit(t -> {
                t.putBoolean("entrance", true);
                t.putInt("nodeX", room.getX());
                t.putInt("nodeY", room.getY());
                t.putInt("nodeZ", room.getZ());
            });
            level.setBlock(door, MapBlocks.BY_NAME.get("saferoomdoor").get().defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH), 2);
            check(GameSessions.entranceClosed(level, door), "Actual saferoom transition accepted");
        });
        if (tick == 20) {
            playing("saferoom", .75F);
            // The Witch exists only in the client level, so the ambience checks don't depend on
            // server spawning.
            encounterWitch = SpecialContent.TYPES.get(SpecialKind.WITCH)
                    .get().create(mc.level);
            encounterWitch.setId(2000011);
            encounterWitch.setPos(mc.player.position().add(0, 0, 4));
            mc.level.addEntity(encounterWitch);
            // Runs one ambience pass right away so the Witch loop exists before it is queried.
            SpecialAmbience.tick(new ClientTickEvent.Post());
            witchTrack = SpecialAmbience.witchMusic(encounterWitch.getUUID());
            check(witchTrack != null, "Witch loop started");
            SpecialVoice voice = new SpecialVoice(encounterWitch, "cry", 1.75F,
                    SoundSource.HOSTILE);
            mc.getSoundManager().play(voice);
            // The spawn position is kept so the Witch can be put back after the movement and range
            // checks.
            Vec3 original = encounterWitch.position();
            // Moves the Witch 2 blocks east; after `voice.tick()` the voice's x must equal the
            // Witch's new x.
            encounterWitch.setPos(original.add(2, 0, 0));
            voice.tick();
            check(voice.getX() == encounterWitch.getX(),
                    "Vocal follows moving infected");
            // Anger is set by a save-data round trip: it writes the current state, replaces
            // AngerLevel with 601 and reads it back.
            CompoundTag angerTag = new CompoundTag();
            encounterWitch.addAdditionalSaveData(angerTag);
            angerTag.putInt("AngerLevel", 601);
            encounterWitch.readAdditionalSaveData(angerTag);
            voice.tick();
            check(voice.isStopped(),
                    "Agitation interrupts existing Witch cry");
            // Resets anger, then moves the Witch 64 blocks away so that one `advance` must stop
            // its loop.
            angerTag.putInt("AngerLevel", 0);
            encounterWitch.readAdditionalSaveData(angerTag);
            encounterWitch.setPos(mc.player.position().add(0, 0, 64));
            witchTrack.advance();
            check(witchTrack.isStopped(),
                    "Positional Witch music stops outside audible range");
            // The Witch goes back to its spawn spot and stays loaded, so the wipe checks can show
            // that a loaded Witch cannot restart its loop.
            encounterWitch.setPos(original);
        }
        if (tick == 21) server(p -> SurvivorNetwork.cue(p, SurvivorNetwork.Cue.DEATH));
        if (tick == 30) {
            playing("death_music", 1);
            // The Tank is put in its attacking state through the same save-data round trip, and
            // the 1000-tick bile effect is applied so the status loop starts.
            encounterTank = SpecialContent.TYPES.get(SpecialKind.TANK)
                    .get().create(mc.level);
            encounterTank.setId(2000012);
            encounterTank.setPos(mc.player.position().add(0, 0, 5));
            CompoundTag tag = new CompoundTag();
            encounterTank.addAdditionalSaveData(tag);
            tag.putBoolean("Attacking", true);
            encounterTank.readAdditionalSaveData(tag);
            mc.level.addEntity(encounterTank);
            mc.player.addEffect(new MobEffectInstance(SpecialContent.BILE, 1000));
            // A single immediate ambience pass must create both the Tank loop and the status loop.
            SpecialAmbience.tick(new ClientTickEvent.Post());
            tankTrack = SpecialAmbience.tankMusic();
            restraintTrack = SpecialAmbience.restraintMusic();
            check(tankTrack != null && restraintTrack != null,
                    "Tank and status loops started");
        }
        if (tick == 31) server(p -> SurvivorNetwork.cue(p, SurvivorNetwork.Cue.WIPE));
        if (tick == 40) {
            playing("game_lose1", 1);
            // The Witch loop was stopped by the range check at step 20, so this condition also
            // needs the wipe to keep it stopped.
            check(tankTrack.isStopped() && restraintTrack.isStopped()
                            && witchTrack.isStopped(),
                    "Defeat stops encounter loops");
            check(!mc.getSoundManager().isActive(tankTrack)
                            && !mc.getSoundManager().isActive(restraintTrack),
                    "Encounter loops removed from sound engine");
            // The Tank, the Witch and the bile effect are all still present, so null accessors
            // show that the wipe blocks these loops from restarting.
            check(SpecialAmbience.tankMusic() == null
                            && SpecialAmbience.witchMusic(encounterWitch.getUUID()) == null
                            && SpecialAmbience.restraintMusic() == null,
                    "Loaded encounters cannot restart during wipe");
        }
        // Restarts with a 1000-tick recovery countdown, which keeps defeat suppression active
        // through the step-50 checks. The anchor is the player's current position, and the state
        // is synced before the RESTART cue.
        if (tick == 41) server(p -> {
            GameSessions.restart(p.serverLevel());
            CompoundTag tag = SurvivorState.data(p);
            tag.putInt("recoveryTicks", 1000);
            tag.putDouble("anchorX", p.getX());
            tag.putDouble("anchorY", p.getY());
            tag.putDouble("anchorZ", p.getZ());
            SurvivorNetwork.sync(p);
            SurvivorNetwork.cue(p, SurvivorNetwork.Cue.RESTART);
        });
        if (tick == 50) {
            playing("game_lose2", 1);
            // A HORDE cue delivered straight to the client after the loss must leave `current()`
            // on the game_lose2 track.
            GameMusic.cue(new SessionMusic.Received(new SessionMusic.Cue(
                    mc.level.dimension().location(), SessionMusic.Kind.HORDE)));
            check(GameMusic.current() == previous
                            && SpecialAmbience.tankMusic() == null
                            && SpecialAmbience.restraintMusic() == null,
                    "Game-over stays exclusive despite loaded encounters and late horde cue");
        }
        // Cuts the countdown to 2 so recovery ends well before step 60, which is 27 calls later.
        if (tick == 51) server(p -> SurvivorState.data(p).putInt("recoveryTicks", 2));
        if (tick == 60) {
            check(GameMusic.current() == null
                            && !mc.getSoundManager().isActive(previous),
                    "Restart stops prior music");
            check(!GameMusic.defeatActive() && SpecialAmbience.tankMusic() != null,
                    "Recovery countdown permits encounter music again");
            check(mc.getSoundManager().isActive(SpecialAmbience.tankMusic()),
                    "Tank music reaches sound engine after recovery");
            check(!(mc.screen instanceof SurvivorGameOverScreen),
                    "Recovery closes game-over screen");
            // With `left2mine.musicRestartOnly` set, the script ends here, and `report` appends
            // the shorter summary.
            if (Boolean.getBoolean("left2mine.musicRestartOnly")) return true;
            // Removes the encounter entities, the effect and the ambience state so they don't
            // affect the server-side checks and the victory music.
            encounterTank.discard();
            encounterWitch.discard();
            mc.player.removeEffect(SpecialContent.BILE);
            SpecialAmbience.clear();
            server(p -> {
                smokerClaws(p);
                NodeVisibilityVerification.run(p);
                CaptiveRulesVerification.run(p);
            });
        }
        if (tick == 61) server(p -> MissionCompletion.win(p.serverLevel()));
        if (tick == 70) {
            playing("game_win", 1);
            check(mc.screen instanceof MissionCreditsScreen,
                    "Victory music accompanies credits");
        }
        // Cancels the win, puts a survival spawn block at the saved spawn and records it, then
        // starts a session with `true` as the third argument, where `startCampaign` passes
        // `false`.
        if (tick == 71) server(p -> {
            MissionCompletion.cancel(p.serverLevel());
            p.serverLevel().setBlock(spawn,
                    MapBlocks.BY_NAME.get("survivalspawn").get().defaultBlockState(), 3);
            MapSavedData.get(p.serverLevel())
                    .edit(t -> MapSavedData.putPosition(t, "survivalspawn", spawn));
            GameSessions.start(p.serverLevel(), 2, true);
        });
        if (tick == 80) {
            check(GameMusic.current() == null
                            && !mc.getSoundManager().isActive(previous),
                    "Survival preparation stays silent and stops credits");
            // A START cue tagged with the Nether dimension must be ignored, leaving no current
            // track.
            GameMusic.cue(new SessionMusic.Received(new SessionMusic.Cue(
                    Level.NETHER.location(), SessionMusic.Kind.START)));
            check(GameMusic.current() == null, "Dimension filtering");
        }
        if (tick == 81) server(p -> GameSessions.stop(p.serverLevel()));
        // The script ends at campaign step 90, which is overall step 145 and at least 435 calls to
        // `tick`.
        return tick == 90;
    }

    /**
     * Runs on the server thread. It takes the player's block position as spawn, stops any running
     * game, places and records a player spawn, starts a session and enables the horde feature.
     */
    private static void startCampaign(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        spawn = p.blockPosition();
        if (data.inGame()) GameSessions.stop(level);
        level.setBlock(spawn,
                MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
        data.edit(t -> MapSavedData.putPosition(t, "spawn", spawn));
        GameSessions.start(level, 2, false);
        DirectorFeatures.set(level, "horde", true);
    }

    /**
     * Each step comes about three calls after the previous one, so the gaps, such as 5 to 7 or 7
     * to 15, give server tasks and sound playback time before the next check.
     */
    private static void warningOverlap(int tick) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (tick == 1) server(MusicVerification::startCampaign);
        if (tick == 5) {
            intro = GameMusic.current();
            check(intro != null
                            && intro.getLocation().equals(CombatContent.GAME_START.get().getLocation())
                            && sounds.isActive(intro),
                    "Campaign intro starts before horde warning");
            // The director warning is issued only after the intro is confirmed playing, so step 7
            // can check that both overlap.
            server(p -> CommonDirector.warn(p.serverLevel()));
        }
        if (tick == 7) {
            firstWarning = GameMusic.warning();
            check(firstWarning != null
                            && firstWarning.getLocation().equals(
                            CombatContent.HORDE_WARNING.get().getLocation())
                            && firstWarning.getSource() == SoundSource.MUSIC
                            && firstWarning.getVolume() == 2
                            && firstWarning.getAttenuation() == SoundInstance.Attenuation.NONE,
                    "Director warning retains its original sound, volume and Music category");
        }
        if (tick == 15) {
            check(GameMusic.current() == intro && sounds.isActive(intro)
                            && sounds.isActive(firstWarning),
                    "Horde alert and the original intro remain audible together");
            // After the HORDE session cue, step 17 must find a different warning instance, and
            // step 25 must find the first one inactive and the intro unchanged.
            server(p -> SessionMusic.send(p.serverLevel(), SessionMusic.Kind.HORDE));
        }
        if (tick == 17) {
            secondWarning = GameMusic.warning();
            check(secondWarning != null && secondWarning != firstWarning,
                    "Repeated warning replaces only the warning instance");
        }
        if (tick == 25) {
            check(!sounds.isActive(firstWarning) && sounds.isActive(secondWarning)
                            && GameMusic.current() == intro && sounds.isActive(intro),
                    "Repeated alerts do not stack or restart the campaign intro");
            // Panic is started at the player's position; step 35 checks that it removed only the
            // warning.
            server(p -> CommonDirector.panic(p.serverLevel(), 0, 0, p.blockPosition()));
        }
        if (tick == 35) {
            check(GameMusic.warning() == null && !sounds.isActive(secondWarning)
                            && GameMusic.current() == intro && sounds.isActive(intro),
                    "Panic cancels just the alert and leaves the intro audible");
            // Ending the panic and warning again in one task shows that a warning is accepted once
            // panic is over.
            server(p -> {
                CommonDirector.panicStop(p.serverLevel());
                CommonDirector.warn(p.serverLevel());
            });
        }
        if (tick == 37) stoppedWarning = GameMusic.warning();
        if (tick == 45) {
            check(stoppedWarning != null && sounds.isActive(stoppedWarning)
                            && sounds.isActive(intro),
                    "Alert can play alongside intro again after panic");
            server(p -> GameSessions.stop(p.serverLevel()));
        }
        // Stopping the session must clear both the intro and the separate warning.
        if (tick == 55) check(GameMusic.current() == null && GameMusic.warning() == null
                        && !sounds.isActive(intro) && !sounds.isActive(stoppedWarning),
                "Session stop removes both intro and independent alert");
    }

    /**
     * Checks that the current cue matches `id` with this exact float volume, is non-looping on the
     * Music channel with no attenuation and is active, and that the previous cue is inactive. It
     * then makes the current cue the new `previous`.
     */
    private static void playing(String id, float volume) {
        Minecraft mc = Minecraft.getInstance();
        SoundInstance current = GameMusic.current();
        // If this check fails it throws, so the null `current` is never dereferenced below.
        check(current != null && current.getLocation().equals(CombatContent.id(id)),
                "Expected cue " + id);
        check(current.getSource() == SoundSource.MUSIC
                        && current.getVolume() == volume
                        && current.getAttenuation() == SoundInstance.Attenuation.NONE
                        && !current.isLooping(),
                "Original cue volume/category/positioning");
        check(mc.getSoundManager().isActive(current), "Sound engine playing " + id);
        if (previous != null) check(!mc.getSoundManager().isActive(previous),
                "Previous cue stopped");
        previous = current;
    }

    /**
     * Runs on the server thread. The Smoker's tickCount is set directly to 7, 15 and 23 so that
     * each `tick()` lands on the chosen step without waiting.
     */
    private static void smokerClaws(ServerPlayer p) {
        SpecialInfected smoker = SpecialContent.TYPES
                .get(SpecialKind.SMOKER).get().create(p.level());
        smoker.setPos(p.position().add(0, 0, 1.5));
        check(smoker.capture(p), "Smoker captures test survivor");
        // Health plus absorption is recorded before the claw ticks so the later check can show
        // they dealt no damage.
        float health = p.getHealth() + p.getAbsorptionAmount();
        smoker.tickCount = 7;
        smoker.tick();
        check(smoker.swinging
                        && smoker.swingingArm == InteractionHand.OFF_HAND,
                "First close claw swing");
        // Clearing the swing state between steps lets each check see only the swing from the
        // latest tick.
        smoker.swinging = false;
        smoker.swingTime = 0;
        smoker.tickCount = 15;
        smoker.tick();
        check(smoker.swinging
                        && smoker.swingingArm == InteractionHand.MAIN_HAND,
                "Alternating close claw swing");
        check(p.getHealth() + p.getAbsorptionAmount() == health,
                "Cosmetic claw ticks add no damage");
        smoker.swinging = false;
        smoker.swingTime = 0;
        // At 3 blocks the captured survivor counts as distant, so this tick must produce no swing.
        smoker.setPos(p.position().add(0, 0, 3));
        smoker.tickCount = 23;
        smoker.tick();
        check(!smoker.swinging, "No claw swing while pulling distant survivor");
        // Releasing before discarding frees the survivor for the visibility and captive-rule
        // checks that follow.
        smoker.release();
        smoker.discard();
    }

    /**
     * Queues `task` on the integrated server and returns at once; `pending` keeps `tick` from
     * moving until it finishes.
     */
    private static void server(Checked task) {
        Minecraft mc = Minecraft.getInstance();
        // The UUID is read on the client thread, and the task then looks up the matching
        // server-side player by it.
        UUID id = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try {
                task.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                // Only the text is kept; the next `tick` call rethrows it as
                // IllegalStateException.
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Either throws, which stops the whole script at the first failed condition, or records a pass
     * line for `report`.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add("PASS: " + message);
    }

    /**
     * Joins the recorded passes and appends one of two summaries, chosen by the same
     * `left2mine.musicRestartOnly` property that ends `tick` early.
     */
    static String report() {
        String detail = String.join("\n", checks) + "\n";
        if (Boolean.getBoolean("left2mine.musicRestartOnly"))
            return detail + "PASS: Campaign/saferoom/death/wipe/game-over cues; recovery"
                    + " countdown clears defeat suppression and game-over screen; Tank"
                    + " music active in sound engine after recovery.\n";
        return detail + "PASS: Real campaign start and saferoom triggers, death/wipe/game-over cues,"
                + " restart cleanup, victory credits, silent survival preparation, stop and dimension"
                + " filtering. Sound engine activity, original volumes, Music category and"
                + " previous-track cleanup verified.\n";
    }

    /**
     * A server-side step receives the server player; its runtime exceptions are caught by `server`
     * and stored in `failure`.
     */
    @FunctionalInterface
    private interface Checked {
        void run(ServerPlayer p);
    }
}
