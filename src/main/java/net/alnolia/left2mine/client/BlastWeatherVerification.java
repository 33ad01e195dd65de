/*
 * Runs a client-driven check, one call per client tick, of pipe-bomb blasts and of fire in rain
 * and water, with the assertions running on the integrated server. At tick 1 it detonates a bomb
 * beside the player, a tank and a bot, and compares damage and impulse with the expected values.
 * At tick 15 it checks that the client moved, then tests blast resistance, Creative exclusion,
 * rain and water. done is set at the end of each server phase and reset between the phases, and
 * exceptions from the server thread are stored in failure and rethrown on the next tick.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.ExplosiveBlast;
import net.alnolia.left2mine.combat.MolotovFire;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;

final class BlastWeatherVerification {
    private static volatile String failure;
    private static volatile boolean done;
    /**
     * Player X before the blast; the client compares its own position with it at tick 15.
     */
    private static volatile double startX;
    /**
     * Advances on every call after warm-up; unlike a pending flag, it does not wait for server
     * tasks.
     */
    private static int elapsed;

    static boolean tick(int ticks) {
        if (failure != null) throw new IllegalStateException(failure);
        var client = net.minecraft.client.Minecraft.getInstance();
        if (client.player.tickCount < 80) return false;
        int tick = ++elapsed;
        if (tick == 1) server(p -> {
            var level = p.serverLevel();
            net.alnolia.left2mine.map.MapSavedData.get(level).edit(t -> t.putBoolean("inGame", false));
            net.alnolia.left2mine.survival.SurvivorRuntime.reset(p);
            p.setGameMode(GameType.ADVENTURE);
            p.setHealth(20);
            // Moves the player to 20 blocks below the build limit and stops it, so the blast acts
            // on a still player.
            p.teleportTo(p.getX(), level.getMaxBuildHeight() - 20, p.getZ());
            p.setDeltaMovement(Vec3.ZERO);
            startX = p.getX();
            // The bomb sits 3 blocks toward -x of the player, with the tank 3 blocks toward +z and
            // the ally 3 blocks toward -z of the bomb, so the player should be pushed toward +x.
            var center = p.position().add(-3, 0, 0);
            var tank = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.TANK).get(),
                level, SpecialKind.TANK);
            tank.setNoAi(true);
            tank.setPos(center.add(0, 0, 3));
            level.addFreshEntity(tank);
            var ally = BotContent.SURVIVOR.get().create(level);
            ally.setNoAi(true);
            ally.setPos(center.add(0, 0, -3));
            level.addFreshEntity(ally);
            float health = tank.getHealth();
            var bomb = bomb(p, center);
            bomb.tick();
            // Expected damage follows the vanilla exposure formula, truncated to an integer
            double q = 1 - bomb.distanceTo(tank) / ExplosiveBlast.PIPE_RADIUS;
            q *= Explosion.getSeenPercent(bomb.position(), tank);
            int expected = (int) ((q * q + q) * 21 + 1);
            check(Math.abs(health - tank.getHealth() - expected) < 0.001,
                "Special blast damage rounds down");
            // Expected impulse points from the bomb to the tank's eye and has length q.
            var push = tank.getEyePosition().subtract(bomb.position()).normalize().scale(q);
            check(tank.getDeltaMovement().distanceTo(push) < 0.001,
                "Infected impulse uses eye height and exposure");
            // hurtMarked must be set so that the impulse is sent to the client, which the tick-15
            // movement check relies on.
            check(p.getDeltaMovement().x > 0 && p.getDeltaMovement().y > 0 && p.hurtMarked,
                "Survivor receives synchronized blast impulse");
            check(p.getHealth() == 18, "Survivor blast damage remains two");
            check(ally.getHealth() == 19, "Teammate blast damage is halved to one");
            tank.discard();
            ally.discard();
            done = true;
        });
        if (tick == 15) {
            // Nothing waits on the server, so the first phase must finish within these 14 ticks.
            // The client must also have moved more than 0.1 blocks toward +x.
            check(done && client.player.getX() > startX + 0.1,
                "Connected client moved away from blast");
            // Reset so that the final return waits for the second phase.
            done = false;
            server(p -> {
                var level = p.serverLevel();
                p.setGameMode(GameType.CREATIVE);
                var center = p.position().add(0, 5, 0);
                var tank = new SpecialInfected(SpecialContent.TYPES.get(SpecialKind.TANK).get(),
                    level, SpecialKind.TANK);
                tank.setNoAi(true);
                tank.setPos(center.add(3, 0, 0));
                level.addFreshEntity(tank);
                // Knockback resistance is set to 1 after spawning; the check below expects no
                // impulse at all.
                tank.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes
                    .EXPLOSION_KNOCKBACK_RESISTANCE).setBaseValue(1);
                // Captured so that the check can require exactly the same motion afterwards.
                var creativeMotion = p.getDeltaMovement();
                var bomb = bomb(p, center);
                bomb.tick();
                check(tank.getDeltaMovement().lengthSqr() < 0.00001,
                    "Full blast resistance prevents impulse");
                check(p.getDeltaMovement().equals(creativeMotion),
                    "Creative survivor excluded");
                tank.discard();

                // Starts rain with no clear time, a 6000-tick rain time and no thunder, at full
                // rain level.
                level.setWeatherParameters(0, 6000, true, false);
                level.setRainLevel(1);
                var common = new CommonInfected(CombatContent.COMMON.get(), level);
                common.setNoAi(true);
                // Three blocks above the motion-blocking height of the centre column, so nothing
                // covers the spot from the sky.
                var rainPos = net.minecraft.core.BlockPos.containing(center.x,
                    level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                        .MOTION_BLOCKING, (int) Math.floor(center.x), (int) Math.floor(center.z)) + 3,
                    center.z);
                // Force a rainy biome at the fixture so precipitation actually reaches it
                String coords = rainPos.getX() + " " + rainPos.getY() + " " + rainPos.getZ();
                // Runs at permission level 4 with output suppressed.
                p.getServer().getCommands().performPrefixedCommand(p.createCommandSourceStack()
                    .withPermission(4).withSuppressedOutput(),
                    "fillbiome " + coords + " " + coords + " minecraft:plains");
                common.setPos(Vec3.atBottomCenterOf(rainPos));
                level.addFreshEntity(common);
                // One tick updates the entity's rain and water state before the check.
                common.tick();
                check(common.isInWaterOrRain() && !common.isInWater(),
                    "Fixture is exposed to actual rain");
                MolotovFire.touch(common);
                common.tickCount = 10;
                float before = common.getHealth();
                MolotovFire.burn(common);
                check(common.getPersistentData().getBoolean("left2mineBurning")
                    && common.getHealth() < before, "Rain preserves burning and damage");
                var water = common.blockPosition();
                // Flag 3 updates neighbours and clients, so the block counts as real water on the
                // next tick.
                level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
                common.setPos(Vec3.atBottomCenterOf(water));
                common.tick();
                MolotovFire.burn(common);
                check(common.isInWater() && !common.getPersistentData().getBoolean("left2mineBurning"),
                    "Water extinguishes persistent fire");
                common.discard();
                // Restores the block and the clear weather so later checks start from a dry world.
                level.removeBlock(water, false);
                level.setWeatherParameters(6000, 0, false, false);
                level.setRainLevel(0);
                done = true;
            });
        }
        // Finishes from tick 30 onward, once the second phase has set done.
        return tick >= 30 && done;
    }

    // Spawns a stationary pipe bomb whose fuse is advanced so it detonates on its next tick
    private static net.alnolia.left2mine.combat.ThrownWeapon bomb(
            ServerPlayer player, Vec3 center) {
        // The fuse is advanced by saving the bomb to NBT, overwriting age with 115 and loading it
        // back.
        var bomb = net.alnolia.left2mine.combat.ThrownWeapon.thrown(
            player.serverLevel(), player, true);
        bomb.setPos(center);
        bomb.setDeltaMovement(Vec3.ZERO);
        var tag = new CompoundTag();
        bomb.saveWithoutId(tag);
        tag.putInt("age", 115);
        bomb.load(tag);
        player.serverLevel().addFreshEntity(bomb);
        return bomb;
    }

    private static void server(Consumer<ServerPlayer> action) {
        var client = net.minecraft.client.Minecraft.getInstance();
        UUID id = client.player.getUUID();
        client.getSingleplayerServer().execute(() -> {
            try {
                action.accept(client.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                // There is no pending flag here; the stored failure stays set, so every later
                // tick() throws.
                failure = exception.toString();
            }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    static String report() {
        return "PASS: Real pipe-bomb detonation, survivor impulse and connected-client movement, "
            + "unchanged two-point self damage, halved teammate damage, infected eye-height impulse, "
            + "integer special damage, blast resistance and Creative exclusion; actual rain preserves "
            + "burning/damage and water extinguishes it.\n";
    }
}
