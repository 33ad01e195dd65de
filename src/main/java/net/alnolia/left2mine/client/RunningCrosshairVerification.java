/*
 * Measures the on-screen crosshair gap while the client player runs forward and then stops with
 * each of six guns in turn, active only when left2mine.runningCrosshairOnly is set when the class
 * loads. tick() advances a per-gun counter and drives the run: it prepares each gun on the
 * integrated server, toggles moving, and judges the samples. input() turns moving into held keys
 * on every client tick, and frame() records spread and gap on each rendered frame. server() sets
 * pending while its work is queued, which pauses both tick() and frame(). Pass lines go into
 * results, and every frame row goes into a CSV file beside the report path.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class RunningCrosshairVerification {
    /**
     * This is read once at class load, so setting the property later has no effect.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.runningCrosshairOnly");
    private static final WeaponSpec[] GUNS = {WeaponSpec.M16, WeaponSpec.AK47, WeaponSpec.COMBAT_RIFLE,
        WeaponSpec.HUNTING_RIFLE, WeaponSpec.SNIPER_RIFLE, WeaponSpec.M60};
    /**
     * These header columns match, in order, the values that frame appends for each row.
     */
    private static final StringBuilder rows = new StringBuilder("weapon,tick,partial,spread,target,gap,fov,sprinting,received,onGround\n");
    private static final StringBuilder results = new StringBuilder();
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * width and height hold the original window size for restore, and a width of 0 means there is
     * nothing left to restore.
     */
    private static int index, ticks, width, height;
    /**
     * These statistics cover only the steady-running window, ticks 70 to 114 of the current gun.
     */
    private static int minGap, maxGap, changes, lastGap, samples;
    /**
     * These fields track frame-to-frame gap changes in the acceleration and stopping windows.
     */
    private static int reversals, previousGap, previousTick;
    private static boolean moving;
    private static BlockPos base;

    @SubscribeEvent
    public static void input(ClientTickEvent.Pre event) {
        if (!ACTIVE) return;
        var mc = Minecraft.getInstance();
        // The keys are set on every tick so the hold lasts while moving is true; attack is forced
        // off and queued clicks are drained so firing cannot change spread.
        mc.options.keyUp.setDown(moving);
        mc.options.keySprint.setDown(moving && Boolean.getBoolean("left2mine.crosshairSprint"));
        mc.options.keyAttack.setDown(false);
        while (mc.options.keyAttack.consumeClick()) { }
    }

    static boolean tick() {
        // On failure the keys and window are restored and the CSV is written before the throw, so
        // partial frame data is kept.
        if (failure != null) { restore(); writeSamples(); throw new IllegalStateException(failure); }
        if (pending) return false;
        if (index == GUNS.length) { restore(); writeSamples(); return true; }
        var mc = Minecraft.getInstance();
        var gun = GUNS[index];
        int t = ++ticks;
        // Per gun: set up on tick 1, run from 25 to 115, then check recovery on 160.
        if (t == 1) {
            moving = false;
            minGap = Integer.MAX_VALUE;
            reversals = samples = changes = maxGap = 0;
            previousGap = lastGap = -1;
            previousTick = 0;
            // The first gun saves the window size and forces 1920x1080, so pixel gaps stay
            // comparable from gun to gun.
            if (index == 0) {
                width = mc.getWindow().getScreenWidth(); height = mc.getWindow().getScreenHeight();
                GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), 1920, 1080); mc.resizeDisplay();
            }
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                var level = p.serverLevel();
                if (index == 0) {
                    if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                    CombatRuntime.cleanup(level);
                    // Built once: a corridor 11 blocks wide and 96 long, with stone at y -1 and
                    // air from 0 to 3, raised 10 blocks above the player.
                    base = p.blockPosition().above(10);
                    for (int x = -5; x <= 5; x++)
                        for (int z = -5; z <= 90; z++)
                            for (int y = -1; y <= 3; y++)
                                level.setBlock(base.offset(x, y, z), (y < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                }
                p.setGameMode(GameType.ADVENTURE);
                p.getFoodData().setFoodLevel(20);
                // A yaw of 0 faces +z, so holding forward runs down the cleared corridor.
                p.teleportTo(level, base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
                p.getInventory().clearContent();
                p.getInventory().setItem(0, CombatContent.gun(gun).getDefaultInstance());
                SurvivorActor.select(p, 0);
                WeaponTiming.clear(p);
                p.inventoryMenu.broadcastChanges();
            });
        }
        // Frames from tick 20 to 24 record the standing baseline before running starts.
        if (t == 25) moving = true;
        if (t == 115) {
            // The keys are released here as well, so the stop does not wait for the next input
            // tick.
            moving = false; mc.options.keyUp.setDown(false); mc.options.keySprint.setDown(false);
            results.append(gun.id).append(": steady running gap=").append(minGap).append("..").append(maxGap)
                .append(", changes=").append(changes).append(", frames=").append(samples).append('\n');
        }
        if (t == 160) {
            var stack = mc.player.getMainHandItem();
            // 45 ticks after stopping, spread must be within .01 of the gun's standing spread.
            if (!stack.is(CombatContent.gun(gun)) || Math.abs(GunItem.spread(stack) - gun.handling.standSpread()) > .01)
                failure = "Stopping did not recover " + gun.id + ": " + GunItem.state(stack);
            // Passing requires no reversals, a steady gap that varies by at most one pixel, and at
            // least 20 steady frames; this assignment replaces any recovery message set just
            // above.
            if (reversals != 0 || maxGap - minGap > 1 || samples < 20) failure = "Crosshair jitter for " + gun.id + ": reversals=" + reversals + ", steady gap=" + minGap + ".." + maxGap;
            if (failure == null) {
                results.append("PASS: ").append(gun.id).append(" settles back to standing accuracy after stopping\n");
                results.append("PASS: ").append(gun.id).append(" acceleration and stopping have no spread-driven backward pixel jumps\n");
            }
            // Resetting ticks makes the next call take the tick-1 setup path for the next gun.
            index++; ticks = 0;
        }
        return false;
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Only ticks 20 to 159 of the current gun are sampled.
        if (!ACTIVE || pending || index >= GUNS.length || ticks < 20 || ticks >= 160) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var stack = mc.player.getMainHandItem(); var gun = GUNS[index];
        // Frames are skipped until the gun swapped in on the server shows up in the client's hand.
        if (!stack.is(CombatContent.gun(gun))) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float spread = CombatHud.renderSpread(stack, partial);
        int gap = CombatHud.crosshair(gun, spread, mc.getWindow().getWidth(), CombatHud.crosshairFov()).gap();
        // Measuring at a fixed FOV of 90 keeps the reversal test free of FOV changes such as
        // sprinting, while gap at the live FOV feeds the steady-window statistics.
        int spreadGap = CombatHud.crosshair(gun, spread, mc.getWindow().getWidth(), 90).gap();
        // The gap must only widen while accelerating and only narrow while stopping.
        if (previousGap >= 0 && ((ticks >= 28 && ticks < 65 && previousTick >= 28 && spreadGap < previousGap)
                || (ticks >= 118 && ticks < 155 && previousTick >= 118 && spreadGap > previousGap))) reversals++;
        previousGap = spreadGap; previousTick = ticks;
        if (ticks >= 70 && ticks < 115) {
            minGap = Math.min(minGap, gap);
            maxGap = Math.max(maxGap, gap);
            if (lastGap >= 0 && lastGap != gap) changes++;
            lastGap = gap;
            samples++;
        }
        rows.append(gun.id).append(',').append(ticks).append(',').append(partial).append(',').append(spread)
            .append(',').append(GunItem.state(stack).getFloat("spreadTarget")).append(',').append(gap)
            .append(',').append(CombatHud.crosshairFov()).append(',')
            .append(mc.player.isSprinting()).append(',').append(GunItem.spread(stack))
            .append(',').append(mc.player.onGround()).append('\n');
    }

    /**
     * pending is set before the task is queued and cleared in finally, so a throwing task still
     * unblocks tick; the player is resolved by UUID on the server thread.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        var mc = Minecraft.getInstance(); var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); } finally { pending = false; }
        });
    }

    private static void writeSamples() {
        // frames.csv is written in the same directory as the file named by
        // left2mine.combatClientReport.
        try { Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling("frames.csv"), rows); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void restore() { moving = false; var mc = Minecraft.getInstance(); mc.options.keyUp.setDown(false); mc.options.keySprint.setDown(false); if (width > 0) { GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), width, height); mc.resizeDisplay(); width = 0; } }
    static String report() { return results.toString(); }
    private RunningCrosshairVerification() {}
}
