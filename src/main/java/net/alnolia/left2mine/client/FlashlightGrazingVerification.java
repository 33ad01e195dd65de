/*
 * Runs a scripted client check that spotlight shadows leave no false dark stripes on surfaces seen
 * at grazing angles. On tick 1 it builds a stone-brick corridor around the player on the
 * integrated server, and on tick 80 it turns the flashlight on. From tick 100 it runs eight
 * 30-tick comparisons that alternate between shadows disabled and enabled. tick() names a pending
 * screenshot in the shared `capture` field, and frame() consumes it on the next rendered frame: it
 * stores the unshadowed image as `reference`, then scores the shadowed one against it. Any failed
 * check throws IllegalStateException.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.combat.CombatSettings;

/** Verifies grazing self-shadow angles against unshadowed reference captures with a real GPU shadow map. */
final class FlashlightGrazingVerification {
    /**
     * Yaw and pitch pairs in degrees, matched by index with the labels in SURFACES through
     * comparison % 4.
     */
    private static final float[][] ANGLES = {
            {-10f, 0f}, {10f, 0f}, {0f, -8f}, {0f, 8f}
    };
    private static final String[] SURFACES = {"wall-left", "wall-right", "ceiling", "floor"};
    /**
     * Written on the server thread if building the corridor fails and rethrown by the next client
     * tick; volatile so the client thread sees the write.
     */
    private static volatile String failure;
    /**
     * Origin block of the corridor, set on the server thread and read by surfaces() on the client
     * thread.
     */
    private static volatile BlockPos room;
    /**
     * Holds a copy of the unshadowed capture until the matching shadowed frame is scored, then is
     * closed and cleared.
     */
    private static NativeImage reference;
    /**
     * Name of the screenshot frame() should take next; null while nothing is pending.
     */
    private static String capture;
    /**
     * Counts shadowed captures that passed every check; it must reach 8 before the run finishes.
     */
    private static int comparisons;
    private static double worstError;
    private static double worstStripeFraction;
    private static final StringBuilder measurements = new StringBuilder();

