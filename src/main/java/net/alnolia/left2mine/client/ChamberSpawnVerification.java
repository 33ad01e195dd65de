/*
 * Runs a scripted check on a fixed timeline of server ticks, counted in age. It first checks that
 * saved horde spawns can route to a player held at one position, then follows a single Common as
 * it climbs onto a balcony, and finally checks that the horde and special directors spawn near
 * that position. The client calls tick to start the run and to poll for completion, and the server
 * level tick advances run. The client tick and render frame handlers sample and photograph the
 * runner's client-side copy. The threads share state through static fields; exceptions from either
 * side are stored in failure and rethrown by tick, while check results and the trace are written
 * next to the report path.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Holds the player at a saved chamber position, checks that a hidden map spawn
 * can route there, watches a Common climb onto the balcony (with screenshots
 * from a side camera), and then checks that the horde and special directors
 * spawn infected near that position.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ChamberSpawnVerification {
    /**
     * The player is pinned here every server tick from age 41 on, and the director searches look
     * around it. When the chamberSavedPosition property is set, age 41 replaces it with the
     * player's own position.
     */
    private static Vec3 POSITION = new Vec3(-467.6553611864615, -21.625, 157.47212630145037);
    /**
     * These are read by the client-side tick and written from the server and render paths, so they
     * are volatile. Once failure is set, the server handler stops calling run.
     */
    private static volatile boolean started, done; private static volatile String failure;
    /**
     * age sets the phases: calls 1–40 only count, 41 does setup, 42 onward tests one horde spawn
     * per tick, 100 spawns the runner, 101–420 sample the climb, 421–499 drive the horde director,
     * 501–579 drive the special director, and 580 finishes.
     */
    private static int age, hits, climbTicks, mantleAge, mantleSamples, anticipationSamples;
    private static boolean reachable, horde, special, collision, wrongMantleFacing, lateTurn;
    private static Vec3 previousPosition;
    /**
     * Starting at negative infinity means the first pull-over tick always sets the maximum; if no
     * pull-over happens, the range check at 420 fails.
     */
    private static double mantleHeight = Double.NEGATIVE_INFINITY;
    private static volatile int clientClimbSamples;
    private static volatile float clientBodyDelay;
    private static boolean capturedReach, capturedPull;
    private static ArmorStand camera;
    /**
     * Starting at -1 lets the first climbing tick differ from any real tickCount.
     */
    private static int capturedTick = -1, sequenceFrame;
    private static List<BlockPos> spawns; private static CommonInfected runner;
    private static final StringBuilder trace = new StringBuilder(), checks = new StringBuilder();

    static boolean tick() {
        // In singleplayer, a focus-loss pause would stop the server ticks that drive run.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true; if (failure != null) throw new IllegalStateException(failure); return done;
    }

    @SubscribeEvent public static void client(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance(); if (!Boolean.getBoolean("left2mine.chamberSpawnOnly") || runner == null || mc.level == null) return;
        if (mc.level.getEntity(runner.getId()) instanceof CommonInfected copy && copy.climbing()) {
            clientClimbSamples++;
            // wrapDegrees folds the difference into -180..180, so yaws of 350 and 10 give a
            // difference of 20 rather than 340.
            clientBodyDelay = Math.max(clientBodyDelay, Math.abs(Mth.wrapDegrees(copy.yBodyRot - copy.getYRot())));
        }
    }

    @SubscribeEvent public static void frame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!Boolean.getBoolean("left2mine.chamberSpawnOnly") || runner == null || mc.level == null) return;
        if (!(mc.level.getEntity(runner.getId()) instanceof CommonInfected copy)) return;
        // The side camera takes over once the runner climbs; after that it stays in use until age
        // 420, even between climbs.
        if (age < 420 && (copy.climbing() || camera != null)) {
            if (camera == null) camera = new ArmorStand(mc.level, -469.9, -23.0, 160.7);
            if (copy.climbing()) {
                // Subtracting the eye height puts the camera's eye one block above the runner's
                // feet, level with the aim point.
                camera.setPos(-469.9, copy.getY() + 1.0 - camera.getEyeHeight(), 160.7);
                Vec3 direction = copy.position().add(0.0, 1.0, 0.0).subtract(camera.getEyePosition());
                // Minecraft yaw 0 faces +Z, so atan2(z, x) in degrees minus 90 converts a
                // direction to a yaw; for example, (0, 0, 1) gives 90 − 90 = 0. The pitch is
                // negated because positive pitch looks down.
                camera.setYRot((float) (Math.atan2(direction.z, direction.x) * 180.0 / Math.PI) - 90.0F);
                camera.yBodyRot = camera.yHeadRotO = camera.yHeadRot = camera.getYRot();
                camera.setXRot((float) (-Math.atan2(direction.y, direction.horizontalDistance()) * 180.0 / Math.PI));
                // Copying the current pose into the previous pose stops rendering from
                // interpolating away from where the camera was last frame.
                camera.setOldPosAndRot();
            }
            mc.options.setCameraType(CameraType.FIRST_PERSON); mc.options.hideGui = true; mc.setCameraEntity(camera);
        } else if (camera != null) { mc.setCameraEntity(mc.player); mc.options.hideGui = false; }
        String name = null;
        // Each still image is taken once: reach-edge on the first pose-1 frame with the feet
        // between -24 and -23.5, and pull-over on the first pose-2 frame.
        if (copy.climbPose() == 1 && copy.getY() > -24.0 && copy.getY() < -23.5 && !capturedReach) { capturedReach = true; name = "reach-edge.png"; }
        if (copy.climbPose() == 2 && !capturedPull) { capturedPull = true; name = "pull-over.png"; }
        if (name != null) try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(folder().resolve(name)); } catch (Exception ex) { failure = ex.toString(); }
        // This saves at most 90 sequence frames (frame-000 to frame-089), one per runner tick;
        // capturedTick stops several render frames within the same tick from each saving a copy.
        if (camera != null && copy.climbing() && sequenceFrame < 90 && capturedTick != copy.tickCount) {
            capturedTick = copy.tickCount;
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(folder().resolve(String.format("frame-%03d.png", sequenceFrame++))); } catch (Exception ex) { failure = ex.toString(); }
        }
    }

    @SubscribeEvent public static void server(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.chamberSpawnOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        // Only the first player is driven, and exceptions move to failure so that tick rethrows
        // them on the client.
        try { run(level, level.players().getFirst()); } catch (Exception ex) { failure = ex.toString(); }
    }

    private static void run(ServerLevel level, ServerPlayer p) throws Exception {
        // age becomes 41 on the 41st call, which is the only setup pass.
        if (age++ < 40) return; MapSavedData data = MapSavedData.get(level);
        if (age == 41) {
            // Refuses to run unless the world folder name has this marker, because the steps below
            // clear runtime state and rewrite map flags.
            if (!level.getServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-chamber-spawn")) throw new IllegalStateException("Disposable Chamber save required");
            if (Boolean.getBoolean("left2mine.chamberSavedPosition")) POSITION = p.position();
            CombatRuntime.cleanup(level); BotRoster.clear(level); SurvivorState.clear(p);
            data.edit(t -> { t.putBoolean("inGame", false); t.putBoolean("survivalStarted", false); t.putBoolean("survivalInGame", false); });
            p.getAbilities().invulnerable = false; p.onUpdateAbilities(); spawns = data.positions("hordeList");
        }
        p.teleportTo(level, POSITION.x, POSITION.y, POSITION.z, 45.65F, 6.65F); p.setDeltaMovement(Vec3.ZERO); p.setOnGround(true);
        // A drop in health counts as at most one hit per tick after the runner exists, so two hits
        // in one tick count once. Healing back to 20 keeps the player alive for the whole run.
        if (p.getHealth() < 20.0F) { if (age > 100) hits++; p.setHealth(20.0F); }
        if (age == 41) {
            // The probe is never added to the level; it serves only for the path-type lookups
            // traced below.
            CommonInfected probe = new CommonInfected(CombatContent.COMMON.get(), level); probe.setTarget(p);
            trace.append("Player=").append(p.position()).append(" goal=").append(InfectedPaths.targetPosition(p)).append('\n');
            // Logs the five blocks from y -23 to -19 in the column under POSITION.
            for (int y = -23; y <= -19; y++) { BlockPos b = new BlockPos(Mth.floor(POSITION.x), y, Mth.floor(POSITION.z));
                trace.append(b).append(' ').append(level.getBlockState(b)).append(" type=").append(WalkNodeEvaluator.getPathTypeStatic(probe, b)).append(" floor=").append(WalkNodeEvaluator.getFloorLevel(level, b)).append('\n'); }
        }
        // Age 42 tests spawn 0, age 43 spawn 1, and so on. Path caches are cleared before each
        // search, and a spawn counts only if it is out of the player's sight and its route reaches
        // the player.
        int index = age - 42;
        if (index >= 0 && index < spawns.size()) {
            BlockPos pos = spawns.get(index); InfectedPaths.clear(level); InfectedPaths.Result route = InfectedPaths.findCommon(level, pos, p);
            boolean hidden = !CombatRuntime.visible(level, pos, List.of(p)); reachable |= route.reaches() && hidden;
            trace.append("Spawn ").append(pos).append(" hidden=").append(hidden).append(" searched=").append(route.searched()).append(" reachable=").append(route.reaches());
            if (route.path() != null) trace.append(" end=").append(route.path().getEndNode()).append(" nodes=").append(route.path().getNodeCount());
            trace.append('\n');
        }
        if (age == 100) {
            check(reachable, "A real hidden map spawn can route to the saved position");
            runner = new CommonInfected(CombatContent.COMMON.get(), level); runner.setPos(-483.5, -22.0, 163.5); runner.setTarget(p);
            runner.setOnGround(true); level.addFreshEntity(runner);
            check(CommonClimbing.clear(level, runner, runner.position(), runner.position()), "Runner starts in clear space on the actual upper walkway");
            // Hits taken before the runner exists do not count toward the check at 420.
            hits = 0;
        }
        // If any climbing tick lacks body clearance, collision stays true for good.
        if (age > 100 && age <= 420 && runner.climbing()) { climbTicks++; collision |= !CommonClimbing.clear(level, runner, runner.position(), runner.position()); }
        if (age > 100 && age <= 420) {
            Path route = runner.getNavigation().getPath();
            // Facing is sampled only in pose 1, while the next path node's floor is 1.6–1.9 above
            // the runner's feet. A dot product of at least 0.95 means the body faces within about
            // 18 degrees of the node centre, and offsets under 0.1 block are skipped because their
            // direction is unreliable.
            if (runner.climbPose() == 1 && route != null && !route.isDone()) {
                BlockPos to = route.getNextNodePos();
                double floor = WalkNodeEvaluator.getFloorLevel(level, to), gap = floor - runner.getY();
                Vec3 toward = new Vec3(to.getX() + 0.5 - runner.getX(), 0.0, to.getZ() + 0.5 - runner.getZ());
                if (gap >= 1.6 && gap <= 1.9 && toward.lengthSqr() > 0.01) {
                    double alignment = toward.normalize().dot(Vec3.directionFromRotation(0.0F, runner.yBodyRot));
                    anticipationSamples++; lateTurn |= alignment < 0.95;
                    trace.append("Anticipation gap=").append(gap).append(" facing dot=").append(alignment).append('\n');
                }
            }
            // Counts consecutive pose-2 ticks and resets to zero on any other pose.
            mantleAge = runner.climbPose() == 2 ? mantleAge + 1 : 0;
            if (mantleAge > 0) mantleHeight = Math.max(mantleHeight, runner.getY());
            // Only horizontal movement is compared, and steps shorter than 0.001 block are
            // skipped.
            if (mantleAge >= 1 && previousPosition != null) {
                Vec3 movement = runner.position().subtract(previousPosition).multiply(1.0, 0.0, 1.0);
                if (movement.lengthSqr() > 1.0e-6) {
                    double alignment = movement.normalize().dot(Vec3.directionFromRotation(0.0F, runner.yBodyRot));
                    mantleSamples++; wrongMantleFacing |= alignment < 0.95;
                    trace.append("Mantle facing dot=").append(alignment).append(" bodyYaw=").append(runner.yBodyRot).append('\n');
                }
            }
            // This is updated every tick of the window, so the first pull-over tick is compared
            // with the tick before it.
            previousPosition = runner.position();
        }
        if (age > 100 && age <= 420 && age % 10 == 0) { Path path = runner.getNavigation().getPath(); trace.append(age).append(" runner=").append(runner.position()).append(" hits=").append(hits).append(" path=").append(path == null ? "null" : path.isDone() ? "done" : path.getNextNodePos()).append('\n'); }
        if (age == 420) {
            check(hits >= 2, "Common reaches and repeatedly attacks the saved player: hits=" + hits + ", position=" + runner.position());
            check(climbTicks > 0 && !collision, "Common uses a climb with full body clearance: climb ticks=" + climbTicks + ", collision=" + collision);
            check(mantleSamples > 0 && !wrongMantleFacing, "Common faces the landing from the start of the pull-over: samples=" + mantleSamples);
            check(anticipationSamples > 0 && !lateTurn, "Common faces the edge while still below it: samples=" + anticipationSamples);
            // The 0.002 tolerances accept feet on the block top at y -22 plus rounding.
            check(runner.onGround() && runner.getY() >= -22.002, "Common finishes the walk onto the balcony instead of remaining on its rim");
            check(mantleHeight >= -22.002 && mantleHeight <= -21.998, "Pull-over lands on the block under the candles: y=" + mantleHeight);
            // The client body may lag the yaw by less than one degree.
            check(clientClimbSamples > 0 && clientBodyDelay < 1.0F, "Client body follows the climbing turn without idle delay: max difference=" + clientBodyDelay);
            CombatRuntime.cleanup(level);
            p.getAbilities().invulnerable = true; p.onUpdateAbilities();
            // Reopens the session with the automatic director disabled and a panic already
            // pending, with zero delay and zeroed counts, before CommonDirector is ticked by hand.
            data.edit(t -> { t.putBoolean("inGame", true); t.putBoolean("survivalStarted", true); t.putBoolean("survivalInGame", true); t.putBoolean("directorEnabled", false); t.putBoolean("inPanicEvent", true); t.putBoolean("readyToPanic", true); t.putLong("panicWarnTime", 0L); t.putLong("panicDelay", 0L); t.putInt("lurkingCount", 0); t.putInt("hordeCount", 0); });
        }
        if (age > 420 && age < 500) { InfectedPaths.clear(level); CommonDirector.tick(level, List.of(p));
            // The box is a cube 160 blocks across centred on POSITION; any CommonInfected inside
            // it during 421–499 counts.
            horde |= !level.getEntitiesOfClass(CommonInfected.class, new AABB(POSITION, POSITION).inflate(80.0)).isEmpty(); }
        if (age == 500) {
            check(horde, "Actual horde director spawns infected while player stays at the saved position");
            // Clears the horde and the panic state, then queues one boomer for the special
            // director phase.
            CombatRuntime.cleanup(level); data.edit(t -> { t.putBoolean("readyToPanic", false); t.putInt("lurkingCount", 0); t.remove("lurkingSpecialList"); });
            SpecialDirector.queue(level, "boomer");
        }
        if (age > 500 && age < 580) { InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
            special |= !level.getEntitiesOfClass(SpecialInfected.class, new AABB(POSITION, POSITION).inflate(80.0)).isEmpty(); }
        if (age == 580) { check(special, "Actual special director spawns while player stays at the saved position"); done = true; }
        // Both files are rewritten in full every 20 ticks and on the final tick.
        if (age % 20 == 0 || done) { java.nio.file.Files.writeString(folder().resolve("movement.txt"), trace); java.nio.file.Files.writeString(folder().resolve("checks.txt"), checks); }
    }

    /**
     * Records the result without throwing, so every later check still runs; failures show only in
     * the report text.
     */
    private static void check(boolean ok, String message) { checks.append(ok ? "PASS: " : "FAIL: ").append(message).append('\n'); }

    /**
     * Resolves to the parent directory of the path in left2mine.combatClientReport, which must be
     * set.
     */
    private static java.nio.file.Path folder() { return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent(); }

    static String report() { return checks.toString(); }

    private ChamberSpawnVerification() {}
}
