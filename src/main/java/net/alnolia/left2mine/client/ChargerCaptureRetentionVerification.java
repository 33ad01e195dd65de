/*
 * Runs a Charger-capture scenario on the integrated server, one step per client tick. tick queues
 * work to the server through server and returns false until finished. The first queued call builds
 * an arena, lets the Charger capture the player, has a bot attempt a shove and incapacitates the
 * player. Each later call re-checks the capture until 50 game ticks have passed, then kills the
 * Charger and checks that the player is released. A failed check throws, and its text comes back
 * through failure, which tick rethrows.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Checks that a bot's rescue shove cannot release a Charger captive, that the
 * Charger keeps pounding its incapacitated captive, and that its death releases
 * the captive.
 */
final class ChargerCaptureRetentionVerification {
    /**
     * pending is set on the client and cleared on the server thread, so it is volatile; while it
     * is true, no new step is queued.
     */
    private static volatile boolean pending, finished; private static volatile String failure;
    /**
     * downAt is the game time of the incapacitation, and temporaryHealth is the player's
     * absorption amount at that moment.
     */
    private static int waiting; private static long downAt; private static float temporaryHealth;
    private static SpecialInfected charger; private static SurvivorBot rescuer;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        // waiting counts client ticks while a callback is still queued; after 600 of them the run
        // aborts.
        if (pending) { if (++waiting > 600) throw new IllegalStateException("Charger capture server callback timed out"); return false; }
        // No step is queued until the client player has lived 80 ticks.
        waiting = 0; if (finished) return true; if (Minecraft.getInstance().player.tickCount < 80) return false;
        server(p -> {
            if (charger == null) { setup(p); return; }
            // Elapsed time is counted in server game ticks, not in how many times tick was called.
            long elapsed = p.serverLevel().getGameTime() - downAt;
            check(SurvivorState.down(p), "Survivor stopped being incapacitated");
            check(charger.victimId() == p.getId() && SpecialContent.restrained(p), "Charger released its incapacitated captive after " + elapsed + " ticks");
            check(charger.action() == 3, "Charger stopped pounding its incapacitated captive; action=" + charger.action());
            if (elapsed >= 50) {
                // The absorption amount must have fallen below its value at incapacitation.
                check(p.getAbsorptionAmount() < temporaryHealth, "Charger did not keep damaging the incapacitated captive: " + temporaryHealth + " -> " + p.getAbsorptionAmount());
                charger.hurt(p.damageSources().genericKill(), 10000.0F);
                check(!SpecialContent.restrained(p) && charger.victimId() < 0, "Charger death releases the captive immediately");
                cleanup(p); finished = true;
            }
        });
        return false;
    }

    private static void setup(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level); CombatRuntime.cleanup(level); BotTeam.clear(level); SurvivorRuntime.reset(p);
        // floor sits 20 blocks above the player, and high is 10 blocks above floor's bottom
        // centre. The loop lays a 9×9 stone layer and clears 13 blocks of air above it; flag 2
        // sends each change to clients.
        BlockPos floor = p.blockPosition().above(20); Vec3 high = floor.getBottomCenter().add(0, 10, 0);
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) { level.setBlock(floor.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2); for (int y = 0; y <= 12; y++) level.setBlock(floor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2); }
        // The Charger stands 1.25 blocks toward +X and the bot 1.25 blocks toward -X, each on a
        // single stone block.
        Vec3 chargerPosition = high.add(1.25, 0, 0), botPosition = high.add(-1.25, 0, 0);
        level.setBlock(BlockPos.containing(chargerPosition).below(), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(BlockPos.containing(botPosition).below(), Blocks.STONE.defaultBlockState(), 2);
        p.setGameMode(GameType.ADVENTURE); p.setInvulnerable(false); p.connection.teleport(high.x, high.y, high.z, 0, 0);
        MapSavedData.get(level).edit(t -> { t.putBoolean("inGame", true); t.putInt("difficulty", 2); t.putLong("survivorWipeAt", level.getGameTime() + 2000); });
        charger = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(level);
        // Yaw 90 faces -X, toward the player; the bot's yaw of 270 faces +X. The action is set to
        // 2 before the capture and to 3 after it.
        charger.moveTo(chargerPosition.x, chargerPosition.y, chargerPosition.z, 90, 0); level.addFreshEntity(charger); charger.setOnGround(true); setAction(charger, 2);
        check(charger.capture(p), "Could not establish the real Charger capture"); setAction(charger, 3);
        rescuer = BotContent.SURVIVOR.get().create(level);
        rescuer.character(SurvivorCharacter.ELLIS); rescuer.equip(); rescuer.setNoAi(true); rescuer.setInvulnerable(true);
        // Aims the shove at the player's eyes.
        rescuer.moveTo(botPosition.x, botPosition.y, botPosition.z, 270, 0); level.addFreshEntity(rescuer); rescuer.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
        check(GunItem.act(rescuer, GunAction.SHOVE), "Bot did not perform its real rescue shove"); check(charger.victimId() == p.getId() && SpecialContent.restrained(p), "Bot shove released a Charger captive");
        check(SurvivorRuntime.incapacitate(p), "Captured survivor could not become incapacitated"); check(charger.victimId() == p.getId() && SpecialContent.restrained(p), "Incapacitation immediately released the Charger capture");
        // Both values are taken after the incapacitation, so that later calls can measure damage
        // and elapsed time from here.
        temporaryHealth = p.getAbsorptionAmount(); downAt = level.getGameTime(); BotTeam.clear(level);
    }
    /**
     * Calls SpecialInfected's declared action(int) through reflection with access checks turned
     * off; any reflection failure becomes an IllegalStateException.
     */
    private static void setAction(SpecialInfected infected, int action) { try { var method = SpecialInfected.class.getDeclaredMethod("action", int.class); method.setAccessible(true); method.invoke(infected, action); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); } }
    private static void cleanup(ServerPlayer p) { if (rescuer != null) rescuer.discard(); if (charger != null) charger.discard(); SurvivorRuntime.reset(p); GameSessions.stop(p.serverLevel()); p.setInvulnerable(false); }
    private static void fail(String message) { throw new IllegalStateException(message); }
    /**
     * Throws on the first failure, so the current step stops there and its message reaches
     * failure.
     */
    private static void check(boolean ok, String message) { if (!ok) fail(message); }
    private static void server(java.util.function.Consumer<ServerPlayer> work) {
        // pending is set before scheduling so that tick does not queue a second step. The player
        // is looked up by UUID on the server thread and may be null.
        pending = true; Minecraft mc = Minecraft.getInstance(); UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            // A failed step makes the player vulnerable again and stores the exception text;
            // finally clears pending whether or not the step failed.
            try { work.accept(p); } catch (Exception e) { if (p != null) p.setInvulnerable(false); failure = e.toString(); }
            finally { pending = false; }
        });
    }
    static String report() { return "PASS: A real survivor bot shove could not release a Charger captive; a ten-block incapacitation correction remained captured and pounding for 50 server ticks; Charger death released the survivor.\n"; }
    private ChargerCaptureRetentionVerification() {}
}
