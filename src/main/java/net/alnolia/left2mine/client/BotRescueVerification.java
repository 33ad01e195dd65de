/*
 * Runs a scripted rescue scenario on the integrated server and checks the outcome from the client.
 * A Smoker captures the player on a freshly built platform, and a survivor bot must shove them
 * free inside a fixed tick window while its swing is active. The client calls tick() every tick.
 * Each call queues one server job through server(), and the pending flag holds off further polling
 * until that job ends. Static fields carry the scenario between the client and server threads:
 * phase picks one-time setup and then per-tick checks, and any server-side exception is stored in
 * failure and rethrown on the client's next tick.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotRules;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

final class BotRescueVerification {

    /**
     * Set by server() on the client thread and cleared in a finally block on the server thread, so
     * it is volatile for cross-thread reads.
     */
    private static volatile boolean pending;
    private static volatile boolean finished;
    private static volatile String failure;

    /**
     * 0 until setup has run on the server, then 1 for every later check pass.
     */
    private static int phase;
    /**
     * Counts consecutive client ticks spent waiting on one queued server job, and is reset once
     * nothing is pending.
     */
    private static int waiting;
    private static int releaseDelay;
    /**
     * Server game time at the moment the Smoker capture succeeded; every elapsed value is measured
     * from this.
     */
    private static long capturedAt;
    private static Vec3 base;
    private static SurvivorBot bot;
    private static SpecialInfected smoker;

    /**
     * Returns true only after a server pass has set finished, and false while a job is queued or
     * the scenario is still running. It throws the stored failure or a timeout instead of
     * returning.
     */
    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (pending) {
            // 600 client ticks is about thirty seconds at 20 ticks per second for a single queued
            // job.
            if (++waiting > 600) {
                throw new IllegalStateException("Bot rescue server callback timed out");
            }
            return false;
        }
        waiting = 0;
        if (finished) {
            return true;
        }
        // Delays the start until the local player has existed for 80 ticks.
        if (Minecraft.getInstance().player.tickCount < 80) {
            return false;
        }
        server(p -> {
            if (phase == 0) {
                setup(p);
                phase = 1;
                return;
            }
            long elapsed = p.serverLevel().getGameTime() - capturedAt;
            if (elapsed < BotRules.RESCUE_SHOVE_MIN && !SpecialContent.restrained(p)) {
                fail("Bot released the survivor before the one-second minimum; elapsed=" + elapsed);
            }
            // This check does not depend on the minimum constant: at elapsed 19 the player must
            // still be held.
            if (elapsed == 19 && !SpecialContent.restrained(p)) {
                fail("Survivor was not still captured at tick 19");
            }
            // The first pass that finds the player free records the delay, which must lie between
            // the minimum and 60 ticks. For example, a release seen at elapsed 25 passes as long
            // as the minimum is at most 25.
            if (!SpecialContent.restrained(p)) {
                releaseDelay = (int) elapsed;
                if (releaseDelay < BotRules.RESCUE_SHOVE_MIN || releaseDelay > 60) {
                    fail("Rescue shove fell outside the expected natural reaction window; elapsed=" + releaseDelay);
                }
                if (!bot.swinging) {
                    fail("Capture ended without the bot's real shove animation");
                }
                cleanup(p);
                finished = true;
            } else if (elapsed > 80) {
                fail("Bot did not rescue the captured survivor; " + bot.brain.diagnostics());
            }
        });
        // Completion is reported by a later call that sees finished, not by this one.
        return false;
    }

    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) {
            GameSessions.stop(level);
        }
        BotRoster.clear(level);
        CombatRuntime.cleanup(level);
        BotTeam.clear(level);
        SurvivorRuntime.reset(p);
        // Bottom centre of the player's column at Y 200; the 25 by 25 platform below is centred on
        // it.
        base = p.blockPosition().atY(200).getBottomCenter();
        for (int x = -12; x <= 12; x++)
        {
            for (int z = -12; z <= 12; z++) {
                BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
                // Flag 2 sends the block change to clients. Each column gets stone under the base
                // and five air blocks above, so the scene has no obstructions.
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) {
                    level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        p.setGameMode(GameType.ADVENTURE);
        p.setInvulnerable(true);
        p.teleportTo(level, base.x, base.y, base.z, 0, 0);
        // Marks the map as in a game at difficulty 2, with the survivor wipe time pushed 2000
        // ticks ahead.
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true);
            t.putInt("difficulty", 2);
            t.putLong("survivorWipeAt", level.getGameTime() + 2000);
        });

        bot = BotContent.SURVIVOR.get().create(level);
        bot.character(SurvivorCharacter.ELLIS);
        bot.rosterSlot = 0;
        bot.equip();
        bot.setInvulnerable(true);
        bot.moveTo(base.x + 1, base.y, base.z, 90, 0);
        // A fixed seed makes the bot's random choices repeat across runs.
        bot.getRandom().setSeed(123);
        level.addFreshEntity(bot);
        smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
        // With no AI the Smoker stays where it is placed, so only its capture holds the player.
        smoker.setNoAi(true);
        smoker.setInvulnerable(true);
        smoker.moveTo(base.x, base.y, base.z + 8, 180, 0);
        level.addFreshEntity(smoker);
        // Use Smoker's normal capture operation; the scripted part is only deterministic positioning.
        if (!smoker.capture(p)) {
            fail("Could not establish the real Smoker capture");
        }
        capturedAt = level.getGameTime();
        BotTeam.clear(level);
    }

    /**
     * Removes both test entities, resets the survivor and stops the session that setup opened.
     */
    private static void cleanup(ServerPlayer p) {
        smoker.discard();
        bot.discard();
        SurvivorRuntime.reset(p);
        GameSessions.stop(p.serverLevel());
        p.setInvulnerable(false);
    }

    private static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Runs work on the server thread, resolving the ServerPlayer from the client player's UUID,
     * which may give null. An exception clears invulnerability and is kept only as its string in
     * failure. The finally block always clears pending so the client resumes polling.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            try {
                work.accept(p);
            } catch (Exception e) {
                if (p != null) {
                    p.setInvulnerable(false);
                }
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Embeds the release delay measured on the passing tick.
     */
    static String report() {
        return "PASS: A real bot rescue shove kept its captured ally pinned for at least one second, then released them after " + releaseDelay + " server ticks with the shove animation active.\n";
    }

    private BotRescueVerification() {
    }
}
