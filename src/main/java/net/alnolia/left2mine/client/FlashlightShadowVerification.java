/*
 * Runs a scripted client-side test of flashlight shadows, driven one step per tick. tick builds a
 * walled room with a fence through the integrated server, switches the flashlight and fidelity
 * levels, queues screenshot names, and asserts on measurements a few ticks later. frame runs once
 * per rendered frame: it records timings, takes any queued screenshot, and compares it with the
 * stored reference image to count darkened pixels. The two methods share static state: tick sets
 * capture and frame consumes it, while frame writes the brightness figures that tick's later
 * checks read. report closes the reference image and turns the measurements into text.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.level.block.Blocks;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/** Optical and cleanup checks for the client flashlight-shadow path. */
final class FlashlightShadowVerification {
    /**
     * Set on the server thread when a scheduled task throws; volatile so the client thread sees it
     * and rethrows it at the start of its next tick.
     */
    private static volatile String failure;
    /**
     * Written by the server task at tick 160 and read by the server task at tick 220, so it is
     * volatile like failure.
     */
    private static volatile net.alnolia.left2mine.combat.CommonInfected infected;
    /**
     * Screenshot name requested by tick; frame clears it once taken. Names ending in "reference"
     * replace the stored reference image.
     */
    private static String capture;
    private static com.mojang.blaze3d.platform.NativeImage reference;
    /**
     * Coordinates of the pixels darkened in "shadow-block-on", measured again in
     * "shadow-block-removed" to see whether they returned to reference brightness.
     */
    private static final java.util.ArrayList<int[]> shadowPixels = new java.util.ArrayList<>();
    /**
     * Count of pixels darker than the reference by more than 12, with the mean darkening per pixel
     * held in the matching drop field.
     */
    private static int blockPixels;
    private static int entityPixels;
    private static double blockDrop;
    private static double entityDrop;
    /**
     * Mean absolute brightness difference from the reference over shadowPixels once the fence is
     * gone.
     */
    private static double removalError;
    /**
     * Frame and submission times in milliseconds; median sorts these lists in place.
     */
    private static final java.util.ArrayList<Double>
        submitMillis = new java.util.ArrayList<>(),
        frameMillis = new java.util.ArrayList<>(),
        unshadowedFrameMillis = new java.util.ArrayList<>();
    /**
     * nanoTime of the previous frame; 0 means no frame yet, so the first interval is skipped.
     */
    private static long lastFrame;
    private static double savedGamma;
    private static double overlayOff, overlayOn;
    /**
     * Lightmap pixel (0,0) captured at tick 320 with the beam off and gamma 0; later ticks compare
     * against it to detect brightening.
     */
    private static int unlitLightmap;
    private static int savedFidelity;

