/*
 * Runs a scripted client-side check, one call per tick, that drops three equipment pickups near
 * the player and throws IllegalStateException at the first expectation that fails. Tick 1 places a
 * stone slab and spawns the pickups on the server thread, handing their entity ids over through a
 * volatile field; later ticks look them up in the client level. After every pickup has stayed
 * still and resting for six ticks, the script checks that their rendered geometry does not
 * animate, that they hold position for twenty ticks, that removing the slab lets one fall, and
 * that right-clicking another collects it. tick returns true only once the whole sequence has
 * passed.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.MapLoot;

/** Proves dropped equipment settles instead of floating. */
final class MapLootVerification {
    /**
     * Written inside the server task and read on client ticks, so both fields are volatile;
     * failure carries the server task's exception text for the next client tick to rethrow.
     */
    private static volatile List<Integer> ids;
    private static volatile String failure;
    /**
     * Kept so the slab can be removed twenty ticks after settling.
     */
    private static BlockPos slab;
    private static List<Vec3> settled;
    /**
     * Largest drift seen in the resting window, logged when the check passes.
     */
    private static double maximumDrift;
    /**
     * First tick of an unbroken run in which all pickups were still and resting, or 0 while no run
     * is open.
     */
    private static int readyAt;
    /**
     * Tick at which the quiet window completed, or 0 until then; every later phase is timed from
     * it.
     */
    private static int settledAt;
    /**
     * Previous tick's positions, in the same order as ids, used to detect movement.
     */
    private static List<Vec3> lastSettlingPositions;

