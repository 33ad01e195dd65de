/*
 * Runs a scripted client-server check of survivor and infected routing and of deathblock kills.
 * tick() is called from the client and counts calls. On fixed ticks it hands a task to the
 * integrated server through server(). While that task runs, pending is set and tick() waits. Any
 * exception from the task is kept in failure, and the next tick() call throws it again. Tick 1
 * builds a walled corridor with a row of nopath markers and starts a session. Tick 5 checks
 * routing across that row, then sends a final-life bot over a deathblock row. Tick 60 checks that
 * the bot died. tick() returns true at 66.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/// Real client-server verification for the no-path marker and death trigger.
final class BotPathMarkerVerification {

    /**
     * pending is set on the client thread and cleared on the server thread, so it is volatile.
     * While pending is true, tick() returns before advancing the counter, so the scripted tick
     * numbers count only calls made after the last task finished.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    private static int ticks;
    /**
     * base is the corridor's first floor-level cell, inside the entry wall at z 0. Every later
     * offset is measured from it: the marker row sits at z+6, the deathblock row at z+9 and the
     * route target at z+11.
     */
    private static BlockPos base, death;
    private static SurvivorBot runner;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        int tick = ++ticks;

        if (tick == 1) server(BotPathMarkerVerification::setup);
        if (tick == 5) server(player -> {
            ServerLevel level = player.serverLevel();
            // The target is the last open cell before the end wall at z 12. The route from the bot
            // at z+1 must therefore pass the marker row at z+6.
            BlockPos target = base.offset(0, 0, 11);
            Path path = runner.getNavigation().createPath(target, 0);
            check(path != null && path.canReach(), "Survivor path crosses a complete nopath strip");
            // A reachable path is not enough on its own, because it could bend around the row.
            // Requiring a node at z+6 shows that survivor routing steps onto the marker cells
            // themselves.
            check(pathCrosses(path, base.getZ() + 6),
                    "Survivor route treats nopath cells as ordinary floor");
            check(!InfectedPaths.find(level, base.offset(0, 0, 1), target).reaches(),
                    "The same complete nopath strip still blocks infected routing");

            death = base.offset(0, 0, 9);
            // x from -1 to 1 covers the full three-cell open width, so any walk to the target at
            // z+11 touches a deathblock.
            for (int x = -1; x <= 1; x++)
                level.setBlock(death.offset(x, 0, 0),
                        MapBlocks.BY_NAME.get("deathblock").get().defaultBlockState(), 3);

            // A single remaining life makes this contact the final one, so the tick 60 check
            // expects death rather than a respawn.
            SurvivorState.data(runner).putInt("lives", 1);
            runner.setInvulnerable(false);
            runner.getNavigation().stop();
            runner.setDeltaMovement(Vec3.ZERO);
            runner.setNoAi(false);
            // The bot starts at z+7.5, just past the marker row, so its walk to the target crosses
            // only the deathblock row.
            runner.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 7.5);
            runner.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
        });
        if (tick == 60) server(player -> {
            check(SurvivorState.dead(runner) || !runner.isAlive(),
                    "Real deathblock contact kills a final-life survivor bot");
            GameSessions.stop(player.serverLevel());
        });
        // The tick 60 task has up to six more calls to finish before this returns true. Because
        // pending stalls the counter, tick 66 is reached only after that task completes.
        return tick >= 66;
    }

    private static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
        CombatRuntime.cleanup(level);

        base = player.blockPosition().above(8);
        // The loop covers x from -2 to 2 and z from 0 to 12. Cells with |x| equal to 2, or with z
        // equal to 0 or 12, become four-high stone walls. That leaves an open interior three cells
        // wide and eleven long, with a stone floor one block below base. Flag 2 sends the change
        // to clients without neighbour updates.
        for (int x = -2; x <= 2; x++) for (int z = 0; z <= 12; z++) {
            level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            for (int y = 0; y < 4; y++) {
                level.setBlock(base.offset(x, y, z), Math.abs(x) == 2 || z == 0 || z == 12
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 2);
            }
        }
        for (int x = -1; x <= 1; x++)
            level.setBlock(base.offset(x, 0, 6), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 3);

        BlockPos spawn = base.offset(0, 0, 1);
        level.setBlock(spawn, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
        // The new spawn marker's block entity is passed to MapRuntime.loaded, and its position is
        // stored as "spawn" before the session starts.
        MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(spawn));
        MapSavedData.get(level).edit(tag -> MapSavedData.putPosition(tag, "spawn", spawn));
        GameSessions.start(level, 2, false);

        var bots = SurvivorActor.team(level).stream()
                .filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast).toList();
        // This check throws inside the server task, so server() stores the message in failure
        // instead of crashing the server thread.
        check(!bots.isEmpty(), "Session supplied a survivor bot for path-marker checks");
        runner = bots.getFirst();
        // Every bot is frozen so that only the runner moves once tick 5 re-enables its AI.
        for (SurvivorBot bot : bots) {
            bot.setNoAi(true);
            bot.getNavigation().stop();
        }
        runner.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 1.5);
        runner.setDeltaMovement(Vec3.ZERO);
        // The player is placed at the far end of the corridor with yaw 180, facing back towards
        // negative z and the runner.
        player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 11.5, 180, 0);
    }

    /**
     * This is a linear scan over the path nodes. An empty path yields false.
     */
    private static boolean pathCrosses(Path path, int z) {
        for (int index = 0; index < path.getNodeCount(); index++)
            if (path.getNode(index).z == z) return true;
        return false;
    }

    /**
     * The player is looked up again by the client player's UUID on the server thread. The finally
     * block clears pending even when the task throws, so tick() can resume and rethrow the stored
     * failure.
     */
    private static void server(Consumer<ServerPlayer> task) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    /**
     * This returns fixed text. It is meaningful only after tick() has returned true without
     * throwing.
     */
    static String report() {
        return "PASS: Survivor bots ignore nopath markers; infected routing remains blocked by them; "
                + "real deathblock contact kills a final-life survivor bot.\n";
    }
    private BotPathMarkerVerification() {
    }
}