    /**
     * Advances the script for tick t and returns true when the sequence ends. Each action fires
     * only on its exact tick, so t must rise by one from 1. The gaps between a capture request and
     * its check (e.g. 125 then 130) give frame time to take and analyse the screenshot.
     */
    static boolean tick(int t) {
        Minecraft mc = Minecraft.getInstance();
        // Rethrows a failure from a server task so it surfaces on the client thread.
        if (failure != null) throw new IllegalStateException(failure);
        // The view is pinned every tick so that reference and shadowed screenshots line up pixel
        // for pixel, and the released mouse cannot turn it.
        mc.mouseHandler.releaseMouse();
        mc.player.setYRot(0f); mc.player.yRotO = 0f;
        mc.player.setXRot(t < 220 ? 0f : 18f); mc.player.xRotO = mc.player.getXRot();
        if (t == 1) {
            if (Boolean.getBoolean("left2mine.shaderPackVerification")) ShaderPackVerification.requirePack();
            savedGamma = mc.options.gamma().get();
            savedFidelity = CombatSettings.FLASHLIGHT_FIDELITY.get();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            mc.player.setXRot(0f); mc.player.xRotO = 0f;
            server(p -> {
                net.minecraft.server.level.ServerLevel level = p.serverLevel();
                net.minecraft.core.BlockPos base = p.blockPosition();
                // Room spanning 13 × 7 × 14 blocks around the player: boundary cells become
                // alternating stone bricks and bricks by the parity of x+y, and every inner cell
                // is cleared to air.
                for (int x = -6; x <= 6; x++) for (int y = -1; y <= 5; y++) for (int z = -3; z <= 10; z++) {
                    boolean wall = x == -6 || x == 6 || y == -1 || y == 5 || z == -3 || z == 10;
                    level.setBlock(base.offset(x, y, z), (wall ? ((x + y) % 2 == 0 ? Blocks.STONE_BRICKS : Blocks.BRICKS) : Blocks.AIR).defaultBlockState(), 3);
                }
                // A four-high fence column three blocks ahead is the blocker whose shadow is
                // measured.
                for (int y = 0; y <= 3; y++) level.setBlock(base.offset(0, y, 3), Blocks.OAK_FENCE.defaultBlockState(), 3);
            });
        }
        // Turns the beam on with shadows suppressed, so the tick-110 reference shows the lit wall
        // with no shadow.
        if (t == 95) { KeyMapping.click(FlashlightClient.KEY.getKey()); FlashlightShadows.verificationUnshadowed = true; }
        if (t == 110) capture = "shadow-block-reference";
        if (t == 115) FlashlightShadows.verificationUnshadowed = false;
        if (t == 125) capture = "shadow-block-on";
        if (t == 130) {
            // Requires more than 100 darkened pixels with a mean drop above 12 brightness levels.
            check(blockPixels > 100 && blockDrop > 12, "Fence casts a visible wall shadow: " + blockPixels + " pixels / " + blockDrop);
            check(FlashlightShadows.lastSections > 0, "Compiled terrain was rendered into the shadow map");
            // Removes the fence so that the tick-155 capture should match the reference again.
            server(p -> { for (int y = 0; y <= 3; y++) p.serverLevel().setBlock(p.blockPosition().offset(0, y, 3), Blocks.AIR.defaultBlockState(), 3); });
        }
        if (t == 155) capture = "shadow-block-removed";
        if (t == 160) {
            // With a shader pack the limit is 5% of the block drop, but at least 2; e.g. a drop of
            // 60 gives a limit of 3.0.
            double removalTolerance = Boolean.getBoolean("left2mine.shaderPackVerification")
                            ? Math.max(2.0, blockDrop * 0.05) : 2.0;
            check(removalError < removalTolerance, "Removing the fence clears its shadow: " + removalError
                            + " (limit " + removalTolerance + ")");
            server(p -> {
                // Spawns a motionless, silent infected four blocks ahead, turned 180° to face the
                // player.
                infected = CombatContent.COMMON.get().create(p.serverLevel());
                infected.setNoAi(true); infected.setSilent(true); infected.setPersistenceRequired();
                infected.moveTo(p.getX(), p.getY(), p.getZ() + 4.0, 180f, 0f);
                infected.setYHeadRot(180f); infected.yBodyRot = 180f;
                p.serverLevel().addFreshEntity(infected);
            });
        }
        if (t == 190) FlashlightShadows.verificationUnshadowed = true;
        if (t == 200) capture = "shadow-infected-reference";
        if (t == 205) FlashlightShadows.verificationUnshadowed = false;
        if (t == 215) capture = "shadow-infected-on";
        if (t == 220) {
            check(entityPixels > 100 && entityDrop > 12 && FlashlightShadows.lastEntities > 0,
                    "Infected casts a moving-model shadow: " + entityPixels + " pixels / " + entityDrop);
            mc.player.setXRot(18f); mc.player.xRotO = 18f;
            server(p -> {
                net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> shot =
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                                CombatContent.id("shot"));
                // Deals 1000 damage of the "shot" type, credited to the player. The check runs on
                // the server thread, so a failure reaches the client through failure.
                boolean hurt = infected.hurt(new net.minecraft.world.damagesource.DamageSource(
                        p.level().registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                                .getHolderOrThrow(shot), p), 1000f);
                check(hurt && !infected.isAlive(), "The fixture infected dies from attributed shot damage");
            });
        }
        if (t == 260) capture = "shadow-corpse-on";
        if (t == 265) {
            check(RagdollClient.corpseCount() > 0 && FlashlightShadows.lastCorpses > 0,
                    "Dead infected is rendered into the shadow map as a corpse");
            // Level 1 turns shadows off; the tick-295 capture is checked inside frame.
            CombatSettings.FLASHLIGHT_FIDELITY.set(1);
        }
        if (t == 295) capture = "shadow-disabled-setting";
        // In shader-pack mode the pack's own script takes over from tick 300, and the remaining
        // steps here never run.
        if (t >= 300 && Boolean.getBoolean("left2mine.shaderPackVerification")) {
            if (!ShaderPackVerification.tick(t)) return false;
            CombatSettings.FLASHLIGHT_FIDELITY.set(savedFidelity);
            mc.options.hideGui = false;
            return true;
        }
        // Level 0 with gamma 0, and the beam, on since tick 95, toggled off for the unlit
        // baseline.
        if (t == 300) { CombatSettings.FLASHLIGHT_FIDELITY.set(0); mc.options.gamma().set(0d); KeyMapping.click(FlashlightClient.KEY.getKey()); }
        if (t == 320) { capture = "fidelity-0-off"; unlitLightmap = lightmapPixel(); }
        if (t == 325) KeyMapping.click(FlashlightClient.KEY.getKey());
        if (t == 355) capture = "fidelity-0-on";
        if (t == 360) {
            // The lit centre must be more than twice the unlit one and above 25; e.g. unlit 10
            // needs lit above 25.
            check(overlayOn > overlayOff * 2.0 && overlayOn > 25.0,
                "Gamma and overlay visibly illuminate the room: " + overlayOff + " -> " + overlayOn);
            // A lastSubmitNanos of 0 means no shadow pass was submitted this frame.
            check(FlashlightClient.overlayActive() && FlashlightShadows.lastSubmitNanos == 0,
                "Level 0 works with F1 and skips shadow rendering");
            // The gamma option stays 0 while the lightmap pixel changes, so the boost is applied
            // without writing the setting.
            check(mc.options.gamma().get() == 0d && lightmapPixel() != unlitLightmap,
                "Level 0 brightens the lightmap without editing saved brightness");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (t == 365) {
            check(!FlashlightClient.overlayActive() && lightmapPixel() == unlitLightmap,
                "Third person removes the overlay and gamma boost");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (t == 375) {
            check(FlashlightClient.overlayActive(), "First person restores the overlay without another toggle");
            CombatSettings.FLASHLIGHT_FIDELITY.set(1);
        }
        if (t == 390) capture = "fidelity-1-restored";
        if (t == 395) {
            check(lightmapPixel() == unlitLightmap && !FlashlightClient.overlayActive(),
                "Level 1 removes gamma brightening and overlay immediately");
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
        }
        if (t == 410) {
            check(FlashlightShadows.lastSubmitNanos > 0 && FlashlightShadows.lastSections > 0,
                "Level 2 resumes shadow rendering without reloading resources");
            // Reads the depth size of the texture bound on unit 11, treated here as the shadow
            // map, and restores the previously active unit afterwards.
            int unit = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            int bits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE);
            GlStateManager._activeTexture(unit);
            check(bits >= 24, "Shadow depth must have at least 24 bits of precision: " + bits);
            capture = "fidelity-2-restored";
        }
        // Level 0 with the beam, on since tick 325, toggled off.
        if (t == 415) { CombatSettings.FLASHLIGHT_FIDELITY.set(0); KeyMapping.click(FlashlightClient.KEY.getKey()); }
        if (t == 430) capture = "fidelity-0-off-restored";
        if (t == 435) {
            check(!FlashlightClient.overlayActive() && lightmapPixel() == unlitLightmap
                && mc.options.gamma().get() == 0d, "Turning the flashlight off restores the lightmap and preserves saved brightness");
            // Releases the shadow resources and arms a forced allocation failure. Turning the beam
            // back on at level 2 makes the next shadow pass hit that failure, and the tick-170
            // check expects the flag to be cleared by then.
            FlashlightShadows.release();
            FlashlightShadows.verificationFailTarget = true;
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            KeyMapping.click(FlashlightClient.KEY.getKey());
        }
        if (t == 450) capture = "shadow-failure-fallback";
        if (t == 460) {
            check(FlashlightShadows.lastSubmitNanos == 0 && FlashlightShadows.lastFaces == 0,
                "A failed shadow target stays disabled instead of retrying every frame");
            check(!FlashlightShadows.verificationFailTarget, "The fixture reached the shadow allocation failure");
            // Releases again so the shadow resources are rebuilt, and recovery is checked at 475.
            FlashlightShadows.release();
        }
        if (t == 475) {
            check(FlashlightShadows.lastFaces == 1 && FlashlightShadows.lastSections > 0,
                "Recreating the world render resources can restore shadows after a transient failure");
            capture = "shadow-failure-recovered";
        }
        if (t == 480) {
            // Restores the fidelity and gamma saved at tick 1.
            CombatSettings.FLASHLIGHT_FIDELITY.set(savedFidelity);
            mc.options.gamma().set(savedGamma); mc.options.hideGui = false;
            FlashlightShadows.verificationUnshadowed = false;
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame. Timings are recorded only while the beam is on and shadows are not
     * suppressed: at level 2 into frameMillis and submitMillis, at other levels into
     * unshadowedFrameMillis. A screenshot waits while an overlay is shown and stays queued until
     * it is gone.
     */
    static void frame() throws java.io.IOException {
        if (Boolean.getBoolean("left2mine.shaderPackVerification")) ShaderPackVerification.frame();
        long now = System.nanoTime();
        if (FlashlightClient.on() && !FlashlightShadows.verificationUnshadowed) {
            if (CombatSettings.FLASHLIGHT_FIDELITY.get() == 2) {
                if (lastFrame != 0) frameMillis.add((now - lastFrame) / 1_000_000d);
                submitMillis.add(FlashlightShadows.lastSubmitNanos / 1_000_000d);
            } else if (lastFrame != 0) unshadowedFrameMillis.add((now - lastFrame) / 1_000_000d);
        }
        lastFrame = now;
        if (capture == null || Minecraft.getInstance().getOverlay() != null) return;
        // Clears the request before analysing the screenshot, so each name is taken once even if a
        // check throws.
        String name = capture; capture = null;
        try (com.mojang.blaze3d.platform.NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // The PNG is written beside the file named by the report property.
            image.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            if (name.endsWith("reference")) {
                if (reference != null) reference.close();
                // Copies the pixels into a separate image, because the screenshot is closed by the
                // try block.
                reference = new com.mojang.blaze3d.platform.NativeImage(image.getWidth(), image.getHeight(), false);
                reference.copyFrom(image);
            } else if (name.equals("shadow-block-on") || name.equals("shadow-infected-on")) {
                int pixels = 0; double drop = 0;
                // Scans rows from 20% to 75% of the height and columns from 30% to 70% of the
                // width, skipping a band around the centre column. For width 1920 that covers x
                // 576 to 1343, minus x 945 to 975.
                for (int y = image.getHeight() / 5; y < image.getHeight() * 3 / 4; y++) {
                    for (int x = image.getWidth() * 3 / 10; x < image.getWidth() * 7 / 10; x++) {
                        if (Math.abs(x - image.getWidth() / 2) < 16) continue;
                        double difference = brightness(reference, x, y) - brightness(image, x, y);
                        // Only the fence capture records coordinates, for the later removal check.
                        if (difference > 12) { pixels++; drop += difference; if (name.equals("shadow-block-on")) shadowPixels.add(new int[] { x, y }); }
                    }
                }
                // Dividing by max(1, pixels) gives a mean drop of 0 instead of a division by zero
                // when no pixel darkened.
                if (name.equals("shadow-block-on")) { blockPixels = pixels; blockDrop = drop / Math.max(1, pixels); }
                else { entityPixels = pixels; entityDrop = drop / Math.max(1, pixels); }
            } else if (name.equals("shadow-block-removed")) {
                // Compares against the reference taken at tick 110, since the infected reference
                // is taken only later, at tick 200.
                for (int[] p : shadowPixels) removalError += Math.abs(brightness(reference, p[0], p[1]) - brightness(image, p[0], p[1]));
                removalError /= Math.max(1, shadowPixels.size());
            } else if (name.equals("shadow-disabled-setting") || name.equals("fidelity-1-restored")
                    || name.equals("shadow-failure-fallback")) {
                check(FlashlightClient.on(), "Disabling shadows keeps the beam on");
                // Fidelity is expected to be 2 after the forced failure and 1 otherwise, so the
                // fallback must not change the setting.
                check(CombatSettings.FLASHLIGHT_FIDELITY.get() == (name.equals("shadow-failure-fallback") ? 2 : 1),
                    "Shadow fallback does not edit the user's selected fidelity");
                int litPixels = 0;
                // Counts pixels brighter than 25 in the central 20% square; more than 500 show the
                // beam still lights the scene.
                for (int y = image.getHeight() * 3 / 10; y < image.getHeight() * 7 / 10; y++)
                    for (int x = image.getWidth() * 4 / 10; x < image.getWidth() * 6 / 10; x++)
                        if (brightness(image, x, y) > 25) litPixels++;
                check(litPixels > 500 && FlashlightShadows.lastSubmitNanos == 0,
                    "The disabled setting skips the depth pass and keeps material illumination: " + litPixels);
            }
            if (name.equals("fidelity-0-off")) overlayOff = centre(image);
            if (name.equals("fidelity-0-on")) overlayOn = centre(image);
            // After the beam goes off, the centre must come back within 1.5 of the tick-320 unlit
            // value.
            if (name.equals("fidelity-0-off-restored")) check(Math.abs(centre(image) - overlayOff) < 1.5,
                "Turning level 0 off restores the unlit scene");
        }
    }

    /**
     * Mean brightness over rows 30% to 50% of the height and columns 40% to 60% of the width.
     */
    private static double centre(com.mojang.blaze3d.platform.NativeImage image) {
        double sum = 0; int count = 0;
        for (int y = image.getHeight() * 3 / 10; y < image.getHeight() * 5 / 10; y++)
            for (int x = image.getWidth() * 4 / 10; x < image.getWidth() * 6 / 10; x++) { sum += brightness(image, x, y); count++; }
        return sum / count;
    }

    /**
     * Reads the light texture's private lightPixels image by reflection and returns its top-left
     * pixel; any reflection failure becomes an IllegalStateException.
     */
    private static int lightmapPixel() {
        try {
            java.lang.reflect.Field field = net.minecraft.client.renderer.LightTexture.class.getDeclaredField("lightPixels");
            field.setAccessible(true);
            com.mojang.blaze3d.platform.NativeImage image = (com.mojang.blaze3d.platform.NativeImage) field.get(
                Minecraft.getInstance().gameRenderer.lightTexture());
            return image.getPixelRGBA(0, 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Unweighted mean of the three low bytes, 0 to 255, ignoring the top byte; e.g. 0xFF204060
     * gives (96 + 64 + 32) / 3 = 64.
     */
    private static double brightness(com.mojang.blaze3d.platform.NativeImage image, int x, int y) {
        int pixel = image.getPixelRGBA(x, y);
        return ((pixel & 255) + ((pixel >>> 8) & 255) + ((pixel >>> 16) & 255)) / 3.0;
    }

    /**
     * Queues action on the integrated server thread, looking up the player by UUID there. It runs
     * later, so its effects are not visible within the same tick, and an exception it throws is
     * stored in failure.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception error) { failure = error.toString(); }
        });
    }

    /**
     * Sorts in place and takes the element at size/2, the upper middle for even sizes; e.g.
     * [1,2,3,4] gives 3, and an empty list gives 0.
     */
    private static double median(java.util.ArrayList<Double> values) {
        values.sort(Double::compare);
        return values.isEmpty() ? 0 : values.get(values.size() / 2);
    }

    /**
     * Closes the last reference image. In shader-pack mode the pack's report replaces the PASS
     * lines, and the measurement lines are appended in both modes.
     */
    static String report() {
        if (reference != null) { reference.close(); reference = null; }
        String results = Boolean.getBoolean("left2mine.shaderPackVerification")
                ? ShaderPackVerification.report()
                : "PASS: GPU block/entity cast shadows, blocker removal, ragdoll depth rendering. Live fidelity 0/1/2 switching, level-0 gamma and overlay with F1, no saved-brightness changes, third-person suppression and off cleanup.\n"
                        + "PASS: At least 24-bit shadow depth, visible beam after a forced shadow allocation failure, no per-frame retry, and shadow recovery after resource recreation.\n"
                        + "Level 0 centre brightness off/on: " + overlayOff + " / " + overlayOn + "\n";
        return results
                        + "Block shadow pixels / mean drop: " + blockPixels + " / " + blockDrop + "; removal error: " + removalError + "\n"
                        + "Infected shadow pixels / mean drop: " + entityPixels + " / " + entityDrop + "\n"
                        + "Median shadow CPU submission ms: " + median(submitMillis)
                        + "; median complete frame ms (includes VSync/limit), shadows / disabled: "
                        + median(frameMillis) + " / " + median(unshadowedFrameMillis) + "\n";
    }

    /**
     * A failed check throws at once, which ends the script at that step.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private FlashlightShadowVerification() {}
}
