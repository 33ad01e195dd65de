/*
 * A staged in-game check, driven by one tick call per client tick, that first runs the ledge
 * checks until they report done. It then builds a stone strip 60 blocks above the player, drops an
 * immobile infected from forty blocks and sends another along a seventy-block route to the player.
 * Each stage runs on the integrated server thread through server(), while pending and failure
 * carry its outcome back to the client thread. The stages come at counted ticks 1, 85 and 285, and
 * tick reports completion from tick 290.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;

/** Runs the ledge checks, then verifies a forty-block fall and a seventy-block route on a built roof. */
final class RoofNavigationVerification {
    /**
     * Volatile because the server thread writes these flags and the client thread reads them.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Advances only while no server task is pending, so stage numbers count settled ticks, not
     * wall ticks.
     */
    private static int ticks;
    private static int waiting;
    private static int length;
    private static CommonInfected falling;
    private static CommonInfected walking;
    private static BlockPos base;
    private static boolean ledgesChecked;

    static boolean tick() {
        if (!ledgesChecked) {
            // Each ledge tick returns false; the roof stages begin on the call after the ledge
            // checks return true.
            ledgesChecked = LedgeNavigationVerification.tick();
            return false;
        }
        if (failure != null) {
            // Rethrows, on the client thread, a failure captured on the server thread, including a
            // failed check.
            throw new IllegalStateException(failure);
        }
        if (pending) {
            // Throws on the 601st consecutive tick spent waiting for one server task.
            if (++waiting <= 600) {
                return false;
            }
            throw new IllegalStateException("Roof fixture timeout");
        }
        waiting = 0;
        int tick = ++ticks;
        if (tick == 1) {
            server(player -> {
                ServerLevel level = player.serverLevel();
                base = player.blockPosition().above(60);
                // A stone floor under the whole route with four blocks of air above it.
                for (int x = -2; x <= 5; x++) {
                    for (int z = -2; z <= 75; z++) {
                        level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 4; y++) {
                            level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                player.setGameMode(GameType.ADVENTURE);
                // The player stands 70 blocks along z from the walker, facing back along the
                // strip.
                player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 70.5,
                        180f, 0f);
                player.getAbilities().invulnerable = true;
                player.onUpdateAbilities();
                // One immobile infected drops forty blocks; the other walks the seventy-block route.
                falling = new CommonInfected(CombatContent.COMMON.get(), level);
                // Zero movement speed means this infected only falls.
                falling.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                falling.setPos(base.getX() + 4.5, base.getY() + 40, base.getZ() + 0.5);
                level.addFreshEntity(falling);
                walking = new CommonInfected(CombatContent.COMMON.get(), level);
                walking.setPos(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
                walking.setOnGround(true);
                walking.setTarget(player);
                level.addFreshEntity(walking);
                Path path = walking.getNavigation().createPath(player, 0);
                // A null path fails this check and throws before getNodeCount is reached.
                check(path != null && path.canReach() && path.getNodeCount() > 50,
                    "Ordinary navigation finds full seventy-block route");
                length = path.getNodeCount();
                check(walking.getNavigation().moveTo(path, 1), "Long route accepted by movement controller");
            });
        }
        if (tick == 85) {
            server(player -> {
                // The fall passes only if the infected is alive, on the ground and still at full
                // health.
                check(falling.isAlive() && falling.onGround()
                        && falling.getHealth() == falling.getMaxHealth(),
                        "Actual forty-block fall: alive=" + falling.isAlive()
                        + ", removed=" + falling.isRemoved()
                        + ", onGround=" + falling.onGround()
                        + ", health=" + falling.getHealth()
                        + ", position=" + falling.position()
                        + ", base=" + base + ", age=" + falling.tickCount);
                // 55 * 55 = 3025 squared blocks, so the walker must have closed at least 15 of the
                // 70 blocks.
                check(walking.distanceToSqr(player) < 55 * 55, "Infected progresses along long route");
            });
        }
        if (tick == 285) {
            server(player -> {
                // A squared distance below 16 means within 4 blocks of the player.
                check(walking.isAlive() && walking.distanceToSqr(player) < 16,
                        "Infected follows long route all the way to player");
                falling.discard();
                walking.discard();
            });
        }
        return tick >= 290;
    }

    private static void server(Consumer<ServerPlayer> task) {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player.getUUID();
        pending = true;
        // Any exception, including one from check, becomes the failure text, and finally clears
        // pending so tick can go on.
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                task.accept(minecraft.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    static String report() {
        // length is the node count recorded at tick 1.
        return LedgeNavigationVerification.report()
                + "PASS: Actual 40-block fall with no damage/death; ordinary navigation finds and follows a "
                + length + "-node route to a player seventy blocks away.\n";
    }
}
