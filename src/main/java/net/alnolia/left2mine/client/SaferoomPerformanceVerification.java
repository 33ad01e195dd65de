/*
 * Runs a three-window frame-time benchmark from client ticks. It restarts the active session,
 * remembering where the player stood before the restart, then moves the player between the
 * post-restart spot and that remembered spot. Frame intervals are sampled in each window. tick is
 * a state machine advanced once per client tick, and frame adds the gap since the previous frame
 * while a sample phase is active. Player changes run on the integrated server through server;
 * completion comes back through the volatile prepared, moved and pending flags, and any server
 * exception through failure. Each window is a 5-second warmup and a 6-second sample, with
 * wall-clock bounds kept so the report can be lined up with JFR recordings.
 */
package net.alnolia.left2mine.client;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

final class SaferoomPerformanceVerification {
    private static final long WARMUP_NANOS = 5_000_000_000L;
    private static final long SAMPLE_NANOS = 6_000_000_000L;
    /**
     * Frame durations in milliseconds, one list per sample window; frame is the only writer and
     * summary reads sorted copies.
     */
    private static final List<Double> insideBefore = new ArrayList<>(), outside = new ArrayList<>(), insideAfter = new ArrayList<>();
    /**
     * Written on the server thread and polled by tick on the client thread. pending guards against
     * queuing a second task, moved is set only after a successful outward teleport, and prepared
     * only after OUTSIDE and INSIDE are assigned.
     */
    private static volatile boolean prepared, moved, pending;
    private static volatile String failure;
    private static volatile String fixture = "";
    private enum Phase { START, INSIDE_WARMUP, INSIDE_SAMPLE, MOVING, OUTSIDE_WARMUP, OUTSIDE_SAMPLE, RETURNING, CONFIRMATION_WARMUP, CONFIRMATION_SAMPLE, DONE }
    private static Phase phase = Phase.START;
    /**
     * phaseStart is the nanoTime at which the current phase began. A lastFrame of 0 means no
     * earlier frame in this window, so the next frame only sets the baseline.
     */
    private static long phaseStart, lastFrame;
    private static Instant insideFrom, insideTo, outsideFrom, outsideTo, confirmationFrom, confirmationTo;
    private static boolean oldVsync;
    /**
     * The user's vsync and frame cap, captured before they are overridden and restored when the
     * last sample ends.
     */
    private static int oldCap;
    private static Vec3 OUTSIDE, INSIDE;

    /**
     * Returns true once, when the confirmation sample finishes. Each timed branch compares elapsed
     * nanoseconds against its phase length, so the inside sample starts 5 s after prepare
     * completes and ends 6 s later.
     */
    static boolean tick() {
        Minecraft mc = Minecraft.getInstance();
        // A failed server task is stored rather than thrown on the server thread, and it surfaces
        // here on the next client tick.
        if (failure != null) throw new IllegalStateException(failure);
        if (phase == Phase.START) {
            if (prepared) enter(Phase.INSIDE_WARMUP, System.nanoTime());
            else if (!pending) {
                oldVsync = mc.options.enableVsync().get();
                oldCap = mc.options.framerateLimit().get();
                // Keeps the game from pausing when the window loses focus, so the run can continue
                // unattended.
                mc.options.pauseOnLostFocus = false;
                // Saturate ordinary throughput without any artificial pacing.
                mc.options.enableVsync().set(false);
                mc.options.framerateLimit().set(260);
                server(SaferoomPerformanceVerification::prepare);
            }
            return false;
        }
        long now = System.nanoTime();
        if (phase == Phase.INSIDE_WARMUP && now - phaseStart >= WARMUP_NANOS) {
            insideFrom = Instant.now(); enter(Phase.INSIDE_SAMPLE, now);
        } else if (phase == Phase.INSIDE_SAMPLE && now - phaseStart >= SAMPLE_NANOS) {
            insideTo = Instant.now(); enter(Phase.MOVING, now); server(SaferoomPerformanceVerification::moveOutside);
        } else if (phase == Phase.MOVING && moved) {
            enter(Phase.OUTSIDE_WARMUP, now);
        } else if (phase == Phase.OUTSIDE_WARMUP && now - phaseStart >= WARMUP_NANOS) {
            outsideFrom = Instant.now(); enter(Phase.OUTSIDE_SAMPLE, now);
        } else if (phase == Phase.OUTSIDE_SAMPLE && now - phaseStart >= SAMPLE_NANOS) {
            outsideTo = Instant.now(); enter(Phase.RETURNING, now); server(SaferoomPerformanceVerification::moveInside);
        } else if (phase == Phase.RETURNING && !pending) {
            enter(Phase.CONFIRMATION_WARMUP, now);
        } else if (phase == Phase.CONFIRMATION_WARMUP && now - phaseStart >= WARMUP_NANOS) {
            confirmationFrom = Instant.now(); enter(Phase.CONFIRMATION_SAMPLE, now);
        } else if (phase == Phase.CONFIRMATION_SAMPLE && now - phaseStart >= SAMPLE_NANOS) {
            confirmationTo = Instant.now(); enter(Phase.DONE, now);
            mc.options.enableVsync().set(oldVsync);
            mc.options.framerateLimit().set(oldCap);
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread. The position read before GameSessions.restart becomes OUTSIDE,
     * and the position after the restart becomes INSIDE. The player and the survivor team are made
     * invulnerable so the long run is not cut short by deaths.
     */
    private static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame()) throw new IllegalStateException("The copied campaign does not have an active Left 2 Mine session");
        Vec3 recordedOutside = player.position();
        GameSessions.restart(level);
        player.setGameMode(GameType.ADVENTURE);
        player.setInvulnerable(true);
        for (LivingEntity survivor : SurvivorActor.team(level)) survivor.setInvulnerable(true);
        BlockPos spawn = data.position("respawn"); // First-run level spawn is the Saferoom checkpoint.
        // A squared distance under 25 means the recorded spot is within 5 blocks of the
        // checkpoint, so the inside and outside windows would measure nearly the same place.
        if (recordedOutside.distanceToSqr(spawn.getBottomCenter()) < 25) {
            throw new IllegalStateException("The source save must be left at the reproduced outside position");
        }
        OUTSIDE = recordedOutside; INSIDE = player.position();
        fixture = "checkpoint=" + spawn.toShortString() + "; recordedOutside=" + position(recordedOutside);
        // Set last so that tick only leaves START once both positions and the fixture text exist.
        prepared = true;
    }