    /**
     * Returns true only on tick 340, when (340 - 100) / 30 reaches 8; every earlier tick returns
     * false.
     */
    static boolean tick(int tick) {
        Minecraft mc = Minecraft.getInstance();
        if (failure != null) throw new IllegalStateException(failure);
        // Keeps the mouse ungrabbed so the rotations set below are the ones that get rendered.
        mc.mouseHandler.releaseMouse();
        if (tick == 1) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            var id = mc.player.getUUID();
            // World edits run on the server thread; an exception there is kept in `failure` for
            // the client to rethrow.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    var level = player.serverLevel();
                    var origin = player.blockPosition();
                    room = origin;
                    // Builds a shell where the outer layer is stone bricks and the inside is air,
                    // leaving a corridor 3 blocks wide, 3 tall and 30 long (z from -2 to 27).
                    for (int x = -2; x <= 2; x++) for (int y = -1; y <= 3; y++) for (int z = -3; z <= 28; z++) {
                        boolean wall = x == -2 || x == 2 || y == -1 || y == 3 || z == -3 || z == 28;
                        level.setBlock(origin.offset(x, y, z),
                                (wall ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(), 3);
                    }
                } catch (Exception exception) {
                    failure = exception.toString();
                }
            });
        }
        if (tick == 80) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (tick < 100) return false;
        // Tick 175, for example, gives comparison 2 and phase 15; comparisons 0 to 3 use the right
        // hand and 4 to 7 the left.
        int comparison = (tick - 100) / 30;
        int phase = (tick - 100) % 30;
        if (comparison == 8) {
            check(comparisons == 8, "Both hands and all four grazing surfaces were captured");
            FlashlightShadows.verificationUnshadowed = false;
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            mc.options.hideGui = false;
            return true;
        }
        float[] angles = ANGLES[comparison % 4];
        // Setting the previous-tick and bob values as well keeps interpolation and hand sway from
        // moving the view between ticks.
        mc.player.setYRot(angles[0]); mc.player.yRotO = mc.player.yBob = mc.player.yBobO = angles[0];
        mc.player.setXRot(angles[1]); mc.player.xRotO = mc.player.xBob = mc.player.xBobO = angles[1];
        if (phase == 0) {
            mc.options.mainHand().set(comparison < 4 ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
            FlashlightShadows.verificationUnshadowed = true;
        }
        var name = "grazing-" + SURFACES[comparison % 4] + (comparison < 4 ? "-right-hand" : "-left-hand");
        // Reference capture at phase 12, shadows back on at 16, shadowed capture at 24, with
        // several ticks between each switch and each capture.
        if (phase == 12) capture = name + "-reference";
        if (phase == 16) FlashlightShadows.verificationUnshadowed = false;
        if (phase == 24) capture = name + "-shadowed";
        return false;
    }

    static void frame() throws IOException {
        // Frames drawn while an overlay such as a loading screen is up are skipped, and the
        // request stays pending.
        if (capture == null || Minecraft.getInstance().getOverlay() != null) return;
        var mc = Minecraft.getInstance();
        var name = capture;
        // Cleared before any check, so a failing capture is not taken again on the next frame.
        capture = null;
        check(FlashlightClient.on() && FlashlightShadows.lastFaces == 1,
                "Ordinary flashlight uses its spotlight shadow map");
        try (var screenshot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            screenshot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            // The screenshot is closed by the try block, so the reference is copied into a
            // separate image.
            if (name.endsWith("reference")) {
                reference = new NativeImage(screenshot.getWidth(), screenshot.getHeight(), false);
                reference.copyFrom(screenshot);
                return;
            }
            check(reference.getWidth() == screenshot.getWidth()
                            && reference.getHeight() == screenshot.getHeight(),
                    "Window size must remain stable between reference and shadow capture");
            int[] expected = surfaces(screenshot.getWidth(), screenshot.getHeight());
            int pixels = 0;
            int stripe = 0;
            int excluded = 0;
            double difference = 0.0;
            // Scores only the middle 80% on each axis; a width of 1920 gives x from 192 to 1727.
            for (int y = screenshot.getHeight() / 10; y < screenshot.getHeight() * 9 / 10; y++) {
                for (int x = screenshot.getWidth() / 10; x < screenshot.getWidth() * 9 / 10; x++) {
                    double enabled = brightness(reference, x, y);
                    // Pixels with an average brightness under 16 in the reference are treated as
                    // unlit and ignored.
                    if (enabled < 16.0) continue;
                    int surface = expected[y * screenshot.getWidth() + x];
                    boolean valid = true;
                    // Samples a 3x3 grid spaced 3 pixels apart; if any sample lies on a different
                    // surface id, the pixel is close to a join and is left out.
                    for (int dy = -3; dy <= 3 && valid; dy += 3) for (int dx = -3; dx <= 3; dx += 3) {
                        if (expected[(y + dy) * screenshot.getWidth() + x + dx] != surface) valid = false;
                    }
                    if (!valid) { excluded++; continue; }
                    double shadowed = brightness(screenshot, x, y);
                    // Positive loss means the shadowed frame is darker; a loss above 2 levels
                    // counts as a falsely shadowed pixel.
                    double loss = enabled - shadowed;
                    difference += Math.abs(loss);
                    pixels++;
                    if (loss > 2.0) stripe++;
                }
            }
            reference.close();
            reference = null;
            check(pixels > 1_000,
                    "Grazing fixture contains enough lit surface pixels: " + pixels);
            check(excluded < (pixels + excluded) * 0.15,
                    "Geometry mask must retain at least 85% of illuminated pixels");
            difference /= pixels;
            double stripeFraction = stripe / (double) pixels;
            measurements.append(name).append(": lit interior pixels=").append(pixels)
                    .append(", join pixels=").append(excluded)
                    .append(", mean error=").append(difference)
                    .append(", falsely shadowed fraction=").append(stripeFraction).append('\n');
            worstError = Math.max(worstError, difference);
            worstStripeFraction = Math.max(worstStripeFraction, stripeFraction);
            // Passing needs a mean absolute error under 0.5 and fewer than 1% stripe pixels; out
            // of 50,000 pixels, at most 499 may lose more than 2 levels.
            check(difference < 0.5 && stripeFraction < 0.01,
                    "No self-shadow stripes on " + name + ": error="
                            + difference + ", fraction=" + stripeFraction);
            comparisons++;
        }
    }

    /**
     * Casts a ray through each pixel centre from the camera and labels the corridor plane it hits
     * first: 0 for the side walls (x), 1 for floor or ceiling (y), 2 for the end walls (z).
     */
    private static int[] surfaces(int width, int height) {
        var mc = Minecraft.getInstance();
        var camera = mc.gameRenderer.getMainCamera();
        var origin = camera.getPosition();
        var front = camera.getLookVector();
        var left = camera.getLeftVector();
        var up = camera.getUpVector();
        // Half-height of the view plane at distance 1; a 70-degree FOV gives about 0.700, and the
        // horizontal value is widened by the aspect ratio.
        double scale = Math.tan(Math.toRadians(mc.options.fov().get() / 2.0));
        var result = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            double screenX = (2.0 * (x + 0.5) / width - 1.0) * scale * width / height;
            double screenY = (1.0 - 2.0 * (y + 0.5) / height) * scale;
            double dx = front.x - left.x * screenX + up.x * screenY;
            double dy = front.y - left.y * screenX + up.y * screenY;
            double dz = front.z - left.z * screenX + up.z * screenY;
            // The bounds are the inner block faces. The wall at x offset -2 spans up to room.x -
            // 1, the floor's top is at room.y, and the far wall starts at room.z + 28.
            double distanceX = planeDistance(dx, room.getX() - 1 - origin.x, room.getX() + 2 - origin.x);
            double distanceY = planeDistance(dy, room.getY() - origin.y, room.getY() + 3 - origin.y);
            double distanceZ = planeDistance(dz, room.getZ() - 2 - origin.z, room.getZ() + 28 - origin.z);
            // The smallest ray distance wins; on ties, x is preferred over y, and y over z.
            result[y * width + x] = distanceX <= distanceY && distanceX <= distanceZ ? 0 : distanceY <= distanceZ ? 1 : 2;
        }
        return result;
    }

    /**
     * Ray parameter to the face the ray travels toward; infinite when the ray is parallel to that
     * axis.
     */
    private static double planeDistance(double direction, double low, double high) {
        return direction == 0.0 ? Double.POSITIVE_INFINITY : (direction > 0.0 ? high : low) / direction;
    }

    private static double brightness(NativeImage image, int x, int y) {
        int color = image.getPixelRGBA(x, y);
        // Averages the three low colour bytes into a value from 0 to 255 and ignores alpha.
        return ((color & 0xFF) + (color >>> 8 & 0xFF) + (color >>> 16 & 0xFF)) / 3.0;
    }

    /**
     * Only meaningful once tick() has returned true, because every failure throws before this
     * point.
     */
    static String report() {
        return "PASS: Eight grazing-angle GPU comparisons, walls/floor/ceiling in both hands.\n"
                + "Worst mean error / falsely shadowed fraction: "
                + worstError + " / " + worstStripeFraction + "\n" + measurements;
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private FlashlightGrazingVerification() {}
}
