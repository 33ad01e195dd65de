/*
 * Drives a client-tick sequence that screenshots the player holding each weapon from both sides.
 * tick advances its counter only while no server task is pending, and each weapon owns a 20-tick
 * window. In that window the integrated server puts the item in slot 0, the client confirms the
 * synced hand item, and a detached armor stand serves as the camera for a right-hand and a
 * left-hand capture. Exceptions thrown on the server thread are stored and rethrown on the next
 * client tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.WeaponSpec;

final class ThirdPersonGripVerification {
    /**
     * Pairs the name used in screenshot file names with the item placed in the hand.
     */
    private record Weapon(String name, Item item) {}

    /**
     * Order decides each weapon's window: index i covers counter values 20i+1 to 20i+20.
     */
    private static final List<Weapon> WEAPONS = weapons();
    /**
     * Fixed arena centre; the floor, the player and both camera positions are placed relative to
     * it.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5D, 200.0D, -960.5D);
    /**
     * Names of written screenshots; the final check expects two per weapon.
     */
    private static final List<String> captures = new ArrayList<>();
    /**
     * Counts only calls made while no server task is pending.
     */
    private static int tick;
    /**
     * Ticks spent waiting on the current server task; server resets it, and tick fails once it
     * passes 100.
     */
    private static int wait;
    /**
     * Written on the server thread and read on the client thread; failure holds the text of any
     * exception from a server task.
     */
    private static volatile boolean pending;
    private static volatile String failure;

    /**
     * Returns true once every weapon has both captures and the view is restored, and false while
     * work remains; throws on a failed check, a server-task exception or a sync timeout.
     */
    static boolean tick() throws Exception {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // The tick counter is frozen while waiting, so phase numbers after phase 0 count from
            // when the server task finishes.
            if (++wait > 100) throw new IllegalStateException("Grip review inventory sync timed out");
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        int now = ++tick;
        // One-time client setup: hiding the GUI keeps it out of captures, and the carried-item
        // packet makes the server agree on slot 0.
        if (now == 1) {
            mc.options.hideGui = true;
            mc.player.getInventory().selected = 0;
            mc.getConnection().send(new ServerboundSetCarriedItemPacket(0));
            mc.player.setYRot(0.0F); mc.player.yRotO = 0.0F;
            mc.player.setXRot(0.0F); mc.player.xRotO = 0.0F;
        }
        // Example: now = 35 gives index 1 and phase 14, the left capture of the second weapon.
        int index = (now - 1) / 20, phase = (now - 1) % 20;
        if (index < WEAPONS.size()) {
            Weapon weapon = WEAPONS.get(index);
            if (phase == 0) server(p -> {
                // Only the first weapon's task builds the arena: noon, clear weather, a 17x17
                // smooth-stone floor with five air blocks cleared above each column, then the
                // teleport.
                if (index == 0) {
                    ServerLevel level = p.serverLevel();
                    level.setDayTime(6000L);
                    level.setWeatherParameters(6000, 0, false, false);
                    for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
                        BlockPos pos = BlockPos.containing(ORIGIN).offset(x, 0, z);
                        level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                    }
                    p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0.0F, 0.0F);
                }
                // Clearing first leaves the new weapon as the only item, and broadcastChanges
                // pushes the slot to the client before the phase-4 check.
                p.getInventory().clearContent();
                p.getInventory().selected = 0;
                p.getInventory().setItem(0, new ItemStack(weapon.item));
                p.inventoryMenu.broadcastChanges();
            });
            if (phase == 4) {
                check(mc.player.getMainHandItem().is(weapon.item), "Client holds " + weapon.name
                    + " (selected=" + mc.player.getInventory().selected
                    + ", main=" + mc.player.getMainHandItem()
                    + ", slot0=" + mc.player.getInventory().getItem(0) + ")");
                // Set the hand before moving the camera, so the capture four ticks later renders
                // the right-hand pose from the -x side.
                mc.options.mainHand().set(HumanoidArm.RIGHT);
                sideCamera(-2.3D);
            }
            if (phase == 8) capture(weapon.name, "right");
            // The left hand is mirrored, so the camera moves to the +x side for it.
            if (phase == 10) { mc.options.mainHand().set(HumanoidArm.LEFT); sideCamera(2.3D); }
            if (phase == 14) capture(weapon.name, "left");
            return false;
        }
        // Restores the player's own view and settings before the count check, so a failure there
        // still leaves the client in its normal view.
        mc.setCameraEntity(mc.player);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.mainHand().set(HumanoidArm.RIGHT);
        mc.options.hideGui = false;
        check(captures.size() == WEAPONS.size() * 2, "Both side views captured for every weapon");
        return true;
    }

    private static void sideCamera(double x) {
        Minecraft mc = Minecraft.getInstance();
        // The stand is never added to the level; it only supplies a position and rotation for the
        // renderer.
        ArmorStand camera = new ArmorStand(mc.level, ORIGIN.x + x, ORIGIN.y, ORIGIN.z + 0.2D);
        // Places the eye, not the feet, 1.4 above the origin.
        camera.setPos(ORIGIN.x + x, ORIGIN.y + 1.4D - camera.getEyeHeight(), ORIGIN.z + 0.2D);
        // Matching the previous position keeps interpolation from sliding the view in from
        // elsewhere.
        camera.xo = camera.getX(); camera.yo = camera.getY(); camera.zo = camera.getZ();
        // Aims at a point 1.3 up and 0.3 along z from the origin. For x = -2.3 the offset is about
        // (2.3, -0.1, 0.1), giving yaw atan2(-2.3, 0.1) ≈ -87.5°, which faces +x, and a pitch of
        // about 2.5° downward.
        Vec3 direction = ORIGIN.add(0.0D, 1.3D, 0.3D).subtract(camera.getEyePosition());
        camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
            Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
        // Previous and head rotations are copied too, so the first rendered frame already uses the
        // final angles.
        camera.yRotO = camera.getYRot(); camera.yHeadRotO = camera.getYRot();
        camera.yHeadRot = camera.getYRot(); camera.xRotO = camera.getXRot();
        // First person from the stand's eyes shows the player's own model from outside.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
    }

    private static void capture(String weapon, String side) throws Exception {
        String name = "grip-" + weapon + "-" + side + ".png";
        // The image is closed by try-with-resources; the file goes beside the report path, so the
        // left2mine.combatClientReport property must be set.
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                .resolveSibling(name));
        }
        // Reached only after the write succeeds.
        captures.add(name);
    }

    private static void server(Consumer<ServerPlayer> action) {
        // pending keeps tick waiting until the task ends; wait restarts for this task's timeout.
        pending = true; wait = 0;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // The server-side player is looked up by the client player's UUID when the task runs.
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }

    /**
     * Guns come first, one per WeaponSpec value, then each registered melee item; the result is
     * immutable.
     */
    private static List<Weapon> weapons() {
        ArrayList<Weapon> list = new ArrayList<>();
        for (WeaponSpec spec : WeaponSpec.values()) list.add(new Weapon(spec.id, CombatContent.gun(spec)));
        CombatContent.MELEE.forEach(melee -> list.add(new Weapon(melee.get().spec.id(), melee.get())));
        return List.copyOf(list);
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    static String report() {
        return "PASS: Captured both hands in third person for all " + WEAPONS.size()
            + " weapon models after live inventory sync: " + String.join(", ", captures) + "\n";
    }

    private ThirdPersonGripVerification() {}
}
