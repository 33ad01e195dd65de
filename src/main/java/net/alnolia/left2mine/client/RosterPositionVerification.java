/*
 * Runs a scripted check of bot-team selection, player-count resizing and join, rejoin and logout
 * positions on the server level tick, but only while the system property
 * left2mine.rosterPositionOnly is set and after tick() has been called once. run receives an
 * incrementing tick counter and acts only on ticks 1, 10, 20 and 25, each stage issuing commands
 * or BotRoster calls and then asserting outcomes through check. Any exception, including a failed
 * check, is kept as text in failure, which halts later stages and is rethrown by the next tick()
 * call. done is set after the tick-25 cleanup and is returned by tick().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class RosterPositionVerification {
    /**
     * These are written by both tick() and the server level tick handler, so volatile keeps each
     * write visible to the other thread.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * This counts only handler calls that passed every guard, so stage numbers are measured from
     * the first active server tick.
     */
    private static int ticks;
    /**
     * Set on tick 1 to the player's column at Y 160, then reused for the floor, the saved respawn
     * point, every reconcile call and the distance checks.
     */
    private static BlockPos checkpoint;

    /**
     * The first call arms the server handler; later calls rethrow any stored failure or report
     * whether cleanup has finished.
     */
    static boolean tick() { started = true; if (failure != null) throw new IllegalStateException(failure); return done; }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // The handler stays idle until armed and once finished or failed, and it needs a server
        // level with at least one player because run uses the first one.
        if (!Boolean.getBoolean("left2mine.rosterPositionOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        // Exceptions are turned into failure instead of escaping the tick event, and the guard
        // above then stops every later stage.
        try { run(level, level.players().getFirst(), ++ticks); } catch (Exception error) { failure = error.toString(); }
    }

    // Each stage of the scenario runs on a fixed server tick.
    private static void run(ServerLevel level, ServerPlayer player, int tick) throws Exception {
        // Stage 1 clears any running session and roster, then starts a new game under each
        // bot-team setting and checks the saved character order after each one.
        if (tick == 1) {
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            SurvivorRuntime.reset(player);
            var dispatcher = level.getServer().getCommands().getDispatcher();
            var source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
            // The dispatcher returns the command's result, and a result of 1 is treated as
            // success.
            check(dispatcher.execute("left2mine botteam l4d1", source) == 1, "L4D1 bot-team command failed");
            BotRoster.newGame(level);
            // Cast 0 must fill the first four seats after l4d1 and cast 1 after l4d2.
            checkPriorityCast(level, 0, "L4D1 priority");
            check(dispatcher.execute("left2mine botteam l4d2", source) == 1, "L4D2 bot-team command failed");
            BotRoster.newGame(level);
            checkPriorityCast(level, 1, "L4D2 priority");
            // A random bot team is stored as -1.
            check(dispatcher.execute("left2mine botteam random", source) == 1 && BotRoster.botTeam(level) == -1, "Random bot-team command failed");
            check(dispatcher.execute("left2mine botteam", source) == 1, "Bot-team query failed");
            BotRoster.newGame(level);
            checkCastOrder(MapSavedData.get(level).fields("survivorRoster").getCompound("survivorRoster").getIntArray("characters"), "Random new mission");
            // The checkpoint column is directly above or below the player, at Y 160.
            checkpoint = player.blockPosition().atY(160);
            var roster = new net.minecraft.nbt.CompoundTag();
            roster.putInt("cast", 1);
            roster.putIntArray("characters", new int[] {4, 5, 6, 7});
            // This writes an in-game session directly: seed 731, which tick 10 checks through
            // equippedForSession, four players, and a respawn point at the checkpoint.
            MapSavedData.get(level).edit(tag -> {
                tag.putBoolean("inGame", true);
                tag.putInt("gameSeed", 731);
                tag.putInt("playerCount", 4);
                MapSavedData.putPosition(tag, "respawn", checkpoint);
                tag.put("survivorRoster", roster);
            });
            // The stone floor covers x from -20 to +20 and z from 0 to +20 around the checkpoint,
            // one block below it.
            floor(level, checkpoint.offset(-20, 0, 0), checkpoint.offset(20, 0, 20));
            player.setGameMode(GameType.CREATIVE);
            // The player is placed 14 blocks off the checkpoint on both x and z, so
            // blockPosition().distSqr(checkpoint) is 14²+14² = 392, well above the 100 that tick
            // 10 requires.
            player.teleportTo(level, checkpoint.getX() + 14.5, checkpoint.getY(), checkpoint.getZ() + 14.5, 0, 0);
            BotRoster.reconcile(level, checkpoint, false, null);
        }
        if (tick == 10) {
            var before = player.position();
            player.setGameMode(GameType.ADVENTURE);
            BotRoster.reconcile(level, checkpoint, false, null);
            // A squared distance of .01 means the player moved less than 0.1 blocks.
            check(player.position().distanceToSqr(before) < .01, "Creative-to-Adventure handoff moved the connected player");
            check(player.blockPosition().distSqr(checkpoint) > 100, "Connected player was not returned to the checkpoint");
            check(CombatRuntime.equippedForSession(player, 731), "Adventure handoff did not mark the player as current for a same-session rejoin");
        }
        // Stage 20 seats a fake second player, logs it out, checks that its replacement bot keeps
        // the logout position, and lets the real player take over that bot's snapshot.
        if (tick == 20) {
            // A name-based UUID gives the fake player the same id on every run.
            var leavingId = java.util.UUID.nameUUIDFromBytes("position-rejoin".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            var leaving = new net.neoforged.neoforge.common.util.FakePlayer(level, new com.mojang.authlib.GameProfile(leavingId, "PositionRejoin"));
            leaving.setGameMode(GameType.ADVENTURE);
            level.addNewPlayer(leaving);
            BotRoster.reconcile(level, checkpoint, false, null);
            // The logout point is at x -14 and z +12 from the checkpoint's bottom centre, which is
            // inside the floor laid on tick 1.
            var logout = checkpoint.getBottomCenter().add(-14, 0, 12);
            leaving.setPos(logout);
            BotRoster.reconcile(level, checkpoint, false, null);
            // The seat is looked up in the saved seats tag by the fake player's UUID string,
            // before logout changes the roster.
            int slot = MapSavedData.get(level).fields("survivorRoster").getCompound("survivorRoster").getCompound("seats").getInt(leaving.getStringUUID());
            BotRoster.logout(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(leaving));
            level.removePlayerImmediately(leaving, Entity.RemovalReason.DISCARDED);
            BotTeam.invalidate(level);
            // If no living bot holds that seat, orElseThrow throws, and the throw fails the stage
            // through the handler.
            var replacementBot = bots(level).stream().filter(candidate -> candidate.rosterSlot == slot).findFirst().orElseThrow();
            check(replacementBot.position().distanceToSqr(logout) < .01, "Logout snapshot was relocated to the checkpoint");
            var takeover = replacementBot.position();
            BotRoster.restore(player, BotRoster.snapshot(replacementBot));
            check(player.position().distanceToSqr(takeover) < .01, "Connected-player handoff did not resume the replacement survivor's position");
            // The saved roster is rewritten as cast -1 with characters 0, 1, 6 and 3, a mix that
            // reset must repair into a coherent eight-entry order.
            MapSavedData.get(level).edit(tag -> { var mixed = tag.getCompound("survivorRoster"); mixed.putInt("cast", -1); mixed.putIntArray("characters", new int[] {0, 1, 6, 3}); });
            BotRoster.reset(level, checkpoint);
            var repaired = MapSavedData.get(level).fields("survivorRoster").getCompound("survivorRoster").getIntArray("characters");
            checkCastOrder(repaired, "Restart repair");
            // After sorting, the first four seats must be exactly 0, 1, 2 and 3, so the odd id 6
            // has to give way to 2.
            check(java.util.Arrays.equals(java.util.Arrays.stream(repaired, 0, 4).sorted().toArray(), new int[] {0, 1, 2, 3}), "Mixed roster did not retain its majority cast");
            check(bots(level).stream().allMatch(bot -> bot.character().cast() == 0), "Restart spawned bots from both casts");
            var dispatcher = level.getServer().getCommands().getDispatcher();
            var source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
            check(dispatcher.execute("left2mine playercount 6", source) == 1 && BotRoster.playerCount(level) == 6, "Player-count command did not persist six");
            // Five bots plus the one connected player make the six-member team.
            check(bots(level).size() == 5 && SurvivorActor.team(level).size() == 6, "Six-player target did not fill five bot vacancies");
            // Six seats are more than four, so the bots must come from both casts.
            check(bots(level).stream().map(bot -> bot.character().cast()).distinct().count() == 2, "Six-player target did not use the second cast when required");
            check(dispatcher.execute("left2mine playercount", source) == 1, "Player-count query failed");
            // With a target of one and one connected player, every bot must be removed.
            check(dispatcher.execute("left2mine playercount 1", source) == 1 && bots(level).isEmpty(), "One-player target did not remove surplus bots");
            var overflowId = java.util.UUID.nameUUIDFromBytes("allowed-overflow-player".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            var overflow = new net.neoforged.neoforge.common.util.FakePlayer(level, new com.mojang.authlib.GameProfile(overflowId, "AllowedOverflow"));
            overflow.setGameMode(GameType.ADVENTURE);
            level.addNewPlayer(overflow);
            BotRoster.reconcile(level, checkpoint, false, null);
            // A player joining above a target of one must still be admitted, and no bot may
            // appear.
            check(level.players().contains(overflow) && bots(level).isEmpty(), "Player above the configured target was denied or replaced by a bot");
            BotRoster.logout(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(overflow));
            level.removePlayerImmediately(overflow, Entity.RemovalReason.DISCARDED);
        }
        // Cleanup restores a player count of 4 and a random bot team (-1) before reporting done.
        if (tick == 25) {
            BotRoster.clear(level);
            GameSessions.stop(level);
            BotRoster.playerCount(level, 4);
            BotRoster.botTeam(level, -1);
            done = true;
        }
    }

    /**
     * This builds a fresh list of living SurvivorBot entities on each call, so counts reflect the
     * current level state.
     */
    private static List<SurvivorBot> bots(ServerLevel level) {
        var result = new ArrayList<SurvivorBot>();
        for (Entity entity : level.getAllEntities()) if (entity instanceof SurvivorBot bot && bot.isAlive()) result.add(bot);
        return result;
    }

    /**
     * The array must hold eight distinct ids; the first four must share the cast of characters[0],
     * and the last four must all belong to a different cast.
     */
    private static void checkCastOrder(int[] characters, String context) {
        check(characters.length == 8, context + " did not save all eight character identities");
        check(java.util.Arrays.stream(characters).distinct().count() == 8, context + " saved duplicate characters");
        int cast = SurvivorCharacter.byId(characters[0]).cast();
        check(java.util.Arrays.stream(characters, 0, 4).allMatch(id -> SurvivorCharacter.byId(id).cast() == cast), context + " mixed its first four survivor seats");
        check(java.util.Arrays.stream(characters, 4, 8).allMatch(id -> SurvivorCharacter.byId(id).cast() != cast), context + " did not reserve the second cast for larger teams");
    }

    private static void checkPriorityCast(ServerLevel level, int cast, String context) {
        int[] characters = MapSavedData.get(level).fields("survivorRoster").getCompound("survivorRoster").getIntArray("characters");
        checkCastOrder(characters, context);
        check(java.util.Arrays.stream(characters, 0, 4).allMatch(id -> SurvivorCharacter.byId(id).cast() == cast), context + " did not occupy the priority seats");
    }

    private static void floor(ServerLevel level, BlockPos from, BlockPos to) {
        // Only x and z come from the bounds; the layer is always one block below the checkpoint,
        // and flag 2 sends each change to clients.
        for (int x = from.getX(); x <= to.getX(); x++) for (int z = from.getZ(); z <= to.getZ(); z++) level.setBlock(new BlockPos(x, checkpoint.getY() - 1, z), Blocks.STONE.defaultBlockState(), 2);
    }

    /**
     * The thrown exception becomes failure through the handler in server.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    static String report() { return "PASS: Focused connected-client roster test verified /left2mine botteam random/L4D1/L4D2 selection and query, /left2mine playercount live 1/6-player resizing, bot vacancy filling, allowed overflow players, second-cast use only above four, coherent randomized order and legacy repair, plus join/rejoin position handoff.\n"; }
    private RosterPositionVerification() {}
}