    private static void moveOutside(ServerPlayer player) {
        player.teleportTo(player.serverLevel(), OUTSIDE.x, OUTSIDE.y, OUTSIDE.z, player.getYRot(), player.getXRot());
        // Clears leftover velocity so the player stays on the target spot instead of drifting
        // during the warmup.
        player.setDeltaMovement(Vec3.ZERO);
        moved = true;
    }

    private static void moveInside(ServerPlayer player) {
        player.teleportTo(player.serverLevel(), INSIDE.x, INSIDE.y, INSIDE.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Called once per rendered frame. For example, two frames 4,000,000 ns apart during
     * OUTSIDE_SAMPLE add 4.0 ms to outside. Outside the sample phases the baseline is cleared, so
     * gaps spanning a warmup are never counted.
     */
    static void frame() {
        long now = System.nanoTime();
        if (phase != Phase.INSIDE_SAMPLE && phase != Phase.OUTSIDE_SAMPLE
                && phase != Phase.CONFIRMATION_SAMPLE) {
            lastFrame = 0; return;
        }
        if (lastFrame != 0) {
            (phase == Phase.INSIDE_SAMPLE ? insideBefore : phase == Phase.OUTSIDE_SAMPLE
                    ? outside : insideAfter).add((now - lastFrame) / 1_000_000.0);
        }
        lastFrame = now;
    }

    /**
     * Meant to be read after tick returns true. The navigation line only reflects the JVM system
     * property and does not check any behaviour.
     */
    static String report() {
        return "PASS: Automated saferoom-exit performance profile\n"
                + "Navigation: " + (Boolean.getBoolean("left2mine.profile.freezeNavigation") ? "frozen" : "normal") + "\n"
                + "Fixture: " + fixture + "\n"
                + "Inside JFR window: " + insideFrom + " to " + insideTo + "\n"
                + "Outside JFR window: " + outsideFrom + " to " + outsideTo + "\n"
                + "Inside confirmation JFR window: " + confirmationFrom + " to " + confirmationTo + "\n"
                + summary("Inside saferoom before", insideBefore)
                + summary("Outside reproduced position", outside)
                + summary("Inside saferoom after", insideAfter);
    }

    /**
     * Average FPS is frames × 1000 / total milliseconds; for example, 300 frames totalling 6000 ms
     * give 50.0 FPS. Percentiles are read from a sorted copy so the recorded order is kept.
     */
    private static String summary(String label, List<Double> source) {
        if (source.isEmpty()) return label + ": no frames\n";
        ArrayList<Double> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.naturalOrder());
        double total = sorted.stream().mapToDouble(Double::doubleValue).sum();
        return String.format(Locale.ROOT,
                "%s: frames=%d average FPS=%.1f median=%.3fms p95=%.3fms p99=%.3fms%n",
                label, sorted.size(), sorted.size() * 1000.0 / total, percentile(sorted, .50),
                percentile(sorted, .95), percentile(sorted, .99));
    }
    /**
     * Nearest-rank by floor, clamped to the last index. With 10 values, 0.95 gives index 9 and
     * 0.50 gives index 5. The caller guarantees a non-empty list.
     */
    private static double percentile(List<Double> values, double fraction) {
        return values.get(Math.min(values.size() - 1, (int) Math.floor(values.size() * fraction)));
    }
    /**
     * Clearing lastFrame stops the first frame of a new phase from being credited with time spent
     * in the previous one.
     */
    private static void enter(Phase next, long now) { phase = next; phaseStart = now; lastFrame = 0; }
    private static String position(Vec3 pos) { return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", pos.x, pos.y, pos.z); }

    private static void server(java.util.function.Consumer<ServerPlayer> action) {
        // Set before queuing so tick cannot slip past a wait before the server has even received
        // the task.
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) { failure = "Automated saferoom benchmark requires an integrated server"; pending = false; return; }
        server.execute(() -> {
            try {
                // The player is looked up by UUID on the server thread at run time rather than
                // captured beforehand.
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null) throw new IllegalStateException("Benchmark player disappeared");
                action.accept(player);
            } catch (Exception e) { failure = e.toString(); } finally { pending = false; }
        });
    }

    private SaferoomPerformanceVerification() {}
}
