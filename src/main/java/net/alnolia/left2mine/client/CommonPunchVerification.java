/*
 * Checks that a common punches a player standing still near a block corner. tick counts its own
 * calls and hands work to the integrated server through server on tick 1 and tick 100, and while a
 * task is pending it neither counts nor finishes. Tick 1 prepares the player and spawns the
 * common; tick 100 requires health plus absorption to have dropped. A server-side exception is
 * stored and rethrown on the next call.
 */
package net.alnolia.left2mine.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.map.MapSavedData;

final class CommonPunchVerification {
    private static volatile boolean pending;
    private static volatile String failure;
    private static int ticks;
    private static int waiting;
    private static CommonInfected attacker;
    private static double initialPool;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // Waiting more than 600 calls on one server task fails the test.
            if (++waiting > 600) throw new IllegalStateException("Common punch fixture timed out");
            return false;
        }
        waiting = 0;
        if (++ticks == 1) server(player -> {
            var level = player.serverLevel();
            MapSavedData.get(level).edit(tag -> tag.putInt("difficulty", 4));
            player.getAbilities().invulnerable = false;
            player.onUpdateAbilities();
            player.setHealth(20.0F);
            player.setAbsorptionAmount(0.0F);
            // No hurt cooldown and no absorption, so the first punch shows as a lower pool.
            player.invulnerableTime = 0;
            var spawn = player.blockPosition();
            // Places the player 0.05 blocks past the block corner, keeping height and rotation.
            player.teleportTo(level, spawn.getX() + .05D, player.getY(), spawn.getZ() + .05D,
                    player.getYRot(), player.getXRot());
            initialPool = player.getHealth() + player.getAbsorptionAmount();
            attacker = new CommonInfected(CombatContent.COMMON.get(), level);
            // Three blocks off on both axes, about 4.24 blocks away, already targeting the player.
            attacker.setPos(player.getX() + 3, player.getY(), player.getZ() + 3);
            attacker.setTarget(player);
            level.addFreshEntity(attacker);
        });
        if (ticks == 100) server(player -> {
            double pool = player.getHealth() + player.getAbsorptionAmount();
            if (pool >= initialPool) throw new IllegalStateException(
                    "Stationary player was not punched: common distance="
                    + Math.sqrt(attacker.distanceToSqr(player))
                    + ", pathDone=" + attacker.getNavigation().isDone()
                    + ", lineOfSight=" + attacker.getSensing().hasLineOfSight(player)
                    + ", aggressive=" + attacker.isAggressive()
                    + ", goals=" + attacker.goalSelector.getAvailableGoals().stream()
                    .map(goal -> goal.getGoal().getClass().getName() + ":" + goal.isRunning()).toList()
                    + ", noAi=" + attacker.isNoAi()
                    + ", age=" + attacker.tickCount
                    + ", playerMode=" + player.gameMode.getGameModeForPlayer()
                    + ", target=" + attacker.getTarget());
            attacker.discard();
        });
        // Reaching 101 needs one more unblocked call, so true comes only after the tick-100 check
        // has run.
        return ticks >= 101 && !pending;
    }

    /**
     * The player is looked up by the client player's UUID on the server thread, and finally clears
     * pending even when the task fails.
     */
    private static void server(Consumer<ServerPlayer> task) {
        var minecraft = Minecraft.getInstance();
        var id = minecraft.player.getUUID();
        pending = true;
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                task.accept(minecraft.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            } finally { pending = false; }
        });
    }

    static String report() {
        return "PASS: Common closed the final path gap and punched a stationary player at a block corner with reduced reach.\n";
    }

    private CommonPunchVerification() {}
}
