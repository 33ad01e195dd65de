/*
 * Runs Hunter pounce trials on the integrated server while the client side only polls. tick()
 * marks the test as started, rethrows any stored failure and reports done. The level-tick handler
 * is gated by the left2mine.pounceFlightOnly system property. It builds an arena for the current
 * CASES row, spawns a Hunter aimed at the player, then watches each tick for launch, flight and
 * capture, appending measurements to results. A capture moves on to the next row, while a landing
 * without capture or more than 100 ticks stores a failure. The two threads share state through
 * static fields, with the flags volatile.
 */
package net.alnolia.left2mine.client;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class PounceFlightVerification {
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    private static final StringBuilder results = new StringBuilder();
    /**
     * Rows are {horizontal distance, target height over start}; for example {12, -3} puts the
     * Hunter 3 blocks above a player 12 blocks away.
     */
    private static final int[][] CASES = {{5, 0}, {12, 0}, {19, 0}, {12, 3}, {12, -3}};
    private static int scenario, ticks, flight;
    private static SpecialInfected hunter;
    private static Vec3 target, launch;
    private static double closest, apex;
    /**
     * Arena origin, fixed 50 blocks above the player's first position and reused for every
     * scenario.
     */
    private static BlockPos base;

    static boolean tick() {
        started = true;
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return done;
    }

    static String report() {
        return "PASS: Actual AI pounces in integrated-server world.\n" + results;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Acts only on the overworld server tick, only after the client has called tick(), and
        // only while no result is final.
        if (!Boolean.getBoolean("left2mine.pounceFlightOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()
                || level.players().isEmpty()) {
            return;
        }
        ServerPlayer p = level.players().getFirst();
        try {
            if (hunter == null) {
                // Base is set only once, so later scenarios rebuild at the same spot even after
                // the player has been teleported.
                if (base == null) {
                    base = p.blockPosition().above(50);
                }
                SurvivorRuntime.reset(p);
                p.setGameMode(GameType.ADVENTURE);
                p.getAbilities().invulnerable = true;
                int distance = CASES[scenario][0], height = CASES[scenario][1];
                // Clears a 30 by 11 by 21 box to air with a stone floor at y -5; flag 2 sends the
                // block updates to clients.
                for (int x = -4; x <= 25; x++) {
                    for (int z = -5; z <= 5; z++) {
                        for (int y = -5; y <= 15; y++) {
                            level.setBlock(base.offset(x, y, z),
                                    (y == -5 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                        }
                    }
                }
                // A negative height raises the start instead of lowering the target: height 3
                // gives start 0 and target 3, while height -3 gives start 3 and target 0. Each end
                // gets a stone pad one block below it.
                int startY = Math.max(0, -height), targetY = Math.max(0, height);
                for (int x = -2; x <= 1; x++) {
                    for (int z = -2; z <= 2; z++) {
                        level.setBlock(base.offset(x, startY - 1, z), Blocks.STONE.defaultBlockState(), 2);
                    }
                }
                for (int x = distance - 2; x <= distance + 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        level.setBlock(base.offset(x, targetY - 1, z), Blocks.STONE.defaultBlockState(), 2);
                    }
                }
                // The player stands at the centre of the target pad with movement zeroed.
                target = new Vec3(base.getX() + distance + .5, base.getY() + targetY, base.getZ() + .5);
                p.teleportTo(level, target.x, target.y, target.z, 90, 0);
                p.setDeltaMovement(Vec3.ZERO);
                hunter = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(level);
                hunter.setPos(base.getX() + .5, base.getY() + startY, base.getZ() + .5);
                hunter.setTarget(p);
                // PounceTicks is set to 29 by saving and reloading the Hunter's additional data
                // before it joins the level.
                CompoundTag tag = new CompoundTag();
                hunter.addAdditionalSaveData(tag);
                tag.putInt("PounceTicks", 29);
                hunter.readAdditionalSaveData(tag);
                level.addFreshEntity(hunter);
                ticks = 0;
                flight = 0;
                launch = null;
                // Measurements are reset per scenario and the handler returns, so the Hunter acts
                // from the next tick.
                closest = Double.MAX_VALUE;
                apex = 0;
                return;
            }
            ticks++;
            // Action 2 marks the pounce start; the launch position and velocity are logged once
            // per scenario.
            if (launch == null && hunter.action() == 2) {
                launch = hunter.position();
                results.append("Launch ").append(CASES[scenario][0]).append("m, height ").append(CASES[scenario][1])
                        .append(": velocity ").append(hunter.getDeltaMovement()).append('\n');
            }
            if (launch != null) {
                flight++;
                closest = Math.min(closest, hunter.position().distanceTo(target));
                // Apex is the highest point above launch height, and closest is the nearest
                // approach to the player's feet position.
                apex = Math.max(apex, hunter.getY() - launch.y);
                // A capture ends the scenario. Clearing hunter makes the next tick build the next
                // arena, and done is set after the fifth row.
                if (hunter.victimId() == p.getId()) {
                    results.append("Captured at ").append(flight).append(" ticks, apex ").append(apex)
                            .append(" blocks, nearest feet ").append(closest).append(" blocks\n");
                    hunter.discard();
                    hunter = null;
                    if (++scenario == CASES.length) {
                        done = true;
                        SurvivorRuntime.reset(p);
                    }
                    return;
                }
                // Touching ground counts as a miss only after more than three flight ticks.
                if (hunter.onGround() && flight > 3) {
                    throw new IllegalStateException("Missed case " + scenario + ": nearest=" + closest + ", landed="
                            + hunter.position() + ", target=" + target + "\n" + results);
                }
            }
            // ticks counts from the Hunter's spawn, including the time before launch.
            if (ticks > 100) {
                throw new IllegalStateException("Pounce timeout case " + scenario + "\n" + results);
            }
        } catch (Exception e) {
            // Stored as text so the client's next tick() rethrows it; a stored failure also stops
            // any further handler runs.
            failure = e.toString();
        }
    }
}
