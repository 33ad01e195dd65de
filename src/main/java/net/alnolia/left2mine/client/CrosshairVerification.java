/*
 * Runs a client-side crosshair pixel check across a fixed list of window sizes, GUI scales, FOVs
 * and guns. tick is polled repeatedly: on a case's first tick it resizes the window, applies the
 * options and gives the gun to the server player on the server thread, waiting on the volatile
 * pending flag. At tick 20 it checks the weapon and spread and sets capture. When the
 * crosshairOnly system property is set, the RenderFrameEvent.Post handler screenshots that frame,
 * compares every pixel near the centre with the expected cross and sets captured, which lets the
 * next tick advance. Errors from the server task or the frame handler are held in failure and
 * rethrown by tick, and the original window settings are put back on finish or on failure.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CrosshairVerification {
    /**
     * The name joins gun id, size, GUI scale and FOV, and is used both in messages and as the
     * screenshot file name.
     */
    private record Case(int width, int height, int guiScale, int fov, WeaponSpec gun) {
        String name() {
            return gun.id + "-" + width + "x" + height + "-gui" + guiScale + "-fov" + fov;
        }
    }

    /**
     * The first four cases are pairs that differ only in GUI scale, so the mask comparison in
     * frame has an earlier mask to match. 1921x1081 gives odd sizes, where the centre from width /
     * 2 rounds down to 960.
     */
    private static final Case[] CASES = new Case[] {
        new Case(1280, 720, 1, 74, WeaponSpec.M16),
        new Case(1280, 720, 2, 74, WeaponSpec.M16),
        new Case(1920, 1080, 1, 74, WeaponSpec.M16),
        new Case(1920, 1080, 3, 74, WeaponSpec.M16),
        new Case(1921, 1081, 3, 74, WeaponSpec.M16),
        new Case(1920, 1080, 3, 50, WeaponSpec.PISTOL),
        new Case(1920, 1080, 3, 110, WeaponSpec.PISTOL),
        new Case(1920, 1080, 3, 74, WeaponSpec.PISTOL),
        new Case(1920, 1080, 3, 74, WeaponSpec.PUMP_SHOTGUN)
    };

    /**
     * Holds the PASS lines so far; check appends it to every failure message.
     */
    private static final StringBuilder results = new StringBuilder();
    /**
     * Keyed by width, height, FOV and gun but not GUI scale, so cases that differ only in GUI
     * scale must produce the same mask.
     */
    private static final Map<String, String> masks = new HashMap<>();
    /**
     * True while the server task runs; tick returns early without counting ticks until it clears.
     */
    private static volatile boolean pending;
    /**
     * Written from the server thread or the frame handler and rethrown by the next tick.
     */
    private static volatile String failure;
    private static int index;
    private static int ticks;
    /**
     * Recorded once, before the first case changes anything; a zero width means nothing was
     * recorded, and restore then does nothing.
     */
    private static int originalWidth;
    private static int originalHeight;
    private static int originalGuiScale;
    private static int originalFov;
    /**
     * capture is set by tick and used up by the next frame; captured is set by frame only when
     * every check passed.
     */
    private static boolean capture;
    private static boolean captured;
    private static boolean restored;

    /**
     * Returns true only once every case has been captured, and false while waiting.
     */
    static boolean tick() {
        try {
        check(failure == null, failure);
        if (pending) return false;
        // A finished capture moves to the next case, and ticks restarts so the setup branch runs
        // again.
        if (captured) {
            captured = false;
            index++;
            ticks = 0;
        }
        if (index == CASES.length) {
            restore();
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        Case scenario = CASES[index];
        if (++ticks == 1) {
            // Saves the user's settings before the first case overwrites them.
            if (index == 0) {
                originalWidth = mc.getWindow().getScreenWidth();
                originalHeight = mc.getWindow().getScreenHeight();
                originalGuiScale = mc.options.guiScale().get();
                originalFov = mc.options.fov().get();
            }
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Releases attack, forward and sneak so no held input carries into the capture.
            mc.options.keyAttack.setDown(false);
            mc.options.keyUp.setDown(false);
            mc.options.keyShift.setDown(false);
            mc.options.guiScale().set(scenario.guiScale);
            mc.options.fov().set(scenario.fov);
            // The window is resized first, then resizeDisplay makes the framebuffer and GUI scale
            // follow the new size.
            GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), scenario.width, scenario.height);
            mc.resizeDisplay();
            pending = true;
            UUID id = mc.player.getUUID();
            // Inventory changes run on the integrated server thread, which finds the player by the
            // client player's UUID.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    player.getInventory().clearContent();
                    player.getInventory().setItem(scenario.gun.slot(), CombatContent.gun(scenario.gun).getDefaultInstance());
                    SurvivorActor.select(player, scenario.gun.slot());
                    WeaponTiming.clear(player);
                    player.inventoryMenu.broadcastChanges();
                } catch (Exception e) {
                    failure = e.toString();
                } finally {
                    pending = false;
                }
            });
        }
        // Checks wait until tick 20, leaving time for the item and spread to sync back to the
        // client.
        if (ticks == 20) {
            check(mc.player.getMainHandItem().is(CombatContent.gun(scenario.gun)), "Weapon synchronized");
            check(Math.abs(GunItem.spread(mc.player.getMainHandItem()) - scenario.gun.handling.standSpread()) < 0.001,
                "Stationary spread settled");
            capture = true;
        }
        // Each case has 100 counted ticks; ticks spent waiting on pending are not counted.
        check(ticks < 100, "Timed out capturing " + scenario.name());
        return false;
        } catch (RuntimeException e) {
            restore();
            throw e;
        }
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Runs only on the single frame after tick sets capture.
        if (!Boolean.getBoolean("left2mine.crosshairOnly") || !capture) return;
        capture = false;
        Minecraft mc = Minecraft.getInstance();
        Case scenario = CASES[index];
        // The screenshot goes next to the combatClientReport path as <name>.png;
        // try-with-resources frees the native image.
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                .resolveSibling(scenario.name() + ".png"));
            check(CombatHud.visible(), "Crosshair visible");
            check(image.getWidth() == scenario.width && image.getHeight() == scenario.height,
                "Framebuffer dimensions");
            check(mc.getWindow().getGuiScale() == scenario.guiScale, "Applied GUI scale");
            double fov = CombatHud.sourceFov(scenario.fov);
            check(Math.abs(CombatHud.crosshairFov() - fov) < 0.01,
                "World FOV observed without viewmodel contamination");
            CombatHud.Crosshair geometry = CombatHud.crosshair(
                scenario.gun, scenario.gun.handling.standSpread(), scenario.width, fov);
            int gap = geometry.gap();
            int length = geometry.armLength();
            // The scan reaches two pixels past the arm tips, so stray white pixels there also
            // fail. With gap 3 and length 5, radius is 10, a 21x21 window.
            int radius = gap + length + 2;
            int cx = image.getWidth() / 2;
            int cy = image.getHeight() / 2;
            int pixels = 0;
            StringBuilder mask = new StringBuilder();
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    // An arm covers offsets gap to gap+length-1 on each side; with gap 3 and
                    // length 5 that is 3..7 and -8..-4. It is expected white only in the two
                    // centre rows or columns, -1 and 0.
                    boolean arm = (x >= gap && x < gap + length)
                        || (x >= -gap - length && x < -gap);
                    boolean verticalArm = (y >= gap && y < gap + length)
                        || (y >= -gap - length && y < -gap);
                    boolean expected = (arm && y >= -1 && y < 1)
                        || (verticalArm && x >= -1 && x < 1);
                    // Only fully opaque pure white counts as crosshair.
                    boolean white = image.getPixelRGBA(cx + x, cy + y) == 0xFFFFFFFF;
                    check(expected == white,
                        "Pixel mismatch at " + x + "," + y + " in " + scenario.name());
                    mask.append(white ? '1' : '0');
                    if (white) pixels++;
                }
            }
            // Four arms of length pixels, each two pixels thick, give 8 * length; length 5 gives
            // 40.
            check(pixels == length * 8, "All four arms have exactly two physical pixels of thickness");
            String key = scenario.width + "/" + scenario.height + "/" + scenario.fov + "/" + scenario.gun;
            String previous = masks.putIfAbsent(key, mask.toString());
            check(previous == null || previous.equals(mask.toString()),
                "Crosshair pixel mask is identical across GUI scales");
            results.append("PASS: ").append(scenario.name())
                .append(" gap=").append(gap)
                .append(" length=").append(length)
                .append(" thickness=2; exact rendered pixel mask\n");
            // Set only after every check passed, so tick never advances past a failed case.
            captured = true;
        } catch (Exception e) {
            // Kept for tick to rethrow, because exceptions thrown here would not reach the tick
            // loop.
            failure = e.toString();
        }
    }

    private static void restore() {
        // Makes restore run at most once, and not at all if no settings were saved.
        if (originalWidth == 0 || restored) return;
        restored = true;
        Minecraft mc = Minecraft.getInstance();
        mc.options.guiScale().set(originalGuiScale);
        mc.options.fov().set(originalFov);
        GLFW.glfwSetWindowSize(mc.getWindow().getWindow(), originalWidth, originalHeight);
        mc.resizeDisplay();
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message + "\n" + results);
    }

    static String report() {
        return results.toString();
    }

    private CrosshairVerification() {}
}
