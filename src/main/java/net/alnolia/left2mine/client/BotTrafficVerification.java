/*
 * Runs a scripted ladder-traffic check on the integrated server, active only when the
 * left2mine.botTrafficOnly system property is set and tick() has been called at least once. The
 * first server tick builds a stone tower with a west-facing ladder, starts a session and hangs
 * three survivor bots on the ladder: two head for the top and one for the bottom. Their normal
 * entity ticks are cancelled, and run() steps each bot's navigation, movement and travel by hand.
 * Each step checks for teleporting and body overlap, and tick 600 checks the final positions. A
 * failure or pass writes the position trace to a file.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotTrafficVerification {
    /**
     * started is set by the first tick() poll and done by the final check; together with failure
     * they gate both event handlers.
     */
    private static boolean started, done;
    private static String failure;
    private static int age;
    private static BlockPos base;
    private static List<SurvivorBot> bots = List.of();
    private static final StringBuilder trace = new StringBuilder();

    /**
     * Polled by the caller, which sees a recorded failure as a thrown exception; true only once
     * the final checks pass.
     */
    static boolean tick() {
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    /**
     * Skips the bots' own entity ticks while the test is live, so run() is the only thing moving
     * them and each step happens once per server tick.
     */
    @SubscribeEvent public static void pre(EntityTickEvent.Pre event) {
        if (Boolean.getBoolean("left2mine.botTrafficOnly") && started && !done && bots.contains(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void server(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.botTrafficOnly") || !started || done || failure != null
            || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            run(level, level.players().getFirst());
        } catch (Exception exception) {
            failure = exception.toString();
            write();
        }
    }

    /**
     * The first call (age 0) only builds the scene. Each later call is one simulation step, so the
     * age == 600 check runs on the 600th call, after 599 steps.
     */
    private static void run(ServerLevel level, ServerPlayer player) {
        if (age++ == 0) {
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            base = player.blockPosition().atY(170);
            // Arena spans x -12..12, z -7..7 around base: a stone floor at y-1, and a solid stone
            // block filling x >= 0 up to y 11, so its top is walkable at base y+12.
            for (int x = -12; x <= 12; x++) for (int z = -7; z <= 7; z++) for (int y = -1; y <= 15; y++)
                level.setBlock(base.offset(x, y, z), (y == -1 || (x >= 0 && y < 12) ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            // Ladder column on the tower's west face at x-1, from floor level to y 11.
            for (int y = 0; y < 12; y++) level.setBlock(base.offset(-1, y, 0), Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, Direction.WEST), Block.UPDATE_CLIENTS);
            BlockPos spawn = base.west(6);
            level.setBlock(spawn, MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), Block.UPDATE_ALL);
            MapRuntime.loaded((MapBlockEntity) level.getBlockEntity(spawn));
            MapSavedData.get(level).edit(saved -> MapSavedData.putPosition(saved, "spawn", spawn));
            GameSessions.start(level, 2, false);
            MapSavedData.get(level).edit(saved -> saved.putBoolean("directorEnabled", false));
            // Parks the player above and west of the arena with gravity off, out of the bots' way.
            player.teleportTo(level, base.getX() - 8, 180, base.getZ() - 5, 0, 0);
            player.setNoGravity(true);
            bots = SurvivorActor.team(level).stream().filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast).toList();
            check(bots.size() == 3, "Three bots available");
            // Bots 0 and 1 grip the ladder at heights 2 and 5 and climb to the tower top (base +5,
            // +12). Bot 2 starts above them at height 9 and descends to the floor 8 blocks west,
            // so it meets both climbers head-on.
            for (int i = 0; i < 3; i++) {
                SurvivorBot bot = bots.get(i);
                bot.brain.cancel();
                bot.getNavigation().stop();
                BlockPos grip = base.offset(-1, new int[] {2, 5, 9}[i], 0);
                Vec3 at = CommonClimbing.climbablePosition(level, bot, grip, CommonClimbing.climbableFacing(level, grip));
                bot.setPos(at);
                bot.setDeltaMovement(Vec3.ZERO);
                bot.setOnGround(false);
                Path path = bot.getNavigation().createPath(i == 2 ? base.west(8) : base.offset(5, 12, 0), 0);
                check(path != null && path.canReach(), "Opposing destination has a complete path");
                bot.getNavigation().moveTo(path, 1.0);
            }
            return;
        }
        for (SurvivorBot bot : bots) {
            Vec3 before = bot.position();
            bot.tickCount++;
            bot.getNavigation().tick();
            bot.getMoveControl().tick();
            bot.travel(new Vec3(bot.xxa, bot.yya, bot.zza));
            // A step longer than one block (squared distance >= 1) counts as a teleport shortcut.
            check(bot.position().distanceToSqr(before) < 1, "No teleport during opposing traffic");
        }
        // Checks each of the three pairs, but only while both bots are on a climbable block; the
        // .03 shrink lets touching boxes pass.
        for (int i = 0; i < 3; i++) for (int j = i + 1; j < 3; j++)
            if (bots.get(i).onClimbable() && bots.get(j).onClimbable())
                check(!bots.get(i).getBoundingBox().deflate(.03).intersects(bots.get(j).getBoundingBox().deflate(.03)),
                    "Climbers do not pass through each other");
        // Every 10 steps, logs each bot's offset from the base's bottom centre and its path
        // progress as next node index / node count.
        if (age % 10 == 0) trace.append(age).append(' ').append(bots.stream().map(bot -> bot.position().subtract(base.getBottomCenter())
            + " path=" + (bot.getNavigation().getPath() == null ? "none" : bot.getNavigation().getPath().getNextNodeIndex()
            + "/" + bot.getNavigation().getPath().getNodeCount())).toList()).append('\n');
        // base is at y 170, so floor level is about 170 and the tower top about 182. The descender
        // must be below 171 and more than 4 blocks west of base; the climbers must be above 181.9.
        if (age == 600) {
            check(bots.get(2).getY() < 171 && bots.get(2).getX() < base.getX() - 4,
                "Descending bot leaves the ladder at the bottom");
            check(bots.get(0).getY() > 181.9 && bots.get(1).getY() > 181.9,
                "Both ascending bots resume and reach the top");
            done = true;
            write();
        }
    }

    private static void check(boolean ok, String claim) { if (!ok) throw new IllegalStateException(claim); }

    private static void write() {
        // Writes to the left2mine.combatClientReport property value with ".trace" appended; it
        // runs after a pass and after a failure.
        try { Files.writeString(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport") + ".trace"), trace); }
        catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    static String report() {
        return "PASS: Two ascending bots yield to an opposing descending bot, then resume to the top; no overlapping bodies or teleport shortcuts.\n";
    }
}
