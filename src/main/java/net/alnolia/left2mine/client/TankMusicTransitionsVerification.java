/*
 * A scripted client-side check of the Tank and Witch music. It is driven one step per call of
 * tick() and advances only while no server task is pending. On the integrated server it spawns,
 * alerts and kills Tanks and Witches, then checks on the client that the SpecialAmbience tracks
 * start, keep playing, fade and stay stopped. It then enters a saferoom and a Survival wipe, and
 * checks the GameMusic cues and that no Tank music comes back. Server work goes through server(),
 * which sets pending and stores any thrown error in failure for the client thread to rethrow;
 * check() records each passed message for report().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SurvivalMode;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class TankMusicTransitionsVerification {
    /**
     * Volatile because server() writes these on the server thread while tick() reads them on the
     * client thread.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Script step counter. It advances only when no server task is pending and the player has
     * lived 80 ticks, so the step numbers below count completed steps, not client ticks.
     */
    private static int ticks;
    /**
     * Client ticks spent waiting on one pending server task; past 400 the run fails as a timeout.
     */
    private static int waiting;
    private static BlockPos spawn;
    private static UUID tankId;
    private static UUID secondTankId;
    private static UUID witchId;
    private static UUID fleeingWitchId;
    /**
     * Tracks are kept as instances so later steps can compare identity and watch one instance
     * fade, rather than asking SpecialAmbience again.
     */
    private static SpecialAmbience.Music saferoomTrack;
    private static SpecialAmbience.Music survivalTrack;
    private static SpecialAmbience.Music witchTrack;
    /**
     * Messages of passed checks in order; appended only after a check succeeds, so a failure
     * report lists exactly what passed before it.
     */
    private static final List<String> checks = new ArrayList<>();

    /**
     * Runs one script step and returns true once step 265 is reached; any failed check, on either
     * thread, surfaces here as an IllegalStateException.
     */
    static boolean tick() {
        // Errors caught inside server() tasks are only stored, so they are rethrown here on the
        // client thread.
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            if (++waiting > 400) throw new IllegalStateException("Tank-music transition server timeout");
            return false;
        }
        // The wait count is per server task, so it restarts once the previous task has finished.
        waiting = 0;

        Minecraft mc = Minecraft.getInstance();
        // Returns before the step counter advances, so step 1 runs only after the player has
        // existed for 80 ticks.
        if (mc.player.tickCount < 80) return false;

        int tick = ++ticks;
        // Stops any running game so start() begins a fresh session, places a playerspawn block at
        // the player and records it as "spawn", then spawns an already-angry Tank.
        if (tick == 1) server(p -> {
            var level = p.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            spawn = p.blockPosition();
            if (data.inGame()) GameSessions.stop(level);
            level.setBlock(spawn, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            data.edit(t -> MapSavedData.putPosition(t, "spawn", spawn));
            GameSessions.start(level, 2, false);
            tankId = spawnTank(p);
        });

        if (tick == 20) {
            SpecialInfected tank = clientTank();
            check(tank != null && tank.alerted(), "Alerted campaign Tank synchronized to the client");
            saferoomTrack = SpecialAmbience.tankMusic();
            check(active(saferoomTrack), "Campaign Tank music reaches the sound engine");
            server(p -> {
                secondTankId = spawnTank(p);
                // A Tank spawned without the Attacking flag, kept alive so the later fade check
                // shows that a non-angry Tank does not hold the music.
                spawnDormantTank(p);
            });
        }
        if (tick == 30) server(p -> killTank(p, tankId));
        // Ten steps after the first kill, the same track instance must still be playing unfaded,
        // because the second angry Tank is alive.
        if (tick == 40) {
            check(SpecialAmbience.tankMusic() == saferoomTrack && !saferoomTrack.fading,
                    "First Tank death keeps the same music while another angry Tank lives");
            server(p -> killTank(p, secondTankId));
        }
        if (tick == 45) check(saferoomTrack.fading && !saferoomTrack.isStopped(),
                "Last angry Tank death starts fading despite loaded corpses and a dormant Tank");
        // Fifty-five steps after the fade began, the track must have finished even though the
        // corpses may still be loaded.
        if (tick == 100) {
            check(saferoomTrack.isStopped() && SpecialAmbience.tankMusic() == null,
                    "Last Tank fade finishes without waiting for corpse removal");
            server(p -> witchId = spawnWitch(p, 0));
        }

        // Per the cue checks, a Witch in state 0 plays witch_music1 and one in state 2 plays
        // witch_music2.
        if (tick == 110) {
            SpecialInfected witch = clientWitch();
            check(witch != null && witch.action() == 0, "Calm Witch synchronized before death");
            witchTrack = SpecialAmbience.witchMusic(witchId);
            check(active(witchTrack) && witchTrack.cue.equals("witch_music1"),
                    "Calm Witch music reaches the sound engine");
            server(p -> killWitch(p, witchId, 0));
        }
        if (tick == 115) {
            check(witchTrack.fading && !witchTrack.isStopped(), "Calm Witch death starts a fade");
            // Completes the fade by calling the ambience tick directly instead of waiting on real
            // client ticks.
            finishWitchFade();
            server(p -> witchId = spawnWitch(p, 2));
        }
        if (tick == 125) {
            SpecialInfected witch = clientWitch();
            check(witch != null && witch.action() == 2, "Attacking Witch synchronized before death");
            witchTrack = SpecialAmbience.witchMusic(witchId);
            check(active(witchTrack) && witchTrack.cue.equals("witch_music2"),
                    "Attacking Witch music reaches the sound engine");
            server(p -> killWitch(p, witchId, 2));
        }
        if (tick == 130) {
            check(witchTrack.fading && !witchTrack.isStopped(), "Attacking Witch death starts a fade");
            finishWitchFade();
            // Spawns a calm Witch whose id goes into witchId, plus a fleeing Witch (state 3) that
            // is killed next, to test whether one Witch's death affects the other's music.
            server(p -> {
                witchId = spawnWitch(p, 0);
                fleeingWitchId = spawnWitch(p, 3);
            });
        }
        if (tick == 140) {
            SpecialInfected calm = clientWitch();
            check(calm != null && calm.action() == 0, "Second calm Witch remains alive");
            witchTrack = SpecialAmbience.witchMusic(witchId);
            check(active(witchTrack), "Surviving Witch music plays before the fleeing Witch dies");
            server(p -> killWitch(p, fleeingWitchId, 3));
        }
        if (tick == 145) {
            check(witchTrack.fading && !witchTrack.isStopped(),
                    "Fleeing Witch death fades another Witch's music");
            // Forty-five ambience ticks finish the fade; the one extra tick shows the music is not
            // recreated afterwards while the calm Witch still lives.
            for (int i = 0; i < 45; i++) SpecialAmbience.tick(new ClientTickEvent.Post());
            SpecialAmbience.tick(new ClientTickEvent.Post());
            check(witchTrack.isStopped() && SpecialAmbience.witchMusic(witchId) == null,
                    "All Witch music stays off after the fade while the surviving Witch's state is unchanged");
            server(p -> {
                Entity witch = p.serverLevel().getEntity(witchId);
                // The calm Witch is removed before the next Tank spawns; the null check covers it
                // already being gone.
                if (witch != null) witch.discard();
                tankId = spawnTank(p);
            });
        }
        if (tick == 165) check(active(SpecialAmbience.tankMusic()),
                "A later angry Tank starts a new encounter loop");

        // Builds a saferoom next to spawn. Example: spawn (0,64,0) gives room node (0,64,-1), door
        // marker room.south(3).below() = (0,63,2) and door (0,64,2), with the node pointing its
        // entrance and exit at the marker and the marker pointing back at the node.
        if (tick == 165) server(p -> {
            var level = p.serverLevel();
            BlockPos room = spawn.north();
            BlockPos marker = room.south(3).below();
            BlockPos door = marker.above();
            level.setBlock(room, MapBlocks.BY_NAME.get("saferoomnode").get().defaultBlockState(), 3);
            ((MapBlockEntity) level.getBlockEntity(room)).edit(t -> {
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
            // Flag 2 sends the door change to clients without the neighbour updates that flag 3
            // adds.
            level.setBlock(door, MapBlocks.BY_NAME.get("saferoomdoor").get().defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH), 2);
            // Runs on the server thread, so a failed check here reaches the client through
            // failure.
            check(GameSessions.entranceClosed(level, door), "Actual saferoom transition accepted");
        });
        if (tick == 180) {
            check(cue("saferoom"), "Saferoom music cue reaches the client");
            // The tankMusic() null check shows that the Tank spawned at step 145 has no music
            // after the saferoom transition.
            check(saferoomTrack.isStopped() && !mc.getSoundManager().isActive(saferoomTrack)
                    && SpecialAmbience.tankMusic() == null,
                    "Actual saferoom transition stops Tank music and prevents recreation");
            // Switches to Survival: ends the campaign session, marks the same spot as
            // survivalspawn, starts a session with the third argument true, begins Survival and
            // spawns another angry Tank.
            server(p -> {
                var level = p.serverLevel();
                GameSessions.stop(level);
                level.setBlock(spawn, MapBlocks.BY_NAME.get("survivalspawn").get().defaultBlockState(), 3);
                MapSavedData.get(level).edit(t -> MapSavedData.putPosition(t, "survivalspawn", spawn));
                GameSessions.start(level, 2, true);
                SurvivalMode.begin(level);
                tankId = spawnTank(p);
            });
        }
        if (tick == 200) {
            SpecialInfected tank = clientTank();
            check(tank != null && tank.alerted(), "Alerted Survival Tank synchronized to the client");
            survivalTrack = SpecialAmbience.tankMusic();
            check(active(survivalTrack), "Survival Tank music reaches the sound engine");
            server(p -> {
                // With one life left, a death event for the player sent straight to
                // SurvivorRuntime must, per the check below, clear survivalStarted and record
                // survivorWipeAt.
                SurvivorState.data(p).putInt("lives", 1);
                SurvivorRuntime.death(new LivingDeathEvent(p, p.serverLevel().damageSources().generic()));
                CompoundTag state = MapSavedData.get(p.serverLevel()).configuration();
                check(!state.getBoolean("survivalStarted") && state.contains("survivorWipeAt"),
                        "Actual Survival team defeat entered its wipe transition");
            });
        }
        if (tick == 215) {
            check(cue("game_lose1"), "Survival wipe music cue reaches the client");
            check(survivalTrack.isStopped() && !mc.getSoundManager().isActive(survivalTrack)
                    && SpecialAmbience.tankMusic() == null,
                    "Actual Survival defeat stops Tank music immediately");
        }
        // Forty steps after the wipe cue, the cue must have moved on to game_lose2 with Tank music
        // still absent.
        if (tick == 255) {
            check(cue("game_lose2"), "Survival game-over music cue reaches the client");
            check(SpecialAmbience.tankMusic() == null, "Survival game-over cannot recreate Tank music");
            server(p -> GameSessions.stop(p.serverLevel()));
        }
        // Stops at step 265, leaving room for the session stop queued at step 255 to finish.
        return tick == 265;
    }

    /**
     * Spawns a Tank five blocks toward +Z with AI off. Its save data is written, given
     * Attacking=true and read back before it is added, so it enters the world already alerted.
     */
    private static UUID spawnTank(ServerPlayer p) {
        var tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(p.serverLevel());
        tank.setNoAi(true);
        tank.setPos(p.position().add(0, 0, 5));
        var tag = new CompoundTag();
        tank.addAdditionalSaveData(tag);
        tag.putBoolean("Attacking", true);
        tank.readAdditionalSaveData(tag);
        p.serverLevel().addFreshEntity(tank);
        return tank.getUUID();
    }

    /**
     * Same as spawnTank but nine blocks out and without the Attacking flag, so it stays dormant.
     */
    private static void spawnDormantTank(ServerPlayer p) {
        var tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(p.serverLevel());
        tank.setNoAi(true);
        tank.setPos(p.position().add(0, 0, 9));
        p.serverLevel().addFreshEntity(tank);
    }

    /**
     * Kills with 1,000,000 generic-kill damage and checks the Tank is alive before and dead after;
     * a cast failure or failed check is caught by server().
     */
    private static void killTank(ServerPlayer p, UUID id) {
        check(p.serverLevel().getEntity(id) instanceof SpecialInfected tank && tank.isAlive(),
                "Target Tank is alive before death");
        SpecialInfected tank = (SpecialInfected) p.serverLevel().getEntity(id);
        tank.hurt(p.damageSources().genericKill(), 1_000_000.0F);
        check(!tank.isAlive(), "Tank death occurred on the server");
    }

    /**
     * State 0 keeps the Witch's default state; any other value is written as AttackState through a
     * save-data round trip before spawning.
     */
    private static UUID spawnWitch(ServerPlayer p, int action) {
        var witch = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(p.serverLevel());
        witch.setNoAi(true);
        witch.setPos(p.position().add(0, 0, 5));
        if (action != 0) {
            var tag = new CompoundTag();
            witch.addAdditionalSaveData(tag);
            tag.putInt("AttackState", action);
            witch.readAdditionalSaveData(tag);
        }
        p.serverLevel().addFreshEntity(witch);
        return witch.getUUID();
    }

    /**
     * Finds the client copy of witchId among the rendered entities; null until the spawn has
     * reached the client.
     */
    private static SpecialInfected clientWitch() {
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (entity instanceof SpecialInfected mob && mob.getUUID().equals(witchId)) return mob;
        }
        return null;
    }

    private static void killWitch(ServerPlayer p, UUID id, int expectedAction) {
        check(p.serverLevel().getEntity(id) instanceof SpecialInfected witch && witch.isAlive()
                && witch.action() == expectedAction, "Target Witch is alive in the requested state before death");
        SpecialInfected witch = (SpecialInfected) p.serverLevel().getEntity(id);
        witch.hurt(p.damageSources().genericKill(), 1_000_000.0F);
        check(!witch.isAlive(), "Witch death occurred on the server");
    }

    /**
     * Forty-five direct ambience ticks are enough for a Witch fade here; it then checks the cue
     * for witchId was not recreated from the dead Witch.
     */
    private static void finishWitchFade() {
        for (int i = 0; i < 45; i++) SpecialAmbience.tick(new ClientTickEvent.Post());
        check(witchTrack.isStopped() && SpecialAmbience.witchMusic(witchId) == null,
                "Witch music finishes fading and cannot restart from its corpse");
    }

    /**
     * Like clientWitch but returns null at once when no Tank has been recorded yet.
     */
    private static SpecialInfected clientTank() {
        if (tankId == null) return null;
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering())
            if (entity instanceof SpecialInfected mob && mob.getUUID().equals(tankId)) return mob;
        return null;
    }

    private static boolean active(SoundInstance sound) {
        return sound != null && Minecraft.getInstance().getSoundManager().isActive(sound);
    }

    /**
     * True only if the current GameMusic sound is playing and its location equals the mod's id for
     * the given cue name.
     */
    private static boolean cue(String id) {
        SoundInstance sound = GameMusic.current();
        return active(sound) && sound.getLocation().equals(CombatContent.id(id));
    }

    /**
     * Queues work on the integrated server and sets pending so tick() pauses until it finishes.
     * The player is looked up by UUID on the server side; any exception becomes failure along with
     * the checks passed so far.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e + "\nCompleted checks:\n" + String.join("\n", checks);
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Throws on failure; otherwise records the message for report().
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    static String report() {
        return "PASS: Focused Tank and Witch music transitions\n" + String.join("\n", checks) + "\n";
    }

    private TankMusicTransitionsVerification() {
    }
}
