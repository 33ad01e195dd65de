/*
 * Runs a tick-by-tick client check that muzzle flashes render for every WeaponSpec, first held in
 * the right hand and then in the left. tick() equips each gun on the integrated server, sets a
 * camera angle, fires, and then sets `capture` to the slot's name. frame() must run after that
 * frame renders: it consumes `capture`, screenshots the frame, measures the brightest near-white
 * pixel in the gun's side of the screen, saves the image and records the name. Exceptions thrown
 * inside server tasks are stored and rethrown on the next tick. report() sums up the capture count
 * and the weakest peak.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;

final class MuzzleFlashVerification {
    /**
     * Names take the form "gun id-hand", so a repeated capture of one combination adds nothing;
     * the final check expects exactly 18 entries.
     */
    private static final Set<String> captured = new HashSet<>();
    /**
     * Volatile because it is written from a server-thread task and read on the client tick.
     */
    private static volatile String failure;
    /**
     * Hands a pending screenshot name from tick() to frame(); null means nothing to capture.
     */
    private static String capture;
    /**
     * Starts at the top of the 0 to 255 range and is only lowered by each measured peak.
     */
    private static int minimumPeak = 255;

    static boolean tick(int tick) {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft mc = Minecraft.getInstance();
        // Each weapon/hand combination gets a 24-tick slot: equip, aim, then fire
        int index = (tick - 1) / 24;
        // Within a slot, phase 0 equips, phase 10 aims and phase 12 fires and checks; the other
        // phases only wait for sync and rendering.
        int phase = (tick - 1) % 24;
        WeaponSpec[] guns = WeaponSpec.values();
        // For example, tick 1 gives index 0 and phase 0. Once index reaches twice the weapon
        // count, both hand passes are done, and the main hand is set back to right.
        if (index >= guns.length * 2) {
            check(captured.size() == 18,
                    "All nine weapons captured for both hands");
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            return true;
        }
        WeaponSpec gun = guns[index % guns.length];
        // The first pass over all guns uses the right hand and the second pass the same order with
        // the left.
        HumanoidArm arm = index < guns.length
                ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (phase == 0) {
            mc.options.mainHand().set(arm);
            UUID id = mc.player.getUUID();
            // Inventory changes are made on the server thread; the carried-item packet makes the
            // client select the same hotbar slot.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var player = mc.getSingleplayerServer()
                            .getPlayerList().getPlayer(id);
                    ItemStack stack = CombatContent.gun(gun)
                            .getDefaultInstance();
                    GunItem.initialize(stack);
                    player.getInventory().setItem(gun.slot(), stack);
                    player.getInventory().selected = gun.slot();
                    player.connection.send(
                            new ClientboundSetCarriedItemPacket(
                                    gun.slot()));
                    player.inventoryMenu.broadcastChanges();
                } catch (Exception e) {
                    // An exception cannot escape the server task into the client loop, so its text
                    // is kept for tick() to throw.
                    failure = e.toString();
                }
            });
        }
        if (phase == 10) {
            // Yaw steps 45 degrees per weapon position and pitch cycles on index % 5; for example,
            // index 3 gives yaw 135 and pitch -60.
            float yaw = index % guns.length * 45;
            float pitch = switch (index % 5) {
                case 1 -> -35.0F;
                case 2 -> 35.0F;
                case 3 -> -60.0F;
                case 4 -> 60.0F;
                default -> 0.0F;
            };
            mc.player.setYRot(yaw);
            // Setting the previous rotation and bob fields to the new angle stops the renderer
            // from interpolating from the old view into the captured frame.
            mc.player.yRotO = yaw;
            mc.player.yBobO = mc.player.yBob = yaw;
            mc.player.setXRot(pitch);
            mc.player.xRotO = pitch;
            mc.player.xBobO = mc.player.xBob = pitch;
        }
        if (phase == 12) {
            // By phase 12 the gun was equipped twelve ticks earlier and the view set two ticks
            // earlier, so both should have reached the client.
            check(mc.player.getMainHandItem().is(CombatContent.gun(gun)),
                    "Correct gun equipped: " + gun.id);
            check(mc.player.getMainArm() == arm,
                    "Correct dominant hand: " + arm);
            GunVisuals.fire();
            // Straight after fire() the flash must sample at full alpha at the current partial
            // tick.
            check(GunVisuals.sample(mc.getTimer()
                    .getGameTimeDeltaPartialTick(false)).flashAlpha() == 1.0F,
                    "Full flash available for capture");
            // Setting the name, such as "id-left", makes the next frame() take the screenshot.
            capture = gun.id + "-" + arm.name().toLowerCase(Locale.ROOT);
        }
        return false;
    }

    static void frame() throws IOException {
        if (capture == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        String name = capture;
        // Cleared before any check, so a failing frame is not retried on the next frame.
        capture = null;
        check(GunVisuals.sample(mc.getTimer()
                .getGameTimeDeltaPartialTick(false)).flashAlpha() > 0.0F,
                "Flash still active in rendered frame");
        try (NativeImage image = Screenshot.takeScreenshot(
                mc.getMainRenderTarget())) {
            boolean left = name.endsWith("-left");
            int peak = 0;
            // The scan covers 48% to 74% of the height, and 50% to 85% of the width for the right
            // hand or 15% to 50% for the left; at width 1000, a right-hand scan uses x 500 to 849.
            for (int y = image.getHeight() * 48 / 100;
                    y < image.getHeight() * 74 / 100; y++) {
                for (int x = image.getWidth() * (left ? 15 : 50) / 100;
                        x < image.getWidth() * (left ? 50 : 85) / 100; x++) {
                    int pixel = image.getPixelRGBA(x, y);
                    // A pixel counts as white only as far as its weakest channel
                    peak = Math.max(peak, Math.min(pixel & 255,
                            Math.min(pixel >>> 8 & 255,
                                    pixel >>> 16 & 255)));
                }
            }
            check(peak >= 225,
                    "Flash stays bright against dark test surroundings: "
                            + name + " = " + peak);
            minimumPeak = Math.min(minimumPeak, peak);
            // The PNG is written next to the file named by the left2mine.combatClientReport system
            // property.
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
        }
        // Recorded only after the flash and brightness checks pass and the image is written.
        captured.add(name);
    }

    static String report() {
        return "PASS: Muzzle flashes rendered for all nine weapons in both "
                + "hands at varied camera yaw/pitch. Captured " + captured.size()
                + " frames. Minimum flash white-core brightness: "
                + minimumPeak + "/255.\n";
    }

    private static void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    private MuzzleFlashVerification() {
    }
}
