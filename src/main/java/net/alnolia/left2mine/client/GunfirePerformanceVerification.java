/*
 * Runs a scripted client rendering benchmark in a disposable singleplayer world and reports
 * frame-time statistics per setting. tick() does a one-time world and options setup, waits through
 * a 5 s warm-up, then runs six 6 s phases, applying lighting, flashlight fidelity and
 * FlashlightShadows verification flags for each phase. frame() ignores calls until tick() has set
 * a stage, then saves one screenshot per phase and adds frame intervals and shadow counters to
 * buckets indexed by mode(). report() sorts those buckets into medians, percentiles and per-frame
 * means, and fails if any mode has fewer than 100 measured frames. All state is static and shared
 * by the three methods.
 */
package net.alnolia.left2mine.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.map.MapSavedData;

import org.lwjgl.opengl.GL11;

final class GunfirePerformanceVerification {
    /**
     * Each switch is read once when the class loads; Boolean.getBoolean is true only when the
     * system property is exactly "true", ignoring case.
     */
    private static final boolean FLASHLIGHT = Boolean.getBoolean("left2mine.flashlightPerformanceOnly");
    private static final boolean FLASHLIGHT_LEVELS = Boolean.getBoolean("left2mine.flashlightFidelityComparison");
    private static final boolean SHADOW_COST = Boolean.getBoolean("left2mine.shadowCostComparison");
    private static final boolean FLAT = Boolean.getBoolean("left2mine.flashlightFlatPerformance");
    private static final boolean TEXT_COMPARISON = Boolean.getBoolean("left2mine.shadowTextComparison");
    private static final boolean BLOCK_COMPARISON = Boolean.getBoolean("left2mine.shadowCullingComparison");
    /**
     * Block and text comparisons count as cache comparisons, so they share the paired
     * control/optimized phase schedule in mode().
     */
    private static final boolean CACHE_COMPARISON = BLOCK_COMPARISON || TEXT_COMPARISON || Boolean.getBoolean("left2mine.shadowPropCacheComparison");
    private static final boolean MOVING = Boolean.getBoolean("left2mine.shadowPropCacheMoving");
    /**
     * The first matching flag picks the labels, and each label's index is the mode it describes;
     * paired comparisons have only two labels, so report() reads only buckets 0 and 1.
     */
    private static final String[] NAMES = BLOCK_COMPARISON
        ? new String[] {"block entities unculled", "block entities culled"}
        : TEXT_COMPARISON
        ? new String[] {"shadow lettering processed", "shadow lettering skipped"}
        : CACHE_COMPARISON ? new String[] {"uncached shadows", "cached shadows"}
            : SHADOW_COST ? new String[] {"depth pass without sampling", "depth pass and sampling", "no depth pass or sampling"}
            : FLASHLIGHT_LEVELS ? new String[] {"level 0: gamma and overlay", "level 1: flashlight without shadows", "level 2: flashlight with shadows"}
            : FLASHLIGHT ? new String[] {"flashlight off", "flashlight without shadows", "flashlight with shadows"}
            : new String[] {"gunfire off", "gunfire low", "gunfire high"};
    /**
     * Buckets hold one sample per measured frame and are indexed by mode, not by phase, so the two
     * phases that share a mode add to the same list.
     */
    private static final List<List<Double>> frames = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private static final List<List<Double>> submits = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private static final List<List<Double>> terrainTimes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private static final List<List<Double>> casterTimes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private static final List<List<Integer>> minecraftFps = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Running sums per mode; report() divides each one by that mode's frame count to get per-frame
     * means.
     */
    private static final long[] sections = new long[3], entities = new long[3], cachedProps = new long[3], propBuilds = new long[3],
        blockEntities = new long[3], culledBlocks = new long[3];
    /**
     * Written by the server-thread setup task and read on the client thread, hence volatile.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static boolean started;
    /**
     * start is the nanoTime of the first ready tick, with 0 meaning not yet set; sampledSecond is
     * the last whole second whose FPS counter was recorded.
     */
    private static long start, previousFrame, sampledSecond = -1;
    /**
     * stage stays -1 until the warm-up ends, which keeps frame() idle; captured is the last stage
     * that already took its screenshot.
     */
    private static int stage = -1, captured = -1;
    private static boolean oldVsync;
    private static int oldCap, oldFidelity, oldLighting;

