/*
 * Runs a fixed-camera rendering benchmark on a singleplayer client and reports frame timings.
 * tick() first prepares the scene on the integrated server, then pins the player's pose, waits
 * through a warmup and samples for a fixed window. frame() records per-frame timing and clock
 * diagnostics once sampling has begun, and report() turns the collected lists into a text summary.
 * All state is static and shared, so tick must run every client tick and frame every rendered
 * frame in the same run, and report belongs after tick returns true. System properties turn on
 * sweeps that cycle render or server states every four seconds, and profilers that stop eight
 * seconds into sampling.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialInfected;

final class GunPerformanceVerification {
    /**
     * Warmup is 5 s, a plain sample window is 12 s, and each sweep phase lasts 4 s.
     */
    private static final long WARMUP_NANOS = 5_000_000_000L;
    private static final long SAMPLE_NANOS = 12_000_000_000L;
    private static final long SWEEP_PHASE_NANOS = 4_000_000_000L;
    private static final boolean ENTITY_SWEEP =
            Boolean.getBoolean("left2mine.profile.entitySweep");
    private static final boolean SERVER_SWEEP =
            Boolean.getBoolean("left2mine.profile.serverSweep");
    /**
     * The generic sweep flag cycles four render phases. Either specialised flag also sets SWEEP,
     * but tick then cycles only two phases.
     */
    private static final boolean SWEEP =
            Boolean.getBoolean("left2mine.profile.sweep")
                    || ENTITY_SWEEP || SERVER_SWEEP;
    /**
     * Pose the player is teleported to and held at. tick checks it is still there when warmup
     * ends.
     */
    private static final double TARGET_X = 150.3931067171586;
    private static final double TARGET_Y = 23.0;
    private static final double TARGET_Z = 322.60969445592457;
    private static final float TARGET_YAW = 266.0f;
    private static final float TARGET_PITCH = 5.9f;
    /**
     * Values in milliseconds. frame appends to frames, animationSteps and shadowSubmits together
     * from the second sampled frame on, so the three lists stay the same length; markerPasses
     * grows only with creative markers on.
     */
    private static final List<Double> frames = new ArrayList<>();
    private static final List<Double> animationSteps = new ArrayList<>();
    private static final List<Double> shadowSubmits = new ArrayList<>();
    private static final List<Double> markerPasses = new ArrayList<>();
    /**
     * Four lists so any sweepPhase from 0 to 3 has a slot; two-phase sweeps fill only the first
     * two.
     */
    private static final List<List<Double>> sweepFrames =
            List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private static int sweepPhase;
    /**
     * Starts at -1 so the first phase seen after sampling begins always differs and pushes a
     * freeze state to the server.
     */
    private static int serverSweepPhase = -1;
    /**
     * Zero means not set: start marks the first tick after the scene is ready, and sampleStart
     * marks the end of warmup.
     */
    private static long start;
    private static long sampleStart;
    private static long lastFrame;
    private static double lastAnimationTick;
    private static int unchangedAnimationFrames;
    private static int animationBacksteps;
    private static int frozenFrames;
    private static int unchangedGameTimeFrames;
    private static int unchangedPartialFrames;
    private static long lastGameTime;
    private static long initialGameTime;
    private static float lastPartial;
    private static String weapon;
    private static int nearbyLoot;
    private static int nearbyInfected;
    private static int nearbyBots;
    private static int cameraCorrections;
    private static long totalMarkers;
    private static int maxMarkers;
    private static boolean minecraftMetricsStarted;
    private static boolean minecraftMetricsStopped;
    private static boolean sparkStarted;
    private static boolean sparkStopped;
    private static boolean oldVsync;
    private static int oldCap;
    private static float yaw, pitch;
    private static double startX, startY, startZ, endX, endY, endZ;
    private static boolean scenePreparationPending;
    /**
     * Written on the server thread by the scheduled task and read on the client thread, hence
     * volatile.
     */
    private static volatile boolean sceneReady;

    /**
     * Returns true only on the tick the sampling window ends, after restoring vsync and the frame
     * cap; otherwise false.
     */
    static boolean tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        int phases = ENTITY_SWEEP || SERVER_SWEEP ? 2 : 4;
        if (!sceneReady) {
            // The pending flag keeps the setup task from being queued again while tick keeps
            // returning false until the server sets sceneReady.
            if (!scenePreparationPending) {
                scenePreparationPending = true;
                IntegratedServer server = mc.getSingleplayerServer();
                if (server == null) {
                    throw new IllegalStateException(
                            "Scene isolation requires an integrated server");
                }
                UUID playerId = mc.player.getUUID();
                // Runs on the server thread, so a missing player fails there rather than in the
                // client tick.
                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) {
                        throw new IllegalStateException("Benchmark player disappeared");
                    }
                    // The map stage clears combat runtime state, removes every survivor bot and
                    // empties the player's selected slot.
                    if (GunPerformanceStage.NAME.equals("map")) {
                        ServerLevel level = player.serverLevel();
                        CombatRuntime.cleanup(level);
                        var bots = new ArrayList<SurvivorBot>();
                        // Bots are collected first and discarded afterwards, so the entity
                        // iteration is not altered mid-loop.
                        for (var entity : level.getAllEntities()) {
                            if (entity instanceof SurvivorBot bot) bots.add(bot);
                        }
                        bots.forEach(Entity::discard);
                        player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
                        player.inventoryMenu.broadcastChanges();
                    }
                    player.setInvulnerable(true);
                    if (Boolean.getBoolean("left2mine.profile.creativeMarkers")) {
                        player.setGameMode(GameType.CREATIVE);
                    }
                    // Every stage except full freezes server ticking, which report prints as the
                    // scene being frozen.
                    if (!GunPerformanceStage.NAME.equals("full")) {
                        server.tickRateManager().setFrozen(true);
                    }
                    player.teleportTo(player.serverLevel(), TARGET_X, TARGET_Y, TARGET_Z,
                            TARGET_YAW, TARGET_PITCH);
                    sceneReady = true;
                });
            }
            return false;
        }
        // && binds tighter than ||, so the map stage always empties the hand and the hidden stage
        // does so only when emptyHand is set.
        if (GunPerformanceStage.NAME.equals("map")
                || GunPerformanceStage.NAME.equals("hidden")
                && Boolean.getBoolean("left2mine.profile.emptyHand")) {
            mc.player.getInventory().setItem(mc.player.getInventory().selected,
                    ItemStack.EMPTY);
        }
        if (GunPerformanceStage.NAME.equals("full")) {
            // In the full stage the world keeps ticking and can move the player. A squared
            // distance above 1e-4 (0.01 blocks) snaps them back and is counted as a camera
            // correction.
            if (mc.player.distanceToSqr(TARGET_X, TARGET_Y, TARGET_Z) > 1.0e-4) {
                mc.player.setPos(TARGET_X, TARGET_Y, TARGET_Z);
                cameraCorrections++;
            }
            if (mc.player.getYRot() != TARGET_YAW) mc.player.setYRot(TARGET_YAW);
            if (mc.player.getXRot() != TARGET_PITCH) mc.player.setXRot(TARGET_PITCH);
        }
        long now = System.nanoTime();
        // One-time setup on the first ready tick: the old vsync and frame cap are saved so the end
        // of sampling can restore them.
        if (start == 0L) {
            start = now;
            oldVsync = mc.options.enableVsync().get();
            oldCap = mc.options.framerateLimit().get();
            mc.options.pauseOnLostFocus = false;
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
            // A gun is reported by its spec id; any other held item by its toString.
            weapon = mc.player.getMainHandItem().getItem() instanceof GunItem gun
                    ? gun.spec.id
                    : mc.player.getMainHandItem().getItem().toString();
            mc.player.setYRot(TARGET_YAW);
            // The previous-tick rotations are set too, so interpolation does not blend from an
            // earlier angle into the first frames.
            mc.player.yRotO = TARGET_YAW;
            mc.player.setXRot(TARGET_PITCH);
            mc.player.xRotO = TARGET_PITCH;
            if (Boolean.getBoolean("left2mine.gunPerformanceShadowsOff")) {
                CombatSettings.FLASHLIGHT_FIDELITY.set(1);
            }
            if (Boolean.getBoolean("left2mine.gunPerformanceDistanceEight")) {
                mc.options.renderDistance().set(8);
            }
            if (Boolean.getBoolean("left2mine.gunPerformanceDistanceTen")) {
                mc.options.renderDistance().set(10);
            }
        }
        // At the end of warmup, a squared distance above 0.01 (0.1 blocks) aborts the run instead
        // of sampling a moved camera.
        if (sampleStart == 0L && now - start >= WARMUP_NANOS) {
            if (mc.player.distanceToSqr(TARGET_X, TARGET_Y, TARGET_Z) > 0.01) {
                throw new IllegalStateException(
                        "Benchmark player moved away from the fixed camera position");
            }
            sampleStart = now;
            if (Boolean.getBoolean("left2mine.profile.minecraftMetrics")) {
                minecraftMetricsStarted = mc.debugClientMetricsStart(message ->
                        System.out.println("L2M Minecraft profiler: "
                                + message.getString()));
            }
            if (Boolean.getBoolean("left2mine.profile.spark")) {
                sparkStarted = true;
                sparkCommand(mc, "spark profiler start --thread *");
            }
            startX = mc.player.getX();
            startY = mc.player.getY();
            startZ = mc.player.getZ();
            yaw = mc.player.getYRot();
            pitch = mc.player.getXRot();
            // Entity counts are taken once, from the client's render list, at sample start.
            for (var entity : mc.level.entitiesForRendering()) {
                if (entity instanceof MapLoot) nearbyLoot++;
                else if (entity instanceof CommonInfected
                        || entity instanceof SpecialInfected) nearbyInfected++;
                else if (entity instanceof SurvivorBot) nearbyBots++;
            }
        }
        // 2/3 of 12 s is 8 s, so the Minecraft recording covers the first 8 s of sampling even
        // when a 32 s sweep runs.
        if (minecraftMetricsStarted && !minecraftMetricsStopped
                && now - sampleStart >= SAMPLE_NANOS * 2 / 3) {
            minecraftMetricsStopped = true;
            // Calling start again while a recording runs stops it
            mc.debugClientMetricsStart(message ->
                    System.out.println("L2M Minecraft profiler: " + message.getString()));
        }
        // Spark uses the same 8 s cut-off and saves its profile to a file when stopped.
        if (sparkStarted && !sparkStopped && now - sampleStart >= SAMPLE_NANOS * 2 / 3) {
            sparkStopped = true;
            sparkCommand(mc, "spark profiler stop --save-to-file");
        }
        if (SWEEP && sampleStart != 0L) {
            // The phase comes from elapsed sample time: with four phases, 9 s gives 9/4 = 2 (no
            // HUD), and 17 s gives 4 % 4 = 0 (full again).
            sweepPhase = (int) ((now - sampleStart) / SWEEP_PHASE_NANOS) % phases;
        }
        if (SERVER_SWEEP && sampleStart != 0L && sweepPhase != serverSweepPhase) {
            serverSweepPhase = sweepPhase;
            var server = mc.getSingleplayerServer();
            if (server == null) throw new IllegalStateException("Server sweep lost the integrated server");
            // Phase 0 runs the server live, even in stages that froze it during setup; phase 1
            // freezes it. The change is queued on the server thread.
            boolean frozen = sweepPhase == 1;
            server.execute(() -> server.tickRateManager().setFrozen(frozen));
        }
        // Sampling lasts 32 s with any sweep (eight 4 s phases, or four passes of a two-phase
        // sweep) and 12 s otherwise.
        if (sampleStart != 0L
                && now - sampleStart
                >= (SWEEP ? 32_000_000_000L : SAMPLE_NANOS)) {
            endX = mc.player.getX();
            endY = mc.player.getY();
            endZ = mc.player.getZ();
            mc.options.enableVsync().set(oldVsync);
            mc.options.framerateLimit().set(oldCap);
            return true;
        }
        return false;
    }

    /**
     * Does nothing until warmup ends. Each call closes the interval since the previous frame and
     * remembers this frame's clocks for the next.
     */
    static void frame() {
        if (sampleStart == 0L) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = System.nanoTime();
        long gameTime = mc.level.getGameTime();
        // The first sampled frame only records baselines; no interval exists yet, so it adds no
        // samples, though it can count as frozen.
        if (lastFrame == 0L) initialGameTime = gameTime;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double animationTick = ClientAnimationClock.time(mc.level, partial);
        if (!mc.level.tickRateManager().runsNormally()) frozenFrames++;
        if (lastFrame != 0L) {
            double frameMs = (now - lastFrame) / 1.0e6;
            frames.add(frameMs);
            // The first 250 ms of each sweep phase is dropped, so frames around a state change do
            // not count toward either phase.
            if (SWEEP && (now - sampleStart) % SWEEP_PHASE_NANOS > 250_000_000L) {
                sweepFrames.get(sweepPhase).add(frameMs);
            }
            // Reads the shadow and marker timings that those passes left from their last run,
            // converted from nanoseconds to milliseconds.
            shadowSubmits.add(FlashlightShadows.lastSubmitNanos / 1.0e6);
            if (Boolean.getBoolean("left2mine.profile.creativeMarkers")) {
                markerPasses.add(NodeMarkerPass.lastPassNanos / 1.0e6);
                totalMarkers += NodeMarkerPass.renderedLastFrame;
                maxMarkers = Math.max(maxMarkers, NodeMarkerPass.renderedLastFrame);
            }
            // Equal game time or partial tick between frames means the frame drew no new
            // simulation state.
            if (gameTime == lastGameTime) unchangedGameTimeFrames++;
            if (partial == lastPartial) unchangedPartialFrames++;
            // A zero step counts as no forward progress, and a negative step also counts as a
            // backstep.
            double step = animationTick - lastAnimationTick;
            animationSteps.add(step);
            if (step <= 0.0) unchangedAnimationFrames++;
            if (step < 0.0) animationBacksteps++;
        }
        lastFrame = now;
        lastAnimationTick = animationTick;
        lastGameTime = gameTime;
        lastPartial = partial;
    }

    /**
     * Summarises the run and returns a placeholder if no frame intervals were captured.
     */
    static String report() {
        if (frames.isEmpty()) return "No rendered frames captured";
        double elapsed = frames.stream().mapToDouble(Double::doubleValue).sum();
        // Each animation step is scaled by 50 ms; a clock that advances 20 units per wall-clock
        // second gives a rate of 100%.
        double animationElapsed =
                animationSteps.stream().mapToDouble(Double::doubleValue).sum() * 50.0;
        // Locale.ROOT keeps decimal points regardless of the system locale.
        String base = String.format(Locale.ROOT,
                "Stage: %s%nScene frozen: %s%nWeapon: %s%nInitial game time: %d ticks%n"
                        + "Position start: %.3f %.3f %.3f%nPosition end: %.3f %.3f %.3f%n"
                        + "Yaw/pitch: %.1f/%.1f%nFramebuffer: %dx%d%nRender distance: %d chunks%n"
                        + "Flashlight shadows: %s%nEntities at sample start: %d loot, "
                        + "%d infected, %d bots%nCamera corrections: %d%nFrames: %d%n"
                        + "Average FPS: %.1f%nFrame median/p95/p99: %.2f/%.2f/%.2f ms%n"
                        + "Shadow submit median/p95: %.2f/%.2f ms%n"
                        + "Animation clock rate: %.1f%% of wall time%n"
                        + "Animation frames without forward progress: %d%n"
                        + "Animation clock backsteps: %d%n"
                        + "Frozen frames: %d%nUnchanged gameTime frames: %d%n"
                        + "Unchanged partial frames: %d%n",
                GunPerformanceStage.NAME,
                !GunPerformanceStage.NAME.equals("full"), weapon, initialGameTime,
                startX, startY, startZ, endX, endY, endZ, yaw, pitch,
                Minecraft.getInstance().getWindow().getWidth(),
                Minecraft.getInstance().getWindow().getHeight(),
                Minecraft.getInstance().options.renderDistance().get(),
                CombatSettings.FLASHLIGHT_FIDELITY.get() == 2,
                nearbyLoot, nearbyInfected, nearbyBots, cameraCorrections, frames.size(),
                frames.size() * 1000 / elapsed, percentile(frames, 0.50),
                percentile(frames, 0.95), percentile(frames, 0.99),
                percentile(shadowSubmits, 0.50), percentile(shadowSubmits, 0.95),
                100.0 * animationElapsed / elapsed, unchangedAnimationFrames,
                animationBacksteps, frozenFrames, unchangedGameTimeFrames,
                unchangedPartialFrames);
        // The creative marker line is added only when marker timings were collected, which also
        // keeps percentile away from an empty list.
        StringBuilder result = new StringBuilder(base);
        if (!markerPasses.isEmpty()) {
            result.append(String.format(Locale.ROOT,
                    "Creative markers: %.1f average, %d maximum; pass median/p95: %.3f/%.3f ms%n",
                    (double) totalMarkers / markerPasses.size(), maxMarkers,
                    percentile(markerPasses, 0.50), percentile(markerPasses, 0.95)));
        }
        if (!SWEEP) return result.toString();
        // The server sweep takes precedence over the entity sweep when both flags are set; the
        // labels follow phase order.
        String[] names = SERVER_SWEEP
                ? new String[] {"server live", "server frozen"}
                : ENTITY_SWEEP
                        ? new String[] {"entities shown", "entities hidden"}
                        : new String[] {"full", "no viewmodel", "no HUD", "no viewmodel or HUD"};
        for (int phase = 0; phase < names.length; phase++) {
            var values = sweepFrames.get(phase);
            // A phase with no frames is skipped, which avoids dividing by zero and calling
            // percentile on an empty list.
            if (values.isEmpty()) continue;
            double millis = values.stream().mapToDouble(Double::doubleValue).sum();
            // FPS is frames times 1000 over summed milliseconds: for example, 480 frames in 4000
            // ms gives 120.0.
            result.append(String.format(Locale.ROOT,
                    "Sweep %s: %d frames, %.1f FPS, %.2f/%.2f ms median/p95%n",
                    names[phase], values.size(),
                    values.size() * 1000 / millis,
                    percentile(values, 0.50), percentile(values, 0.95)));
        }
        return result.toString();
    }

    /**
     * In the four-phase sweep, phases 1 and 3 hide the viewmodel and phases 2 and 3 hide the HUD,
     * so phase 3 drops both.
     */
    static boolean sweepNoViewmodel() {
        return SWEEP && !ENTITY_SWEEP && !SERVER_SWEEP
                && (sweepPhase == 1 || sweepPhase == 3);
    }

    static boolean sweepNoHud() {
        return SWEEP && !ENTITY_SWEEP && !SERVER_SWEEP
                && (sweepPhase == 2 || sweepPhase == 3);
    }

    /**
     * Only the entity sweep hides entities, and only in its second phase.
     */
    static boolean sweepHideEntities() {
        return ENTITY_SWEEP && sweepPhase == 1;
    }

    /**
     * Queues the command on the server thread and runs it with the server's own command source,
     * then logs it once it has run.
     */
    private static void sparkCommand(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("Spark profiling requires an integrated server");
        }
        server.execute(() -> {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack(), command);
            System.out.println("L2M Spark command: " + command);
        });
    }

    /**
     * Index is floor(size × quantile) clamped to the last element, so for 10 values 0.5 picks
     * index 5 and 0.95 picks index 9. An empty list would throw, so callers check for it first.
     */
    private static double percentile(List<Double> values, double quantile) {
        var sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * quantile)));
    }

    /**
     * Static-only holder; no instances.
     */
    private GunPerformanceVerification() {
    }
}
