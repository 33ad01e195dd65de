/*
 * Runs a scripted lighting test in a client world, step by step. tick builds an enclosed brick
 * room through the integrated server and, at fixed tick numbers, changes the gunfire-lighting and
 * flashlight-fidelity settings, fires shots and queues a screenshot name. frame takes the queued
 * screenshot and writes it beside the report file. It then checks the image against baseline
 * copies (dark, reference, beam, bright) using per-channel mean differences over rectangles given
 * as screen fractions. Static fields carry the queued name, the baselines and the measurements
 * between tick and frame calls, and report closes the baselines and sums up the results.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.GunItem;

/** Renders a real gunshot pulse in an enclosed room and compares it with a matching dark reference. */
final class GunfireLightingVerification {
    /**
     * Set on the server thread by server() and read on the client thread by tick, so volatile
     * keeps the write visible across threads.
     */
    private static volatile String failure;
    /**
     * Name of the screenshot the next eligible frame() call takes; it is cleared once used, so
     * each assignment yields at most one capture.
     */
    private static String capture;
    /**
     * Baseline copies owned by this class and closed in report(); each later capture is compared
     * against one of them.
     */
    private static NativeImage dark, reference, beam, bright;
    private static int shadowPixels, edgeShadowPixels, captures;
    private static double leftLift, rightLift, topLift, brightError, expiryError, unoccludedError;
    /**
     * CPU submission time in milliseconds, recorded for each frame that draws point shadows,
     * whether or not a capture is pending.
     */
    private static final ArrayList<Double> submitMillis = new ArrayList<>();

