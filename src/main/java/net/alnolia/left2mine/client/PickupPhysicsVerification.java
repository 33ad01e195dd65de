/*
 * Runs a scripted client-side check, one step per call to tick(), of picking up a rifle from under
 * a top slab and dropping it against a fence. Tick 1 builds a small arena at y 180 and places the
 * rifle loot just above the floor beneath the slab. Until tick 40 the script appends position and
 * collision traces to a file. It then checks that the plain eye ray is blocked and aims at a
 * visible model point. It checks the outline and clicks use, confirming the pickup. A fresh rifle
 * is renamed and dropped toward a fence, and at tick 95 the script checks the hands and counts the
 * rifles, then returns true. server() blocks until the server work is done, so base and id set on
 * the server are ready for later client steps.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.phys.Vec3;

/** Verifies picking up a rifle resting under a slab and dropping it against a fence. */
final class PickupPhysicsVerification {
    /**
     * Advances on every call; nothing pauses it, because server() waits for its own work.
     */
    private static int age;
    /**
     * Network entity id, the same on the integrated server and the client, so both sides look the
     * loot up with it.
     */
    private static int id;
    private static net.minecraft.core.BlockPos base;
    private static String failure;
    private static final StringBuilder checks = new StringBuilder();

    /**
     * Returns true only at step 95, after the final screenshot; a failed check throws.
     */
    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        int t = ++age;
        if (t == 1) {
            server(p -> {
                var level = p.serverLevel();
                if (net.alnolia.left2mine.map.MapSavedData.get(level).inGame()) {
                    net.alnolia.left2mine.session.GameSessions.stop(level);
                }
                net.alnolia.left2mine.bot.BotRoster.clear(level);
                net.alnolia.left2mine.combat.CombatRuntime.cleanup(level);
                // The arena sits in the player's own column at y 180, whatever the terrain there.
                base = p.blockPosition().atY(180);
                // Clears a 9 by 10 area with a stone floor at y 179 and five air layers above it.
                for (int x = -4; x <= 4; x++) for (int z = -3; z <= 6; z++)
                        for (int y = -1; y <= 4; y++) {
                            level.setBlock(base.offset(x, y, z),
                                (y == -1 ? net.minecraft.world.level.block.Blocks.STONE
                                    : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 2);
                        }
                p.setGameMode(net.minecraft.world.level.GameType.ADVENTURE);
                p.getInventory().clearContent();
                net.alnolia.left2mine.bot.SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges();
                // Pitch 32 tilts the view down toward the rifle's spot two blocks ahead.
                p.teleportTo(level, base.getX() + 0.5, 180.0, base.getZ() + 0.5, 0.0f, 32.0f);
                level.setDayTime(6000L);
                // A top slab fills only the upper half of block y 180, so there is a half-block
                // gap beneath it.
                level.setBlock(base.offset(0, 0, 2), net.minecraft.world.level.block.Blocks.STONE_SLAB
                    .defaultBlockState().setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                        net.minecraft.world.level.block.state.properties.SlabType.TOP), 2);
                // At y 180.02 and z + 2.15 the rifle rests just above the floor, inside the gap
                // under the slab.
                var loot = net.alnolia.left2mine.combat.MapLoot.create(level,
                    net.alnolia.left2mine.combat.CombatContent.gun(
                        net.alnolia.left2mine.combat.WeaponSpec.M16).getDefaultInstance(),
                    base.getX() + 0.5, 180.02, base.getZ() + 2.15);
                net.alnolia.left2mine.combat.GunItem.initialize(loot.getItem());
                loot.rest(0, 0, 0);
                level.addFreshEntity(loot);
                id = loot.getId();
            });
        }
        // Steps 5, 10 and so on to 35 add seven trace lines to the .trace file next to the report,
        // recording the rifle's position, bounds and nearby collision boxes.
        if (t < 40 && t % 5 == 0) server(p -> {
            var loot = (net.alnolia.left2mine.combat.MapLoot) p.level().getEntity(id);
            try {
                java.nio.file.Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport")
                        + ".trace"), t + " pos=" + loot.position()
                    + " floor=" + p.level().getBlockState(base.offset(0, -1, 2))
                    + " bounds=" + loot.getBoundingBox()
                    + " terrain=" + net.alnolia.left2mine.ragdoll.RagdollCollisions.in(p.level())
                        .boxes(loot.getBoundingBox().inflate(0.3))
                    + "\n", java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        if (t == 40) {
            // Vanilla line of sight from the player to the loot must be blocked by the slab; the
            // rest of the pickup path has to work without it.
            server(p -> check(!p.hasLineOfSight(p.level().getEntity(id)),
                "Original entity-eye ray is blocked by the slab: player=" + p.getEyePosition()
                    + " item=" + p.level().getEntity(id).getEyePosition()
                    + " box=" + p.level().getEntity(id).getBoundingBox()));
            var item = (net.alnolia.left2mine.combat.MapLoot) mc.level.getEntity(id);
            // The first screenshot aims 0.08 above the loot origin; aimVisible then replaces that
            // aim.
            aim(item.position().add(0.0, 0.08, 0.0));
            try (var screenshot = Screenshot.takeScreenshot(
                    mc.getMainRenderTarget())) {
                screenshot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")
                    + "-before.png"));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            aimVisible(item);
        }
        // Three ticks after aiming, the client highlight must mark the rifle as outlined and
        // reachable.
        if (t == 43) check(mc.level.getEntity(id)
                instanceof net.alnolia.left2mine.combat.MapLoot item
                && net.alnolia.left2mine.client.InteractableHighlights.outlined(item)
                && net.alnolia.left2mine.client.InteractableHighlights.reachable(),
            "Visible rifle below the slab has the white pickup outline");
        // Sends a single use-key press, as a right-click would.
        if (t == 45) net.minecraft.client.KeyMapping.click(mc.options.keyUse.getKey());
        if (t == 55) {
            // After ten ticks the loot entity must be gone on the client and hotbar slot 0 must
            // hold the M16.
            check(mc.level.getEntity(id) == null && mc.player.getInventory().getItem(0)
                    .is(net.alnolia.left2mine.combat.CombatContent.gun(
                        net.alnolia.left2mine.combat.WeaponSpec.M16)),
                "Right-click on white outline equips the visible rifle below cover");
            server(p -> {
                // The fence goes one block in front of the player, between the player and the slab
                // spot.
                p.serverLevel().setBlock(base.offset(0, 0, 1),
                    net.minecraft.world.level.block.Blocks.OAK_FENCE.defaultBlockState(), 2);
                var stack = net.alnolia.left2mine.combat.CombatContent.gun(
                    net.alnolia.left2mine.combat.WeaponSpec.M16).getDefaultInstance();
                net.alnolia.left2mine.combat.GunItem.initialize(stack);
                p.getInventory().setItem(0, stack);
                net.alnolia.left2mine.bot.SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges();
            });
            // The drop direction follows this aim, toward the fence and a little above it.
            aim(new Vec3((double) base.getX() + 0.5, 181.25, (double) base.getZ() + 2.0));
        }
        if (t == 80) {
            check(mc.player.getMainHandItem().is(net.alnolia.left2mine.combat.CombatContent.gun(
                net.alnolia.left2mine.combat.WeaponSpec.M16)),
                "Rifle is equipped before the fence drop");
            server(p -> {
                var stack = p.getMainHandItem();
                // Renaming the held stack makes broadcastChanges send a slot update just before
                // the drop, which races with it.
                stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Drop race"));
                p.inventoryMenu.broadcastChanges();
            });
            // With false, only the selected stack's single item is dropped, not the whole stack.
            check(mc.player.drop(false), "Client executes the real Q-drop packet");
        }
        if (t == 95) {
            // The hand must stay empty even after the slot update from the rename arrives.
            check(mc.player.getMainHandItem().isEmpty(),
                "Client hand stays empty after the earlier update arrives, without switching slots");
            server(p -> {
                check(p.getMainHandItem().isEmpty(), "Server hand is empty");
                // Counts M16 loot entities within 8 blocks; exactly one shows that the fence drop
                // neither lost nor doubled the rifle.
                check(p.serverLevel().getEntitiesOfClass(
                        net.alnolia.left2mine.combat.MapLoot.class,
                        p.getBoundingBox().inflate(8.0),
                        e -> e.getItem().is(net.alnolia.left2mine.combat.CombatContent.gun(
                            net.alnolia.left2mine.combat.WeaponSpec.M16))).size() == 1,
                    "Fence drop produces exactly one physical rifle");
            });
            try (var screenshot = Screenshot.takeScreenshot(
                    mc.getMainRenderTarget())) {
                screenshot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport") + ".png"));
                return true;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return false;
    }

    /** Finds a point on the actual small model, not the conservative ray hitbox. */
    private static void aimVisible(net.alnolia.left2mine.combat.MapLoot item) {
        var mc = Minecraft.getInstance();
        var renderer = (net.alnolia.left2mine.client.MapLootRenderer)
            mc.getEntityRenderDispatcher().getRenderer(item);
        for (float pitch = 25.0f; pitch < 80.0f; pitch += 0.5f) {
            for (float yaw = -15.0f; yaw <= 15.0f; yaw += 0.5f) {
                var hit = renderer.pickAim(item, mc.player.getEyePosition(),
                    Vec3.directionFromRotation(pitch, yaw), 12.0,
                    net.alnolia.left2mine.client.InteractableHighlights.WHITE_AIM_ERROR_SQR);
                if (hit != null && net.alnolia.left2mine.combat.PickupSight.visible(
                        mc.player, hit.point())) {
                    aim(hit.point());
                    return;
                }
            }
        }
        throw new IllegalStateException("No visible model point in the fixture: player="
            + mc.player.getEyePosition() + " item=" + item.position()
            + " ready=" + item.pickupReady());
    }

    /**
     * The yaw from atan2(-dx, dz) gives 0 for a point straight in +z and -90 for one in +x; the
     * pitch is the negative of the elevation, so a point below the eye gives a positive pitch.
     */
    private static void aim(Vec3 point) {
        var p = Minecraft.getInstance().player;
        var delta = point.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
        // Setting the previous rotations too stops the rendered view from blending toward the old
        // angles.
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
    }

    /**
     * Blocks the client until the work finishes, so a failed check on the server resurfaces from
     * join as an exception on the client.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> work) {
        var mc = Minecraft.getInstance();
        var uuid = mc.player.getUUID();
        mc.getSingleplayerServer().submit(() ->
            work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid))).join();
    }

    /**
     * Not synchronized; calls from the server run while the client waits in join, so appends do
     * not overlap.
     */
    private static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException(text);
        checks.append("PASS: ").append(text).append('\n');
    }

    static String report() {
        return checks.toString();
    }
}