    static boolean tick(int tick) {
        var mc = Minecraft.getInstance();
        // Rethrows a server-side failure on the client, where the caller sees it.
        if (failure != null) throw new IllegalStateException(failure);
        if (tick == 1) {
            mc.player.setXRot(30.0F);
            mc.player.xRotO = 30.0F;
        }
        if (tick == 1) mc.getSingleplayerServer().execute(() -> {
            try {
                var level = mc.getSingleplayerServer().overworld();
                var player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                var found = new ArrayList<Integer>();
                var types = List.of(CombatContent.PISTOL.get(), CombatContent.FIRST_AID.get(), CombatContent.PILLS.get());
                // Offset (1, 0, 2) lies under the third pickup, spawned at x + 1 and z + 2, so the
                // pills land on the slab.
                slab = player.blockPosition().offset(1, 0, 2);
                level.setBlock(slab, Blocks.STONE_SLAB.defaultBlockState(), Block.UPDATE_ALL);
                for (int i = 0; i < types.size(); i++) {
                    // Index 0..2 gives x offsets -1, 0 and +1, two blocks above the player.
                    var pickup = MapLoot.create(level, new ItemStack(types.get(i)),
                        player.getX() + i - 1.0, player.getY() + 2.0, player.getZ() + 2.0);
                    // A small upward and sideways push makes each pickup fly and come back to
                    // rest.
                    pickup.setDeltaMovement(0.0D, 0.15D, 0.025D);
                    check(level.addFreshEntity(pickup), "Pickup spawned");
                    found.add(pickup.getId());
                }
                ids = List.copyOf(found);
            } catch (Exception e) {
                failure = e.toString();
            }
        });
        if (tick >= 50 && settledAt == 0) {
            check(ids != null, "Spawned pickups tracked");
            var positions = ids.stream().map(id -> loot(id).position()).toList();
            // On the first pass there is no earlier sample, so still starts false and readyAt
            // stays 0.
            var still = lastSettlingPositions != null;
            for (int i = 0; still && i < positions.size(); i++) {
                // A squared distance below 1e-12 means each pickup moved less than 1e-6 blocks
                // since the last tick.
                still = positions.get(i).distanceToSqr(lastSettlingPositions.get(i)) < 1.0e-12D;
            }
            lastSettlingPositions = positions;
            if (still && ids.stream().allMatch(id -> loot(id).resting())) {
                // All pickups must be still and resting before the quiet window starts.
                if (readyAt == 0) readyAt = tick;
            } else readyAt = 0;
            // Throws at tick 200 if the pickups have not settled by then.
            check(tick < 200, "Physical pickups settle within the bounded wait");
            // With readyAt = 60 this returns false through tick 65; at tick 66 settledAt becomes
            // 66 and the same call continues into the checks below.
            if (readyAt <= 0 || tick < readyAt + 6) return false;
            settledAt = tick;
        }
        if (settledAt > 0 && tick == settledAt) {
            check(ids != null, "Spawned pickups tracked");
            settled = new ArrayList<>();
            for (int id : ids) {
                var loot = loot(id);
                // Age must equal Short.MIN_VALUE, the value the message calls unlimited life.
                check(loot.onGround() && loot.getAge() == Short.MIN_VALUE,
                    "Unlimited-life pickup has fallen and settled");
                settled.add(loot.position());
                var first = geometry(loot, 0.0F);
                check(!first.isEmpty(), "Pickup model rendered vertices");
                // Ending on 0.0 checks that geometry returns unchanged when the partial tick rolls
                // over.
                for (float partial : new float[] {0.1F, 0.5F, 0.99F, 0.0F}) {
                    check(geometryDelta(first, geometry(loot, partial)) < 1.0e-6F,
                            "Pickup geometry is stable across partial-tick rollover; item="
                            + loot.getItem() + ", delta=" + geometryDelta(first, geometry(loot, partial)));
                }
                // A copied pickup must keep the same rendered model.
                check(geometryDelta(first, geometry(loot.copy(), 0.5F)) < 1.0e-6F,
                        "Pickup particle copies keep the same appearance");
                // A larger stack must still render a single model copy.
                var stacked = loot.copy();
                // A count of 64 must leave vertex count and positions unchanged; extra copies
                // would make geometryDelta return infinity.
                var oversized = stacked.getItem().copy();
                oversized.setCount(64);
                stacked.setItem(oversized);
                check(geometryDelta(first, geometry(stacked, 0.5F)) < 1.0e-6F,
                        "Equipment stack count must not multiply rendered model copies");
            }
            // An ordinary dirt item entity, never added to the level, must render differently at
            // partial 0 and 0.9.
            var vanilla = new ItemEntity(mc.level, 0.0D, 0.0D, 0.0D, new ItemStack(Items.DIRT));
            check(!geometry(vanilla, 0.0F).equals(geometry(vanilla, 0.9F)),
                    "Ordinary dropped items retain vanilla animation");
        }
        // For twenty ticks after settling, each pickup must stay within 0.003 blocks of its
        // recorded position.
        if (settledAt > 0 && tick > settledAt && tick <= settledAt + 20) {
            for (int i = 0; i < ids.size(); i++) {
                var drift = loot(ids.get(i)).position().distanceTo(settled.get(i));
                maximumDrift = Math.max(maximumDrift, drift);
                check(drift < 0.003D, "Resting pickup drift: " + drift + " blocks for " + ids.get(i)
                    + " at tick " + tick + "; velocity=" + loot(ids.get(i)).getDeltaMovement());
            }
        }
        // The slab is removed on the server thread, where the world is changed.
        if (settledAt > 0 && tick == settledAt + 20) {
            mc.getSingleplayerServer().execute(() -> mc.getSingleplayerServer().overworld()
                    .setBlock(slab, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
        }
        if (settledAt > 0 && tick == settledAt + 45) {
            // The pills drop once the slab is gone; the medkit is then picked up by right-click.
            var pills = loot(ids.get(2));
            // A default stone slab is a bottom half-slab, so the pills must end exactly 0.5 blocks
            // below their settled height.
            check(pills.onGround() && Math.abs(pills.getY() - (settled.get(2).y - 0.5D)) < 0.001D,
                    "Removing support lets the pickup fall normally");
            var medkit = loot(ids.get(1));
            check(mc.gameMode.interact(mc.player, medkit, InteractionHand.MAIN_HAND).consumesAction(),
                    "Right-click pickup accepted");
        }
        if (settledAt > 0 && tick == settledAt + 55) {
            // Inventory index 2 must now hold the medkit, and its entity must be gone from the
            // client level.
            check(mc.player.getInventory().getItem(2).is(CombatContent.FIRST_AID.get()),
                    "Medkit reaches its normal equipment slot");
            check(mc.level.getEntity(ids.get(1)) == null, "Collected pickup removed");
            LogUtils.getLogger().info("Pickup verification maximum resting drift: {} blocks", maximumDrift);
            return true;
        }
        return false;
    }

    private static MapLoot loot(int id) {
        // Throws when the id is missing or belongs to another entity type, since instanceof fails
        // on null.
        var entity = Minecraft.getInstance().level.getEntity(id);
        check(entity instanceof MapLoot, "Pickup exists on client: " + id);
        return (MapLoot) entity;
    }

    /**
     * Runs the entity's normal renderer at the given partial tick into a Points recorder and
     * returns every vertex position as flat x, y, z floats.
     */
    static List<Float> geometry(ItemEntity loot, float partial) {
        var points = new Points();
        EntityRenderer<? super ItemEntity> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(loot);
        // Every render type maps to the same recorder, and the new PoseStack starts at identity,
        // so positions are model-relative.
        renderer.render(loot, loot.getYRot(), partial, new PoseStack(), type -> points,
                LightTexture.FULL_BRIGHT);
        return points.values;
    }

    private static float geometryDelta(List<Float> a, List<Float> b) {
        float delta = 0.0F;
        // A different vertex count counts as an infinite difference, so added or missing quads
        // always fail the threshold.
        if (a.size() != b.size()) return Float.POSITIVE_INFINITY;
        for (int i = 0; i < a.size(); i++) {
            delta = Math.max(delta, Math.abs(a.get(i) - b.get(i)));
        }
        return delta;
    }

    /** Records vertex positions only; all other attributes are ignored. */
    private static final class Points implements VertexConsumer {
        /**
         * Three floats per vertex, in render order.
         */
        final List<Float> values = new ArrayList<>();
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            values.add(x);
            values.add(y);
            values.add(z);
            return this;
        }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /**
     * Every failed expectation ends the check with its message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private MapLootVerification() {}
}