    /**
     * Returns true only at tick 330, when the scenario ends; until then the camera is re-levelled
     * every tick.
     */
    static boolean tick(int tick) {
        Minecraft mc = Minecraft.getInstance();
        // Rethrows a failure from a server-thread task on the client thread, so the scenario stops
        // at the next tick.
        if (failure != null) throw new IllegalStateException(failure);
        mc.mouseHandler.releaseMouse();
        if (tick == 1) {
            // Fail fast when a requested shader pack was not loaded before the scenario starts.
            if (Boolean.getBoolean("left2mine.shaderPackVerification")) ShaderPackVerification.requirePack();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            CombatSettings.GUNFIRE_LIGHTING.set(2);
            // Runs later on the server thread, so the room exists well before the first capture at
            // tick 100.
            server(player -> {
                ServerLevel level = player.serverLevel();
                BlockPos origin = player.blockPosition();
                // Builds a box relative to the player's block: the shell covers x -6..6, y -1..5,
                // z -3..10, leaving an air interior of x -5..5, y 0..4, z -2..9.
                for (int x = -6; x <= 6; x++)
                    for (int y = -1; y <= 5; y++)
                        for (int z = -3; z <= 10; z++) {
                            boolean shell = x == -6 || x == 6 || y == -1 || y == 5 || z == -3 || z == 10;
                            // The (x + y) % 2 test alternates materials, and Java's modulo keeps
                            // the sign, so x=-6, y=0 gives 0 (stone bricks) while x=-6, y=-1 gives
                            // -1 (bricks).
                            BlockState state = shell ? ((x + y) % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.BRICKS).defaultBlockState()
                                    : Blocks.AIR.defaultBlockState();
                            // Flag 3 combines a block update with sending the change to clients,
                            // so the client renders the new blocks.
                            level.setBlock(origin.offset(x, y, z), state, 3);
                        }
                // Three fence posts at z 3, from floor to y 3, stand between the player and the
                // far wall as occluders for the shadow checks.
                for (int x : new int[]{-3, 0, 3})
                    for (int y = 0; y <= 3; y++) level.setBlock(origin.offset(x, y, 3), Blocks.OAK_FENCE.defaultBlockState(), 3);
            });
        }
        // The dark baseline is taken after enough ticks for the room to exist, with no shot and no
        // flashlight.
        if (tick == 100) {
            check(!FlashlightClient.on(), "Flashlight starts off");
            capture = "gunfire-dark";
        }
        if (tick == 110) {
            // The reference shot renders with shadowing suppressed, so comparing it with the
            // shadowed shot at tick 130 isolates cast shadows.
            FlashlightShadows.verificationUnshadowed = true;
            shoot("gunfire-reference");
        }
        if (tick == 130) {
            FlashlightShadows.verificationUnshadowed = false;
            shoot("gunfire-shadowed");
        }
        if (tick == 131) {
            CombatSettings.GUNFIRE_LIGHTING.set(1); // switch level as the previous shot is decaying
            capture = "gunfire-quality-switched-low";
        }
        if (tick == 133) CombatSettings.GUNFIRE_LIGHTING.set(2);
        // Ten ticks after the shadowed shot, the expired capture must match the dark baseline
        // again.
        if (tick == 140) capture = "gunfire-expired";
        if (tick == 141) CombatSettings.GUNFIRE_LIGHTING.set(1);
        // Fires at level 1 with the flashlight off; level 2 is restored two ticks later, at tick
        // 144.
        if (tick == 142) shoot("gunfire-low-without-beam");
        if (tick == 144) CombatSettings.GUNFIRE_LIGHTING.set(2);
        // Simulates a press of the flashlight key to turn the beam on; the second click at tick
        // 185 turns it off.
        if (tick == 145) KeyMapping.click(FlashlightClient.KEY.getKey());
        // The beam baseline has the flashlight on and no pulse; the beam-related captures compare
        // against it.
        if (tick == 160) capture = "gunfire-beam-before";
        if (tick == 162) CombatSettings.GUNFIRE_LIGHTING.set(1);
        if (tick == 164) shoot("gunfire-low-with-beam");
        if (tick == 167) CombatSettings.GUNFIRE_LIGHTING.set(2);
        if (tick == 170) shoot("gunfire-with-beam");
        if (tick == 180) capture = "gunfire-beam-after";
        if (tick == 185) KeyMapping.click(FlashlightClient.KEY.getKey());
        // Level 0 disables gunfire lighting, so the shot at tick 200 must leave the image like the
        // dark baseline.
        if (tick == 190) CombatSettings.GUNFIRE_LIGHTING.set(0);
        if (tick == 200) shoot("gunfire-setting-disabled");
        if (tick == 205) {
            CombatSettings.GUNFIRE_LIGHTING.set(2);
            // Fidelity 1 with gunfire at level 2 covers the shadows-disabled shot at tick 207;
            // fidelity 2 returns at tick 209.
            CombatSettings.FLASHLIGHT_FIDELITY.set(1);
        }
        if (tick == 207) shoot("gunfire-shadows-disabled");
        if (tick == 209) CombatSettings.FLASHLIGHT_FIDELITY.set(2);
        if (tick == 210) {
            CombatSettings.GUNFIRE_LIGHTING.set(2);
            // Rebuilds the room for the bright test: light blocks fill the z=9 plane of the
            // interior, and black and red concrete columns replace the far wall at x 0 and 1. The
            // fences are also removed.
            server(player -> {
                ServerLevel level = player.serverLevel();
                BlockPos origin = player.blockPosition();
                for (int x = -5; x <= 5; x++)
                    for (int y = 0; y <= 4; y++) level.setBlock(origin.offset(x, y, 9), Blocks.LIGHT.defaultBlockState(), 3);
                for (int y = 1; y <= 3; y++) {
                    level.setBlock(origin.offset(0, y, 10), Blocks.BLACK_CONCRETE.defaultBlockState(), 3);
                    level.setBlock(origin.offset(1, y, 10), Blocks.RED_CONCRETE.defaultBlockState(), 3);
                }
                for (int x : new int[]{-3, 0, 3})
                    for (int y = 0; y <= 3; y++) level.setBlock(origin.offset(x, y, 3), Blocks.AIR.defaultBlockState(), 3);
            });
        }
        if (tick == 250) capture = "gunfire-bright-before";
        if (tick == 260) shoot("gunfire-bright-shot");
        // Empties the held gun on the server. The rewritten state tag is stored back as custom
        // data and broadcast, so the client reads zero ammo by tick 295.
        if (tick == 270) server(player -> {
            ItemStack gun = player.getMainHandItem();
            CompoundTag tag = GunItem.state(gun);
            tag.putInt("ammo", 0);
            gun.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.inventoryMenu.broadcastChanges();
        });
        if (tick == 295) {
            check(GunItem.ammo(mc.player.getMainHandItem()) == 0, "Dry-fire fixture has no ammunition");
            // Dry fire goes through the real input path; frame then requires no flash and no
            // shadow faces.
            CombatClient.Input.shoot(mc);
            capture = "gunfire-dry";
        }
        if (tick == 310) {
            // Starts a pulse and then switches to slot 2, so the capture shows whether a weapon
            // change cancels it.
            GunVisuals.fire();
            mc.player.getInventory().selected = 2;
            capture = "gunfire-switched";
        }
        if (tick == 320) {
            mc.player.getInventory().selected = 1;
            GunVisuals.fire();
            // Returns to slot 1 and fires in third person; frame requires that no shadow faces are
            // drawn.
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            capture = "gunfire-third-person";
        }
        if (tick == 330) {
            if (Boolean.getBoolean("left2mine.shaderPackVerification")) ShaderPackVerification.requirePack();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = false;
            // Seventeen equals the number of distinct capture names queued above, so every queued
            // screenshot must have been taken.
            check(captures == 17, "All lighting captures completed: " + captures);
            return true;
        }
        // Hold the camera still so image differences are not caused by pitch or bob.
        mc.player.setXRot(0f);
        // Setting both the previous and the current rotation and bob values also zeroes the
        // partial-tick interpolation between them.
        mc.player.xBobO = mc.player.xBob = 0f;
        mc.player.xRotO = 0f;
        mc.player.setYRot(0f);
        mc.player.yBobO = mc.player.yBob = 0f;
        mc.player.yRotO = 0f;
        return false;
    }

