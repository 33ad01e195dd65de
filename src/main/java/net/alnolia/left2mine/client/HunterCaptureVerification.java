/*
 * Checks on a live client that Hunter capture music keeps playing through a zero-health transition
 * and through incapacitation, and stops on rescue. Each call to tick counts one step, except while
 * a queued server task is still pending. Step 1 spawns a no-AI Hunter on the server and captures
 * the player. Step 10 drives SpecialAmbience directly, zeroes and restores client health, then
 * incapacitates the survivor on the server. Step 20 checks the sound manager and then releases the
 * survivor. Step 28 expects the loop to have stopped, and step 30 reports completion. State is
 * shared through static fields between client steps and server tasks.
 */
package net.alnolia.left2mine.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Live check that Hunter capture music survives a zero-health transition and incap, and stops on rescue. */
final class HunterCaptureVerification {
    /**
     * True from the moment a server task is queued until it finishes. While it is set, tick
     * returns false without counting, so each step waits for the previous server work.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * ticks counts only the calls that are not pending. id is the Hunter's entity id, kept so
     * later steps can find it.
     */
    private static int ticks, id;
    /**
     * The server-side Hunter, kept so later tasks can move, release and discard the same entity.
     */
    private static SpecialInfected hunter;
    /**
     * The loop instance seen at step 10. Later checks compare against this exact instance.
     */
    private static SpecialAmbience.Music music;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        var mc = Minecraft.getInstance();
        // For example, if the step-1 task takes three client ticks, ticks stays 1 during that
        // wait. Step 10 then arrives later in real time, but still after the capture.
        int tick = ++ticks;
        if (tick == 1) server(p -> {
            SurvivorRuntime.reset(p);
            p.setHealth(20);
            p.setGameMode(GameType.ADVENTURE);
            MapSavedData.get(p.serverLevel()).edit(t -> t.putBoolean("inGame", true));
            p.serverLevel().setBlock(p.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
            hunter = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(p.level());
            hunter.setPos(p.position());
            // Without AI, the Hunter stays where it is placed, and only the test's calls change
            // its state.
            hunter.setNoAi(true);
            p.serverLevel().addFreshEntity(hunter);
            id = hunter.getId();
            check(hunter.capture(p), "Hunter grab");
        });
        if (tick == 10) {
            var clientHunter = (SpecialInfected) mc.level.getEntity(id);
            // Calls the ambience update directly with a new event, so the loop state is checked in
            // this same tick.
            SpecialAmbience.tick(new ClientTickEvent.Post());
            music = SpecialAmbience.restraintMusic();
            check(music != null && !music.isStopped(), "Capture loop starts");
            // Call the real ambience tick through a zero-health transition.
            float health = mc.player.getHealth();
            // Only the client's copy of the player is set to zero health. The value saved above is
            // restored right after, so server health is untouched.
            mc.player.setHealth(0);
            SpecialAmbience.tick(new ClientTickEvent.Post());
            check(SpecialAmbience.restraintMusic() == music && !music.isStopped(),
                    "Zero-health transition preserves loop");
            mc.player.setHealth(health);
            server(p -> {
                // Lifting the Hunter one block makes the distance check below show that
                // incapacitation pulled it back onto the survivor.
                hunter.setPos(p.position().add(0, 1, 0));
                // Pushes the survivor wipe 10,000 ticks ahead, so incapacitation does not end the
                // round before the music checks. The timer is cancelled at step 20.
                MapSavedData.get(p.serverLevel()).edit(t -> t.putLong(
                        "survivorWipeAt", p.level().getGameTime() + 10_000));
                check(SurvivorRuntime.incapacitate(p), "Pinned survivor incapacitated");
                check(hunter.position().distanceToSqr(p.position()) < 1.0e-8,
                        "Hunter and survivor share incap anchor immediately");
            });
        }
        if (tick == 20) {
            // isActive asks the sound manager, which shows the loop is still playing, not just
            // that the object is not marked stopped.
            check(!music.isStopped() && mc.getSoundManager().isActive(music),
                    "Capture music remains active after incap");
            server(p -> {
                hunter.release();
                hunter.discard();
                SurvivorRuntime.reset(p);
                // Cancel the pending wipe timer set during the incap step.
                SurvivorRuntime.cancelWipe(p.serverLevel());
            });
        }
        // Allows eight ticks after the release task for the ambience code to stop the loop.
        if (tick == 28) check(music.isStopped(), "Rescue stops loop");
        // True exactly once, at step 30, two steps after the last check.
        return tick == 30;
    }

    /**
     * Runs the task on the integrated server thread with the ServerPlayer found by the client
     * player's UUID. Exceptions are kept in failure, and pending is cleared in finally even when
     * the task throws.
     */
    private static void server(Consumer<ServerPlayer> task) {
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); } finally { pending = false; }
        });
    }
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
