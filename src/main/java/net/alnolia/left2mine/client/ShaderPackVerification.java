/*
 * Runs a scripted check of an active Iris shader pack by tick number. tick changes the flashlight
 * fidelity, presses the flashlight key, forces a shadow-target failure and turns the pack off and
 * on, each time setting a pending capture name a few ticks later. frame takes that pending capture
 * once no overlay is up, checks pack state and shadow face count, saves a screenshot beside the
 * report file and measures the centre's brightness. The light-off capture must come before
 * light-on because the latter compares against the stored dark value; tick 550 ends the run after
 * checking all seven captures.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Path;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.alnolia.left2mine.combat.CombatSettings;

/** Verification of the actively loaded shader pack. */
final class ShaderPackVerification {
    /**
     * Pending screenshot name, set by tick and cleared by frame once taken, so each name is
     * captured once.
     */
    private static String capture;
    /**
     * Mean centre brightness stored by the light-off capture.
     */
    private static double dark;
    /**
     * Mean centre brightness stored by the light-on capture.
     */
    private static double lit;
    /**
     * Raised only after a capture passes all its checks.
     */
    private static int captures;

    static void requirePack() {
        check(IrisApi.getInstance().isShaderPackInUse(),
                "The shader pack must be active, not Iris's error fallback");
        // Without this system property only pack activity is checked, not its name.
        String expected = System.getProperty("left2mine.expectedShaderPack");
        check(expected == null || expected.equals(Iris.getCurrentPackName()),
                "Expected pack: " + expected
                        + ", active: " + Iris.getCurrentPackName());
    }

    /**
     * Returns true only at tick 550; ticks not listed below do nothing.
     */
    static boolean tick(int tick) {
        if (tick == 300) {
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
        }
        if (tick == 320) {
            capture = "pack-shadows-restored";
        }
        if (tick == 330) {
            // The first key press comes before the light-off capture and the second, at 355,
            // before light-on.
            KeyMapping.click(FlashlightClient.KEY.getKey());
        }
        if (tick == 350) {
            capture = "pack-light-off";
        }
        if (tick == 355) {
            KeyMapping.click(FlashlightClient.KEY.getKey());
        }
        if (tick == 375) {
            capture = "pack-light-on";
        }
        if (tick == 380) {
            // The flag is set after releasing targets; the check at 400 expects it cleared and no
            // shadow faces drawn.
            FlashlightShadows.release();
            FlashlightShadows.verificationFailTarget = true;
        }
        if (tick == 395) {
            capture = "pack-target-fallback";
        }
        if (tick == 400) {
            check(!FlashlightShadows.verificationFailTarget
                            && FlashlightShadows.lastFaces == 0,
                    "Failed targets stay disabled without retrying each frame");
            // Releasing again before the recovered capture, which expects one shadow face.
            FlashlightShadows.release();
        }
        if (tick == 420) {
            capture = "pack-target-recovered";
        }
        if (tick == 425) {
            shaders(false);
        }
        if (tick == 470) {
            capture = "pack-disabled";
        }
        if (tick == 475) {
            shaders(true);
        }
        if (tick == 540) {
            capture = "pack-reenabled";
        }
        if (tick == 550) {
            requirePack();
            check(captures == 7,
                    "All pack transition screenshots completed: "
                            + captures);
            return true;
        }
        return false;
    }

    /**
     * Turns shaders on or off in the Iris config, saves it and reloads Iris; an IOException from
     * saving is rethrown unchecked as IllegalStateException.
     */
    private static void shaders(
            boolean enabled) {
        try {
            Iris.getIrisConfig().setShadersEnabled(enabled);
            Iris.getIrisConfig().save();
            Iris.reload();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    static void frame() throws IOException {
        // While an overlay is shown the capture is kept for a later frame.
        if (capture == null
                || Minecraft.getInstance().getOverlay() != null) {
            return;
        }
        String name = capture;
        // Cleared before the checks, so a failing capture is not retried.
        capture = null;
        boolean off = name.equals("pack-light-off");
        boolean fallback = name.equals("pack-target-fallback");
        boolean disabled = name.equals("pack-disabled");
        // The pack must be in use for every capture except pack-disabled.
        check(IrisApi.getInstance().isShaderPackInUse()
                        != disabled,
                "Expected pack state for " + name);
        // One shadow face is expected, except zero for pack-light-off and pack-target-fallback.
        check(FlashlightShadows.lastFaces
                        == ((!off && !fallback) ? 1 : 0),
                "Expected shadow pass count for " + name);
        try (var image = Screenshot.takeScreenshot(
                Minecraft.getInstance().getMainRenderTarget())) {
            // The PNG is named after the capture and placed beside the path in the report system
            // property.
            image.writeToFile(Path.of(
                    System.getProperty(
                            "left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            double sum = 0;
            int count = 0;
            int bright = 0;
            // Samples the central third of the image in both axes; each pixel's value is the mean
            // of its three low bytes, and above 25 counts as bright.
            for (int y = image.getHeight() / 3;
                    y < image.getHeight() * 2 / 3; y++) {
                for (int x = image.getWidth() / 3;
                        x < image.getWidth() * 2 / 3; x++) {
                    int p = image.getPixelRGBA(x, y);
                    double value = ((p & 0xff)
                            + (p >>> 8 & 0xff)
                            + (p >>> 16 & 0xff)) / 3.0;
                    sum += value;
                    count++;
                    if (value > 25.0) {
                        bright++;
                    }
                }
            }
            // The light-off capture only records its mean; every other capture needs more than 500
            // bright pixels.
            if (off) {
                dark = sum / count;
            } else {
                check(bright > 500,
                        "Flashlight remains visible through "
                                + name + ": " + bright);
            }
            // The lit mean must exceed the earlier dark mean by more than 20.
            if (name.equals("pack-light-on")) {
                lit = sum / count;
                check(lit > dark + 20.0,
                        "Pack flashlight toggles visibly: "
                                + dark + " -> " + lit);
            }
            captures++;
        }
    }

    static String report() {
        return "PASS: " + Iris.getCurrentPackName()
                + " active; block/entity shadows, blocker removal and ragdoll depth."
                + " Fidelity 1/2 switching, flashlight off/on,"
                + " failed-target fallback/recovery, disabling and re-enabling the shader pack."
                + "\nPack centre brightness off/on: " + dark + " / " + lit
                + "; transition captures: " + captures + "\n";
    }

    private static void check(
            boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private ShaderPackVerification() {}
}