    /**
     * Returns true only once, after the last phase has ended and the saved options are put back;
     * every earlier call returns false.
     */
    static boolean tick() {
        var mc = Minecraft.getInstance();
        // An exception thrown during server-side setup is kept in failure and rethrown here on the
        // client thread.
        if (failure != null) throw new IllegalStateException("Gunfire benchmark setup failed", failure);
        if (!started) {
            var server = mc.getSingleplayerServer();
            // Setup discards entities, edits map data and places blocks, so it runs only when the
            // world folder path contains the smoke-world name.
            if (server == null || !server.getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-gunfire"))
                throw new IllegalStateException("Disposable gunfire smoke world required");
            started = true;
            oldVsync = mc.options.enableVsync().get();
            oldCap = mc.options.framerateLimit().get();
            oldLighting = CombatSettings.GUNFIRE_LIGHTING.get();
            oldFidelity = CombatSettings.FLASHLIGHT_FIDELITY.get();
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
            mc.options.pauseOnLostFocus = false;
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.fov().set(70);
            var id = mc.player.getUUID();
            // World changes run on the server thread; ready is set last, so the client waits until
            // teleport and inventory changes are done.
            server.execute(() -> {
                try {
                    var player = server.getPlayerList().getPlayer(id);
                    CombatRuntime.cleanup(player.serverLevel());
                    BotRoster.clear(player.serverLevel());
                    MapSavedData.get(player.serverLevel()).edit(t -> {
                        t.putBoolean("inGame", false);
                        t.putBoolean("survivalInGame", false);
                        t.putBoolean("inPanicEvent", false);
                    });
                    if (FLAT) {
                        var level = player.serverLevel();
                        var entities = new ArrayList<Entity>();
                        level.getAllEntities().forEach(e -> {
                            if (e != player) entities.add(e);
                        });
                        entities.forEach(Entity::discard);
                        // Lays a 129 by 129 stone floor from -64 to 64 at y 199, and the player is
                        // placed on it at y 200.
                        for (int x = -64; x <= 64; x++) {
                            for (int z = -64; z <= 64; z++) {
                                level.setBlock(new BlockPos(x, 199, z), Blocks.STONE.defaultBlockState(), 3);
                            }
                        }
                        // Sets night time and turns off the daylight cycle, so the flashlight is
                        // measured in the same darkness in every phase.
                        level.setDayTime(18000);
                        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                        player.teleportTo(level, 0.5, 200, 0.5, 0, 30);
                    } else {
                        player.teleportTo(player.serverLevel(), 7.21635, -55, -35.17396, -6.363617f, 30);
                    }
                    player.setInvulnerable(true);
                    player.getInventory().setItem(player.getInventory().selected, CombatContent.PISTOL.get().getDefaultInstance());
                    player.inventoryMenu.broadcastChanges();
                    ready = true;
                } catch (Throwable error) {
                    failure = error;
                }
            });
        }
        // Measurement waits while setup is pending or a screen or overlay is open, so those frames
        // don't count toward the warm-up.
        if (!ready || mc.screen != null || mc.getOverlay() != null) return false;
        mc.mouseHandler.releaseMouse();
        mc.player.setXRot(30);
        // The previous-tick and bob values are set equal to the current rotation, so interpolated
        // frames show the same fixed camera.
        mc.player.xBobO = mc.player.xBob = mc.player.xRotO = 30;
        // The yaw sway starts after the warm-up and makes one full sine cycle per 6 s phase. For
        // example, 1.5 s into a phase it gives sin(pi/2)*35 = 35 degrees.
        float turn = MOVING && start != 0
            ? (float) Math.sin(Math.max(0, System.nanoTime() - start - 5_000_000_000L) / 6_000_000_000.0 * Math.PI * 2) * 35
            : 0;
        mc.player.setYRot((FLAT ? 0 : -6.363617f) + turn);
        mc.player.yBobO = mc.player.yBob = mc.player.yRotO = mc.player.getYRot();
        if (start == 0) start = System.nanoTime();
        long elapsed = System.nanoTime() - start;
        // Sends a simulated key press whenever the flashlight state differs from the wanted one.
        // The flashlight stays on in every run except the plain flashlight run, where it turns on
        // only in phases whose mode is above 0. While stage is still -1 during the warm-up, it
        // stays off.
        if (FlashlightClient.on() != (SHADOW_COST || FLASHLIGHT_LEVELS || CACHE_COMPARISON || !FLASHLIGHT || stage >= 0 && mode() > 0))
            KeyMapping.click(FlashlightClient.KEY.getKey());
        // 5 s warm-up, then six phases of 6 s each
        if (elapsed < 5_000_000_000L) return false;
        // Phase index after the warm-up. For example, 18 s elapsed gives (18 - 5) / 6 = 2.
        int next = (int) ((elapsed - 5_000_000_000L) / 6_000_000_000L);
        // From 41 s on, all six phases are done: the saved options return, the verification flags
        // clear and the GUI reappears.
        if (next >= 6) {
            mc.options.enableVsync().set(oldVsync);
            mc.options.framerateLimit().set(oldCap);
            CombatSettings.GUNFIRE_LIGHTING.set(oldLighting);
            CombatSettings.FLASHLIGHT_FIDELITY.set(oldFidelity);
            if (CACHE_COMPARISON) FlashlightShadows.verificationDisablePropCache = false;
            if (TEXT_COMPARISON) FlashlightShadows.verificationRenderShadowText = false;
            if (BLOCK_COMPARISON) FlashlightShadows.verificationUnculledBlockEntities = false;
            if (SHADOW_COST) FlashlightShadows.verificationUnshadowed = false;
            mc.options.hideGui = false;
            return true;
        }
        if (next != stage) {
            stage = next;
            // Clearing previousFrame on a phase change keeps one frame interval from spanning two
            // settings.
            previousFrame = 0;
        }
        int mode = mode();
        // Flashlight runs keep gunfire lighting at 0. The fidelity-levels run uses the mode as its
        // fidelity, and other flashlight runs use at least 1.
        CombatSettings.GUNFIRE_LIGHTING.set(FLASHLIGHT ? 0 : mode);
        if (FLASHLIGHT) CombatSettings.FLASHLIGHT_FIDELITY.set(FLASHLIGHT_LEVELS ? mode : Math.max(1, mode));
        // These blocks run after the general settings and override them: cache comparisons force
        // fidelity 2, and mode 0 is the control with the optimization disabled.
        if (CACHE_COMPARISON) {
            CombatSettings.FLASHLIGHT_FIDELITY.set(2);
            FlashlightShadows.verificationDisablePropCache = mode == 0;
        }
        if (TEXT_COMPARISON) {
            FlashlightShadows.verificationDisablePropCache = false;
            FlashlightShadows.verificationRenderShadowText = mode == 0;
        }
        if (BLOCK_COMPARISON) {
            FlashlightShadows.verificationDisablePropCache = false;
            FlashlightShadows.verificationUnculledBlockEntities = mode == 0;
        }
        if (SHADOW_COST) {
            // Mode 0 uses fidelity 2 with shadows flagged off, mode 1 uses plain fidelity 2, and
            // mode 2 drops to fidelity 1.
            CombatSettings.FLASHLIGHT_FIDELITY.set(mode == 2 ? 1 : 2);
            FlashlightShadows.verificationUnshadowed = mode == 0;
        }
        long second = elapsed / 1_000_000_000L;
        // Reads the built-in FPS counter at most once per wall-clock second, and only after the
        // first 2 s of a phase. For example, 9.5 s elapsed is 4.5 s into phase 0, so it samples.
        if ((elapsed - 5_000_000_000L) % 6_000_000_000L >= 2_000_000_000L && second != sampledSecond) {
            sampledSecond = second;
            minecraftFps.get(mode).add(mc.getFps());
        }
        // In gunfire runs a visual shot fires on every tick, so muzzle lighting stays active
        // throughout.
        if (!FLASHLIGHT) GunVisuals.fire();
        return false;
    }

    // Maps the current phase to a setting index: paired comparisons alternate control/optimized,
    // otherwise the modes run 0, 1, 2 and then back 2, 1, 0.
    private static int mode() {
        // Paired runs give modes 0,1,1,0,0,1 for stages 0 to 5; other runs give 0,1,2,2,1,0. For
        // example, stage 4 gives 5 - 4 = 1. Running each mode early and late evens out drift over
        // the run.
        return CACHE_COMPARISON
            ? switch (stage) {case 1, 2, 5 -> 1; default -> 0;}
            : stage < 3 ? stage : 5 - stage;
    }

    /**
     * Meant to be called once per rendered frame; it measures only after the first second of each
     * phase.
     */
    static void frame() throws IOException {
        if (stage < 0) return;
        var mc = Minecraft.getInstance();
        long now = System.nanoTime();
        long phase = (now - start - 5_000_000_000L) % 6_000_000_000L;
        // Frames in a phase's first second are dropped while the new settings settle.
        if (phase < 1_000_000_000L) { previousFrame = 0; return; }
        // The first frame counted in a phase saves a screenshot next to the report file and is not
        // measured. previousFrame resets, so the screenshot's cost stays out of the next interval.
        if (captured != stage) {
            try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("phase-" + stage + ".png"));
            }
            // During stage 2, counts entities by type inside the flashlight shadow projection's
            // frustum, with each bounding box grown by 0.5. It skips the camera entity and
            // invisible and spectator entities, and writes the sorted counts to a text file.
            if (stage == 2) {
                var frustum = new Frustum(FlashlightShadows.projection.worldView, FlashlightShadows.projection.projection);
                var eye = mc.gameRenderer.getMainCamera().getPosition();
                frustum.prepare(eye.x, eye.y, eye.z);
                var counts = new TreeMap<String, Integer>();
                for (var entity : mc.level.entitiesForRendering())
                    if (entity != mc.getCameraEntity() && !entity.isInvisible() && !entity.isSpectator()
                        && frustum.isVisible(entity.getBoundingBox().inflate(0.5)))
                        counts.merge(entity.getType().toString(), 1, Integer::sum);
                Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("shadow-entities.txt"), counts.toString());
            }
            captured = stage;
            previousFrame = 0;
            return;
        }
        // The first frame after a reset only records its timestamp. Each later frame adds its
        // interval in ms, along with the shadow timings and counters from the last shadow pass.
        if (previousFrame != 0) {
            int mode = mode();
            frames.get(mode).add((now - previousFrame) / 1_000_000.0);
            submits.get(mode).add(FlashlightShadows.lastSubmitNanos / 1_000_000.0);
            if (FlashlightShadows.PROFILE_STAGES) {
                terrainTimes.get(mode).add(FlashlightShadows.lastTerrainNanos / 1_000_000.0);
                casterTimes.get(mode).add(FlashlightShadows.lastCasterNanos / 1_000_000.0);
            }
            sections[mode] += FlashlightShadows.lastSections;
            entities[mode] += FlashlightShadows.lastEntities;
            cachedProps[mode] += FlashlightShadows.cachedProps();
            propBuilds[mode] += FlashlightShadows.propBuilds();
            blockEntities[mode] += FlashlightShadows.lastBlockEntities;
            culledBlocks[mode] += FlashlightShadows.culledBlockEntities;
        }
        previousFrame = now;
    }

    /**
     * Builds the text report from the buckets; run it after tick() has returned true.
     */
    static String report() {
        var mc = Minecraft.getInstance();
        var result = new StringBuilder(FLASHLIGHT
            ? "Uncapped " + (FLAT ? "flat platform without props" : "The Street") + " flashlight comparison; gunfire disabled. "
                + (SHADOW_COST ? "Same camera; depth pass / sampling cost comparison.\n"
                : CACHE_COMPARISON ? "Fidelity 2 throughout.\n" : FLASHLIGHT_LEVELS ? "Same camera; flashlight on throughout; fidelity 0 / 1 / 2.\n"
                : "Same camera; off / fidelity 1 / fidelity 2.\n")
            : """
        Uncapped The Street rendering comparison; same camera and continuous visual shot pulses. Flashlight fidelity 2 in every phase.
        """);
        result.append("GPU: ").append(GL11.glGetString(GL11.GL_RENDERER)).append('\n');
        result.append("Framebuffer: ").append(mc.getWindow().getWidth()).append('x').append(mc.getWindow().getHeight()).append('\n');
        result.append("Static prop cache: ").append(!FlashlightShadows.verificationDisablePropCache).append('\n');
        if (CACHE_COMPARISON) result.append("Paired ").append(BLOCK_COMPARISON ? "block-entity culling" : TEXT_COMPARISON ? "text-work" : "cache").append(" comparison: fidelity 2 throughout; control/optimized/optimized/control/control/optimized; camera moving=").append(MOVING).append('\n');
        if (SHADOW_COST) result.append("Cost isolation: flashlight on throughout; depth only / depth and sampling / neither, then reversed.\n");
        for (int i = 0; i < NAMES.length; i++) {
            var values = frames.get(i);
            // Throws if any mode has fewer than 100 frame intervals, so statistics are never built
            // from a short sample.
            if (values.size() < 100) throw new IllegalStateException("Too few measured frames in " + NAMES[i]);
            values.sort(Double::compare);
            submits.get(i).sort(Double::compare);
            // FPS is 1000 times the frame count divided by the summed milliseconds. The median and
            // p95 use indices size/2 and (int)(size*0.95), so 200 frames give indices 100 and 190.
            // The submit lists grow in step with the frame lists, so they share those indices.
            result.append(String.format(Locale.ROOT,
                "%s: %d frames; %.1f FPS; frame median/p95 %.3f/%.3f ms; shadow submit median %.3f ms; mean sections/entities %.1f/%.1f%n",
                NAMES[i], values.size(), 1000.0 * values.size() / values.stream().mapToDouble(Double::doubleValue).sum(),
                values.get(values.size() / 2), values.get((int) (values.size() * 0.95)), submits.get(i).get(values.size() / 2),
                (double) sections[i] / values.size(), (double) entities[i] / values.size()));
            result.append(String.format(Locale.ROOT, "  Cached props / rebuilt groups per frame: %.1f / %.3f%n",
                (double) cachedProps[i] / values.size(), (double) propBuilds[i] / values.size()));
            result.append(String.format(Locale.ROOT, "  Block entities drawn / culled per frame: %.1f / %.1f%n",
                (double) blockEntities[i] / values.size(), (double) culledBlocks[i] / values.size()));
            result.append("  Minecraft FPS counter samples: ").append(minecraftFps.get(i)).append('\n');
            if (FlashlightShadows.PROFILE_STAGES) {
                terrainTimes.get(i).sort(Double::compare);
                casterTimes.get(i).sort(Double::compare);
                // The terrain and caster lists are filled in the same frames as the frame list
                // whenever PROFILE_STAGES is set, so the frame count's median index works for them
                // too.
                result.append(String.format(Locale.ROOT, "  Shadow terrain / entities+block entities / all submission median ms: %.3f / %.3f / %.3f%n",
                    terrainTimes.get(i).get(values.size() / 2), casterTimes.get(i).get(values.size() / 2), submits.get(i).get(values.size() / 2)));
            }
        }
        return result.toString();
    }

    /**
     * Not instantiable; all state and behaviour are static.
     */
    private GunfirePerformanceVerification() {}
}