    /**
     * Fires through the same client input as the player, then samples the visuals at the current
     * partial tick. The flash alpha must be exactly 1, so the held gun must be loaded.
     */
    private static void shoot(String name) {
        Minecraft mc = Minecraft.getInstance();
        CombatClient.Input.shoot(mc);
        var scene = GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false));
        check(scene.flashAlpha() == 1f, "Real loaded shot starts a full muzzle pulse: " + name);
        capture = name;
    }

    /**
     * While an overlay is shown the capture stays pending for a later frame. Output files go next
     * to the path in the left2mine.combatClientReport property, which must therefore be set.
     */
    static void frame() throws IOException {
        if (drawsPointShadows()) submitMillis.add(FlashlightShadows.lastSubmitNanos / 1_000_000.0);
        if (capture == null || Minecraft.getInstance().getOverlay() != null) return;
        Minecraft mc = Minecraft.getInstance();
        String name = capture;
        // Cleared before the screenshot, so a check that throws below cannot make the same name
        // capture twice.
        capture = null;
        // The screenshot closes when this block ends, which is why every baseline is stored
        // through copy().
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
            captures++;
            switch (name) {
                case "gunfire-dark" -> dark = copy(image);
                case "gunfire-reference" -> {
                    check(drawsPointShadows() && !FlashlightClient.on(), "Point-light atlas is active with flashlight off");
                    reference = copy(image);
                }
                case "gunfire-shadowed" -> {
                    check(drawsPointShadows(), "Gunshot renders the point-shadow faces needed by the view");
                    // Signed mean lift over the left strip (x 2–16%, y 30–60%); a value above 20
                    // means the shot brightened it by over 20 channel levels on average.
                    leftLift = difference(dark, image, .02, .16, .30, .60, false);
                    rightLift = difference(dark, image, .84, .98, .30, .60, false);
                    topLift = difference(dark, image, .35, .65, .02, .12, false);
                    check(leftLift > 20 && rightLift > 20 && topLift > 20,
                            "Pulse illuminates both edges and ceiling: " + leftLift + "/" + rightLift + "/" + topLift);
                    // Scans rows from 1/5 to 3/4 of the height and skips a 48-pixel-wide centre
                    // column. A pixel counts as shadow when it is more than 12 levels darker than
                    // the reference; at a width of 854, it also counts as an edge pixel when x <
                    // 256.2 or x > 597.8.
                    for (int y = image.getHeight() / 5; y < image.getHeight() * 3 / 4; y++)
                        for (int x = 0; x < image.getWidth(); x++)
                            if (Math.abs(x - image.getWidth() / 2) >= 24
                                    && brightness(reference, x, y) - brightness(image, x, y) > 12) {
                                shadowPixels++;
                                if (x < image.getWidth() * .30 || x > image.getWidth() * .70) edgeShadowPixels++;
                            }
                    check(shadowPixels > 100 && edgeShadowPixels > 20,
                            "Gunshot casts shadows beyond the flashlight cone: " + shadowPixels + "/" + edgeShadowPixels);
                    // Absolute error on a small upper strip (x 27–35%, y 2–10%), where the
                    // shadowed and unshadowed renders should agree.
                    unoccludedError = difference(reference, image, .27, .35, .02, .10, true);
                    // With a shader pack the allowed error scales with the ceiling lift, capped at 5.
                    double ceiling = Boolean.getBoolean("left2mine.shaderPackVerification")
                            ? Math.max(1.5, Math.min(5.0, topLift * .05)) : 1.5;
                    check(unoccludedError < ceiling, "Unoccluded grazing ceiling stays free of striped self-shadows: "
                            + unoccludedError + " (limit " + ceiling + ")");
                }
                case "gunfire-expired", "gunfire-setting-disabled" -> {
                    check(FlashlightShadows.lastFaces == 0, "No shadow work remains without active scene lighting");
                    // Absolute mean over the central 90% of the width and 20–75% of the height;
                    // under 1.5 counts as unchanged from dark.
                    double difference = difference(dark, image, .05, .95, .20, .75, true);
                    check(difference < 1.5, "Pulse expires or setting suppresses it: " + difference);
                    if (name.equals("gunfire-expired")) expiryError = difference;
                }
                case "gunfire-beam-before" -> {
                    check(FlashlightShadows.lastFaces == 1, "Ordinary beam uses one shadow pass");
                    beam = copy(image);
                }
                case "gunfire-quality-switched-low" -> {
                    // The flash is still fading (alpha above 0), yet at level 1 neither point
                    // shadows nor any shadow face may be drawn.
                    check(GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).flashAlpha() > 0
                            && !FlashlightShadows.pointShadow() && FlashlightShadows.lastFaces == 0,
                            "Changing to Low removes shadow passes while the shot is still fading");
                }
                case "gunfire-low-without-beam" -> {
                    check(!FlashlightShadows.pointShadow() && FlashlightShadows.lastFaces == 0,
                            "Low quality renders no shadow passes with the flashlight off");
                    check(difference(dark, image, .02, .16, .30, .60, false) > 20,
                            "Low quality keeps illumination beyond the flashlight cone");
                }
                case "gunfire-low-with-beam" -> {
                    check(CombatSettings.FLASHLIGHT_FIDELITY.get() == 2 && FlashlightClient.on()
                            && FlashlightShadows.lastFaces == 1 && !FlashlightShadows.pointShadow(),
                            "Low gunfire preserves the flashlight's single shadow pass");
                    // Both screen edges must brighten by more than 20 compared with the beam-only
                    // baseline.
                    check(difference(beam, image, .02, .16, .30, .60, false) > 20
                                    && difference(beam, image, .84, .98, .30, .60, false) > 20,
                            "The flashlight shadow map cannot clip low gunfire illumination at the screen edges");
                }
                case "gunfire-shadows-disabled" -> check(FlashlightShadows.lastFaces == 0
                        && difference(dark, image, .02, .16, .30, .60, false) > 20,
                        "Disabling shadows keeps broad gunfire illumination without depth passes");
                case "gunfire-with-beam" -> {
                    check(FlashlightClient.on() && drawsPointShadows(), "Shot and flashlight share the point atlas");
                    check(difference(beam, image, .02, .16, .30, .60, false) > 20, "Shot reaches beyond the enabled beam");
                }
                case "gunfire-beam-after" -> {
                    check(FlashlightShadows.lastFaces == 1, "Pulse returns to ordinary flashlight shadows");
                    check(difference(beam, image, .05, .95, .20, .75, true) < 1.5, "Existing beam returns unchanged");
                }
                case "gunfire-bright-before" -> bright = copy(image);
                case "gunfire-bright-shot" -> {
                    check(drawsPointShadows(), "Bright-room shot was rendered");
                    brightError = difference(bright, image, .38, .62, .30, .58, true);
                    if (Boolean.getBoolean("left2mine.shaderPackVerification")) {
                        // With a shader pack, check absolute colour of the black and red blocks instead of pixel delta.
                        double[] blackBefore = meanColour(bright, .49, .515, .35, .46);
                        double[] blackAfter = meanColour(image, .49, .515, .35, .46);
                        double[] redAfter = meanColour(image, .445, .470, .35, .46);
                        // Black passes if no channel exceeds 90 and the channel sum grows by less
                        // than 24 from before the shot.
                        check(Arrays.stream(blackAfter).max().orElseThrow() < 90
                                        && Arrays.stream(blackAfter).sum() < Arrays.stream(blackBefore).sum() + 24,
                                "Black material stays dark during the pack's shot: " + Arrays.toString(blackAfter));
                        // Index 0 is the lowest byte of the packed pixel; for example (180, 60,
                        // 50) passes because 180 > 1.8 × 60 = 108.
                        check(redAfter[0] > 1.8 * Math.max(redAfter[1], redAfter[2]),
                                "Red material keeps its colour during the pack's shot: " + Arrays.toString(redAfter));
                    } else {
                        check(brightError < 1.5, "Fully lit black/red materials retain their appearance: " + brightError);
                    }
                }
                case "gunfire-dry", "gunfire-switched" -> check(GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).flashAlpha() == 0
                        && FlashlightShadows.lastFaces == 0, "Dry firing and weapon changes cannot leave a scene pulse active");
                case "gunfire-third-person" -> check(FlashlightShadows.lastFaces == 0,
                        "Local scene pulse is limited to first person");
            }
        }
    }

    private static boolean drawsPointShadows() {
        // True only in point-shadow mode with between one and six faces drawn in the last frame.
        return FlashlightShadows.pointShadow() && FlashlightShadows.lastFaces > 0
                && FlashlightShadows.lastFaces <= 6;
    }

    /**
     * Returns a new image the caller owns and must close, as report() does for the baselines.
     */
    private static NativeImage copy(NativeImage source) {
        NativeImage copy = new NativeImage(source.getWidth(), source.getHeight(), false);
        copy.copyFrom(source);
        return copy;
    }

    /**
     * Averages the three low bytes of each pixel over a fractional rectangle. The start is
     * truncated and the end is exclusive, so a width of 1000 with .49–.515 covers x 490–514. For
     * an empty rectangle n is 0, and each mean becomes NaN.
     */
    private static double[] meanColour(NativeImage image, double x0, double x1, double y0, double y1) {
        double[] rgb = new double[3];
        int n = 0;
        for (int y = (int) (image.getHeight() * y0); y < image.getHeight() * y1; y++)
            for (int x = (int) (image.getWidth() * x0); x < image.getWidth() * x1; x++, n++) {
                int px = image.getPixelRGBA(x, y);
                // The shift binds tighter than the mask, and the loop stops before the fourth
                // byte.
                for (int i = 0; i < 3; i++) rgb[i] += px >>> (i * 8) & 0xff;
            }
        for (int i = 0; i < 3; i++) rgb[i] /= n;
        return rgb;
    }

    /**
     * Mean per-channel delta of b minus a, using b's size for the bounds. In signed mode a
     * positive result means b is brighter: one pixel going from (10,10,10) to (40,30,10) gives
     * 50/3 ≈ 16.7.
     */
    private static double difference(
            NativeImage a, NativeImage b, double x0, double x1, double y0, double y1, boolean absolute) {
        double total = 0;
        int n = 0;
        for (int y = (int) (b.getHeight() * y0); y < b.getHeight() * y1; y++)
            for (int x = (int) (b.getWidth() * x0); x < b.getWidth() * x1; x++) {
                // Pixels inside a 48×48 square at the screen centre are excluded from every
                // comparison.
                if (Math.abs(x - b.getWidth() / 2) < 24 && Math.abs(y - b.getHeight() / 2) < 24) continue;
                int pa = a.getPixelRGBA(x, y), pb = b.getPixelRGBA(x, y);
                for (int shift = 0; shift <= 16; shift += 8) {
                    int delta = (pb >>> shift & 255) - (pa >>> shift & 255);
                    total += absolute ? Math.abs(delta) : delta;
                    n++;
                }
            }
        // Math.max keeps an empty region at 0 instead of dividing by zero.
        return total / Math.max(1, n);
    }

    private static double brightness(NativeImage image, int x, int y) {
        int pixel = image.getPixelRGBA(x, y);
        // Plain mean of the three low bytes, ignoring the fourth byte.
        return ((pixel & 255) + (pixel >>> 8 & 255) + (pixel >>> 16 & 255)) / 3.0;
    }

    /**
     * Runs the action on the integrated server thread, so it needs a singleplayer world. The
     * player is looked up by UUID when the task runs, and any exception is stored in failure so
     * the next tick fails the scenario.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception error) {
                failure = error.toString();
            }
        });
    }

    static String report() {
        // Closes only the baselines that were captured, since a run that fails early can leave
        // some of them null.
        for (NativeImage image : new NativeImage[]{dark, reference, beam, bright}) if (image != null) image.close();
        submitMillis.sort(Double::compare);
        return "PASS: Real shot pulses with flashlight off/on, full-view material illumination, side-wall cast shadows, expiry, bright-material protection, disabled setting, dry fire, weapon switch and third person.\n"
                + "PASS: Low quality with flashlight off/on, live High-to-Low switching, broad pulse illumination and retained level-2 flashlight shadows.\n"
                + "Left / right / ceiling mean lift: " + leftLift + " / " + rightLift + " / " + topLift + "\n"
                + "Shadow pixels / outside cone: " + shadowPixels + " / " + edgeShadowPixels + "\n"
                + "Expired / fully lit mean absolute change: " + expiryError + " / " + brightError +
                "\nUnoccluded grazing ceiling error: " + unoccludedError +
                "\nMedian point-shadow CPU submission ms: "
                + (submitMillis.isEmpty() ? 0.0 : submitMillis.get(submitMillis.size() / 2)) + "\n";
    }

    private static void check(boolean condition, String message) {
        // Every failed expectation becomes an IllegalStateException carrying its message, which
        // ends the scenario.
        if (!condition) throw new IllegalStateException(message);
    }

    private GunfireLightingVerification() {}
}
