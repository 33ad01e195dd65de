/*
 * Verifies where survivor bots are placed when a session starts, when a saferoom checkpoint is
 * reached and when a map restarts. The client's tick() waits 80 player ticks, then schedules
 * verify() once on the integrated server thread and reports finished or rethrows failure. verify()
 * rebuilds a small arena above the player for each scenario, starts or resets the session, then
 * calls verifyPositions(), which asserts roster size, line of sight from the spawn, no block
 * overlap and, for cramped cases, placement exactly at the spawn. Each passed check label is kept
 * for report() and for the failure message.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;

/** Checks survivor bot spawn placement through the server's session start, checkpoint and restart paths. */
final class BotSpawnVerification {
    /**
     * started is touched only on the client thread; finished and failure are set on the server
     * thread and read by the client, hence volatile.
     */
    private static boolean started;
    private static volatile boolean finished;
    private static volatile String failure;
    /**
     * Spawn block for every scenario: the player's column at y 180.
     */
    private static BlockPos base;
    private static final List<String> checks = new ArrayList<>();

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        var client = Minecraft.getInstance();
        if (!started && client.player.tickCount >= 80) {
            started = true;
            var id = client.player.getUUID();
            // The player is looked up by UUID on the server so verify() works with the server-side
            // player and runs on the server thread.
            client.getSingleplayerServer().execute(() -> {
                try {
                    verify(client.getSingleplayerServer().getPlayerList().getPlayer(id));
                    finished = true;
                } catch (Exception error) {
                    // The failure message lists every check that passed before the one that
                    // failed.
                    failure = error + "\n" + String.join("\n", checks);
                }
            });
        }
        return finished;
    }

    private static void verify(ServerPlayer player) {
        var level = player.serverLevel();
        base = player.blockPosition().atY(180);
        // Team size 4 with the player present gives three expected bots.
        arena(player, "playerspawn", 4);
        GameSessions.start(level, 2, false);
        var open = bots(player);
        verifyPositions(player, 3, false, "Open campaign start");
        for (int i = 0; i < open.size(); i++)
            for (int j = i + 1; j < open.size(); j++)
                check(open.get(i).distanceToSqr(open.get(j)) > 1.0,
                        "Open-ground formation stays separated");
        // Bots must spawn north of the player, who faces yaw 0 (+z), so they end up behind him.
        check(open.stream().allMatch(b -> b.getZ() < player.getZ() - 1.0),
                "Open-ground formation stays behind player");

        arena(player, "playerspawn", 8);
        // A four-high stone wall along the row just north of the spawn (z offset -1, x offsets -7
        // to 7).
        for (int x = -7; x <= 7; x++) column(player, x, -1);
        GameSessions.start(level, 2, false);
        verifyPositions(player, 7, false, "Campaign start beside a wall");
        check(bots(player).stream().allMatch(b -> b.getZ() >= base.getZ()),
                "No bots placed on far side of start wall");

        arena(player, "survivalspawn", 8);
        for (int x = -7; x <= 7; x++) column(player, x, -1);
        GameSessions.start(level, 2, true);
        verifyPositions(player, 7, false, "Survival start beside a wall");

        arena(player, "playerspawn", 8);
        // enclose(1) leaves only the spawn cell open, so every bot must stay exactly on the spawn.
        enclose(player, 1);
        GameSessions.start(level, 2, false);
        verifyPositions(player, 7, true, "One-block campaign spawn");

        arena(player, "playerspawn", 8);
        GameSessions.start(level, 2, false);
        // The saferoom node overwrites the spawn node at base, and a ring of walls at distance 3
        // makes a 5×5 room.
        var room = place(player, base, "saferoomnode");
        enclose(player, 3);
        // The door node sits in the floor under the south wall at z offset 3; the two door halves
        // replace the wall's bottom two blocks above it.
        var marker = base.offset(0, -1, 3);
        var door = place(player, marker, "saferoomdoornode");
        // Links the door node to the room node and marks it as an entrance that is not yet
        // switched.
        door.edit(t -> {
            t.putInt("nodeX", base.getX()); t.putInt("nodeY", base.getY()); t.putInt("nodeZ", base.getZ());
            t.putBoolean("entrance", true); t.putBoolean("switched", false);
        });
        room.edit(t -> MapSavedData.putPosition(t, "entrance", marker));
        var lower = MapBlocks.BY_NAME.get("saferoomdoor").get().defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH);
        level.setBlock(marker.above(), lower, 3);
        level.setBlock(marker.above(2), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 2.5D, 0.0F, 0.0F);
        // Bots are moved outside the room, south of the door, so the checkpoint must move them
        // back inside.
        for (var bot : bots(player))
            bot.setPos(base.getBottomCenter().add(0.0D, 0.0D, 5.0D));
        check(GameSessions.entranceClosed(level, marker.above()),
                "Closing authored entrance reaches checkpoint");
        verifyPositions(player, 7, false, "Saferoom checkpoint");
        check(bots(player).stream().allMatch(b -> b.getZ() < marker.getZ() + 0.6D),
                "Checkpoint bots remain inside entrance");
        // Restart must respawn the full roster from the checkpoint state.
        GameSessions.restart(level);
        verifyPositions(player, 7, false, "Saferoom restart");

        // Clears the roster, then shrinks the open space to the spawn cell before resetting at
        // base.
        BotRoster.clear(level);
        enclose(player, 1);
        BotRoster.reset(level, base);
        verifyPositions(player, 7, true, "One-block saferoom restart");
        // With the player in creative mode and a player spawn node at base, the check expects all
        // eight slots filled by bots.
        player.setGameMode(GameType.CREATIVE);
        level.setBlock(base, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
        BotRoster.reset(level, base);
        verifyPositions(player, 8, true, "Bot-only cramped start");
        GameSessions.stop(level);
    }

    private static void arena(ServerPlayer player, String node, int team) {
        var level = player.serverLevel();
        // Stops any running session and clears bots so each scenario starts empty.
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        BotRoster.clear(level);
        // Lays a 17×17 stone floor one block below base and clears five air layers above it; flag
        // 2 sends the change to clients without neighbour updates.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++)
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        place(player, base, node);
        // Stores the team size and the spawn position under "survivalspawn" or "spawn" to match
        // the placed node.
        MapSavedData.get(level).edit(t -> {
            t.putInt("playerCount", team);
            MapSavedData.putPosition(t, node.equals("survivalspawn") ? "survivalspawn" : "spawn", base);
        });
        player.setGameMode(GameType.ADVENTURE);
        // Yaw 0 faces +z (south).
        player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
    }

    /**
     * Places a map block, casts its block entity to MapBlockEntity and passes it to
     * MapRuntime.loaded before returning it for further edits.
     */
    private static MapBlockEntity place(ServerPlayer player, BlockPos pos, String name) {
        player.serverLevel().setBlock(pos, MapBlocks.BY_NAME.get(name).get().defaultBlockState(), 3);
        var node = (MapBlockEntity) player.serverLevel().getBlockEntity(pos);
        MapRuntime.loaded(node); return node;
    }

    /**
     * Builds a four-high stone column at the given offsets from base.
     */
    private static void column(ServerPlayer player, int x, int z) {
        for (int y = 0; y < 4; y++) player.serverLevel().setBlock(base.offset(x, y, z),
                Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * Walls every cell whose larger offset equals interior, a square ring; for example interior 3
     * walls the 7×7 border and leaves a 5×5 interior.
     */
    private static void enclose(ServerPlayer player, int interior) {
        for (int x = -interior; x <= interior; x++)
            for (int z = -interior; z <= interior; z++)
                if (Math.abs(x) == interior || Math.abs(z) == interior) column(player, x, z);
    }

    /**
     * The team is filtered down to bot entities, so the human player is not counted.
     */
    private static List<SurvivorBot> bots(ServerPlayer player) {
        return SurvivorActor.team(player.serverLevel()).stream()
                .filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast).toList();
    }

    private static void verifyPositions(ServerPlayer player, int expected, boolean cramped, String label) {
        var bots = bots(player);
        var level = player.serverLevel();
        var center = base.getBottomCenter();
        check(bots.size() == expected, label + ": full roster spawned");
        for (var bot : bots) {
            // Traces a collider ray from one block above the spawn centre to one block above the
            // bot; any block hit fails the check.
            check(level.clip(new ClipContext(center.add(0.0D, 1.0D, 0.0D), bot.position()
                    .add(0.0D, 1.0D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot))
                    .getType() == HitResult.Type.MISS,
                    label + ": bot " + bot.rosterSlot + " visible from spawn at "
                    + bot.position().subtract(center));
            check(!level.getBlockCollisions(bot, bot.getBoundingBox()).iterator().hasNext(),
                    label + ": bot not inside a block");
            // Cramped spawns must sit within about 0.03 blocks of the spawn centre (squared
            // distance under 0.001).
            if (cramped) check(bot.position().distanceToSqr(center) < 0.001D,
                    label + ": crowded bot stays at spawn");
            // Freezing each checked bot keeps later stages from seeing it wander.
            bot.setNoAi(true);
            bot.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Throws with the label when the condition fails; otherwise records the label for report().
     */
    private static void check(boolean value, String label) {
        if (!value) throw new IllegalStateException(label);
        checks.add(label);
    }

    static String report() {
        return "PASS: Bot spawn placement\n" + String.join("\n", checks) + "\n";
    }

    private BotSpawnVerification() {}
}
