/*
 * Runs a client-side check, one step per tick() call, that a carryable can be picked up when part
 * of it shows past a fence even though the server's eye line-of-sight test fails, and that pickup
 * is refused through a solid wall or out of reach. Seven scenarios each rebuild an arena at y 180,
 * spawn a gas can or propane object just behind an oak fence, aim at a visible point and press
 * use; scenarios 4 to 6 rotate its body first. A wall step and a distance step follow on the same
 * age counter. server() blocks until each action has run, so server and client checks interleave
 * in order.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.PickupSight;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

import org.joml.Quaternionf;

final class CarryablePickupVerification {
    /**
     * Reset only between pickup scenarios, so the wall and distance steps at ticks 85 to 122 keep
     * counting on from scenario 6's tick 56.
     */
    private static int age;
    private static int scenario;
    /**
     * Entity id looked up in both the server and client level to reach the same carryable.
     */
    private static int id;
    private static BlockPos base;
    private static final StringBuilder checks = new StringBuilder();

    static boolean tick() {
        var mc = Minecraft.getInstance();
        int t = ++age;
        // Gas cans run in scenarios 0, 1, 4 and 5; propane runs in 2, 3 and 6.
        CarryableKind kind = scenario >= 2 && scenario != 4 && scenario != 5 ? CarryableKind.PROPANE : CarryableKind.GAS_CAN;
        // Scenarios 1 and 3 start with a pistol in slot 0; all others start empty-handed.
        boolean empty = scenario >= 4 || scenario % 2 == 0;
        if (t == 1) server(p -> {
            var level = p.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            net.alnolia.left2mine.survival.SurvivorState.clear(p);
            base = p.blockPosition().atY(180);
            // Clears a 9 by 11 by 6 block box with a stone floor at y 179, so player and object
            // stand at y 180.
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 6; z++) for (int y = -1; y <= 4; y++) {
                BlockPos q = base.offset(x, y, z);
                level.setBlock(q, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            p.setGameMode(net.minecraft.world.level.GameType.ADVENTURE);
            p.getInventory().clearContent();
            if (!empty) p.getInventory().setItem(0, CombatContent.PISTOL.get().getDefaultInstance());
            SurvivorActor.select(p, 0);
            p.inventoryMenu.broadcastChanges();
            // Starts facing +Z with yaw 0 and pitched 25 degrees downward.
            p.teleportTo(level, base.getX() + 0.5, 180, base.getZ() + 0.5, 0, 25);
            level.setDayTime(6000);
            // The fence fills the block two ahead; the object at z + 3.3 lies 0.3 beyond that
            // block's far edge, and starts at 180.02, just above the floor.
            level.setBlock(base.offset(0, 0, 2), Blocks.OAK_FENCE.defaultBlockState(), 2);
            var item = CarryableEntity.create(level, kind.item().getDefaultInstance(),
                    new Vec3(base.getX() + 0.5, 180.02, base.getZ() + 3.3));
            // Scenarios 4 to 6 put a rotated body on the item: a 45-degree yaw turn for 4, a
            // 90-degree roll on X otherwise.
            if (scenario >= 4) {
                // The rotation is applied by saving the entity, writing the bodyQx to bodyQw
                // quaternion fields and loading it back before it joins the level.
                var tag = new CompoundTag();
                item.saveWithoutId(tag);
                Quaternionf q = scenario == 4 ? new Quaternionf().rotateY(0.7853982f)
                        : new Quaternionf().rotateX((float) (Math.PI / 2));
                tag.putFloat("bodyQx", q.x);
                tag.putFloat("bodyQy", q.y);
                tag.putFloat("bodyQz", q.z);
                tag.putFloat("bodyQw", q.w);
                item.load(tag);
            }
            level.addFreshEntity(item);
            id = item.getId();
        });
        if (t == 40) server(p -> {
            var item = (CarryableEntity) p.level().getEntity(id);
            check(item.onGround(), kind + " is on the floor");
            // Confirms vanilla line of sight to the entity is blocked, so a pickup here must come
            // from a visible body point.
            check(!p.hasLineOfSight(item), "Fence blocks old entity-eye visibility check for " + kind);
        });
        if (t == 40) {
            var item = mc.level.getEntity(id);
            var box = item.getBoundingBox();
            // Aims 0.025 inside the +X edge and near face of the axis-aligned box, half a block
            // above its bottom.
            if (scenario < 4) aim(new Vec3(box.maxX - 0.025, box.minY + 0.5, box.minZ + 0.025));
            else aimVisible((CarryableEntity) item);
        }
        if (t == 44) {
            check(mc.player.getMainHandItem().isEmpty() == empty,
                    "Correct starting hand: " + (empty ? "empty" : "pistol"));
            check(InteractableHighlights.outlined(mc.level.getEntity(id)) && InteractableHighlights.reachable(),
                    kind + " visible beside fence has a white outline");
            // Saves the frame to the report path plus -before-<scenario>.png ahead of the click.
            screenshot("before-" + scenario);
            KeyMapping.click(mc.options.keyUse.getKey());
        }
        if (t == 56) {
            check(mc.player.getMainHandItem().is(kind.item()),
                    kind + " right-click through visible fence gap with " + (empty ? "empty hand" : "pistol"));
            server(p -> {
                // The entity must be gone from the server level and sit in the main hand, so
                // exactly one pickup happened and no copy remained.
                check(p.level().getEntity(id) == null && p.getMainHandItem().is(kind.item()),
                        "One authoritative pickup, no duplicate");
                CombatRuntime.cleanup(p.serverLevel());
            });
            // After scenario 6, age is not reset, so the wall step follows on the same count.
            if (++scenario < 7) { age = 0; return false; }
            server(p -> {
                p.getInventory().clearContent();
                SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges();
                var item = CarryableEntity.create(p.serverLevel(), CarryableKind.GAS_CAN.item().getDefaultInstance(),
                        new Vec3(base.getX() + 0.5, 180.02, base.getZ() + 3.3));
                p.serverLevel().addFreshEntity(item);
                id = item.getId();
                // Fills a 3 by 3 stone wall on the fence row, x -1 to 1 and y 0 to 2, replacing
                // the fence between player and can.
                for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) p.level().setBlock(base.offset(x, y, 2),
                        Blocks.STONE.defaultBlockState(), 2);
            });
        }
        if (t == 85) aim(mc.level.getEntity(id).getBoundingBox().getCenter());
        if (t == 89) {
            var item = mc.level.getEntity(id);
            check(!InteractableHighlights.outlined(item), "Solid wall cannot show a pickup outline");
            KeyMapping.click(mc.options.keyUse.getKey());
            // Besides the normal use click, two interactAt requests go out directly, with hit
            // points at the can's center and at the player's eye; neither may succeed through the
            // wall.
            mc.gameMode.interactAt(mc.player, item, new net.minecraft.world.phys.EntityHitResult(item,
                    item.getBoundingBox().getCenter()), InteractionHand.MAIN_HAND);
            mc.gameMode.interactAt(mc.player, item, new net.minecraft.world.phys.EntityHitResult(item,
                    mc.player.getEyePosition()), InteractionHand.MAIN_HAND);
        }
        if (t == 97) {
            check(mc.player.getMainHandItem().isEmpty(),
                    "Right-click and forged interaction points cannot collect through a solid wall");
            server(p -> {
                for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) p.level().setBlock(base.offset(x, y, 2),
                        Blocks.AIR.defaultBlockState(), 2);
                // Moves the player back to z - 1, leaving the can 4.3 blocks away along Z: visible
                // but outside reach.
                p.teleportTo(p.serverLevel(), base.getX() + .5, 180, base.getZ() - 1, 0, 20);
            });
        }
        if (t == 110) aim(mc.level.getEntity(id).getBoundingBox().getCenter());
        if (t == 114) {
            // Outlined but not reachable is the far state that the message calls blue.
            check(InteractableHighlights.outlined(mc.level.getEntity(id)) && !InteractableHighlights.reachable(),
                    "Distant visible can stays blue");
            KeyMapping.click(mc.options.keyUse.getKey());
        }
        if (t == 122) {
            check(mc.player.getMainHandItem().isEmpty(), "Right-click cannot collect out of reach");
            server(p -> CombatRuntime.cleanup(p.serverLevel()));
            return true;
        }
        return false;
    }

    /**
     * Pitch runs from 15 to 59.75 on the outer loop and yaw from -12 to 12 on the inner, up to 180
     * by 97 rays, so the lowest pitch with a body hit within the white aim error that PickupSight
     * reports visible wins; throws if none does.
     */
    private static void aimVisible(CarryableEntity item) {
        var mc = Minecraft.getInstance();
        // Scan a 0.25-degree view grid for a point on the rotated body that the player can see past the fence.
        for (float pitch = 15; pitch < 60; pitch += 0.25f)
            for (float yaw = -12; yaw <= 12; yaw += 0.25f) {
                var rotation = net.minecraft.world.phys.Vec3.directionFromRotation(pitch, yaw);
                var hit = CarryableRenderer.pickAim(item, mc.player.getEyePosition(), rotation, InteractableHighlights.AIM_RANGE,
                        InteractableHighlights.WHITE_AIM_ERROR_SQR);
                if (hit != null && PickupSight.visible(mc.player, hit.point())) {
                    aim(hit.point());
                    // check(true) only records which rotated scenario found a point.
                    check(true, "Visible point on rotated " + item.kind() + " scenario " + scenario);
                    return;
                }
            }
        throw new IllegalStateException("No visible rotated body point");
    }

    private static void screenshot(String name) {
        var mc = Minecraft.getInstance();
        // try-with-resources closes the captured image once it is written.
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport") + "-" + name + ".png"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Same yaw and pitch math as the interaction check: a point 1 up and 1 ahead gives pitch -45,
     * and the old rotations are matched to skip interpolation.
     */
    private static void aim(Vec3 point) {
        var p = Minecraft.getInstance().player;
        Vec3 d = point.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
    }

    /**
     * join blocks the client thread until the server has run the work, so a failed server-side
     * check is rethrown on the client through join.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> work) {
        var mc = Minecraft.getInstance();
        UUID uuid = mc.player.getUUID();
        mc.getSingleplayerServer().submit(() -> work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid)))
                .join();
    }

    /**
     * Each pass rewrites the whole list to the report path plus .checks; a failure throws before
     * anything is recorded.
     */
    private static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException(text);
        checks.append("PASS: ").append(text).append('\n');
        try {
            Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport") + ".checks"), checks);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String report() { return checks.toString(); }
}
