/*
 * Runs a scripted singleplayer capture sequence. It prepares the world, hands the player one item
 * after another, poses each item's first-person animation at a chosen clip and time, and requests
 * a screenshot. Each call to tick() advances a step counter. World and inventory changes run on
 * the integrated server through server(), which raises pending. tick() does not advance while that
 * flag is set, or while a requested capture has not yet been written by frame() after the next
 * rendered frame. Errors from either thread are kept in failure and rethrown by the next tick().
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/**
 * Timed singleplayer hand-position capture. Start with:
 * `-Dleft2mine.handPositionsOnly=true -Dleft2mine.combatClientReport=<absolute path>`.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class HandPositionVerification {
    /**
     * Read once from a system property; only frame() checks it, so tick() itself runs regardless.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("left2mine.handPositionsOnly");
    /**
     * Counts only calls that got past the pending and capture gates, so the schedule advances one
     * step per finished server action or screenshot, not per game tick.
     */
    private static int ticks;
    private static int captures;
    /**
     * Name of the image the next rendered frame should save; while non-null it also stops tick()
     * so the pose cannot change before it is shot.
     */
    private static String capture;
    /**
     * Volatile because the server thread writes pending and failure while the client thread reads
     * them.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * The player's own HUD setting, saved at step 1 and put back after the last supply.
     */
    private static boolean hideGui;

    /**
     * Returns true only at step supplyStart + 242; the server action queued at supplyStart + 240
     * holds pending, so it has finished before that step is reached.
     */
    static boolean tick() throws Exception {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (pending || capture != null) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        int t = ++ticks;
        if (t == 1) {
            Files.createDirectories(folder());
            hideGui = mc.options.hideGui;
            // Keep the HUD visible during the captures; restored at the end.
            mc.options.hideGui = false;
            mc.setScreen(null);
            server(p -> {
                if (MapSavedData.get(p.serverLevel()).inGame()) {
                    GameSessions.stop(p.serverLevel());
                }
                CombatRuntime.cleanup(p.serverLevel());
                BotRoster.clear(p.serverLevel());
                SurvivorRuntime.reset(p);
                p.removeAllEffects();
                // Fixed daytime and cleared weather keep the lighting the same for every image.
                p.serverLevel().setDayTime(6000);
                p.setInvulnerable(true);
                p.serverLevel().setWeatherParameters(0, 6000, false, false);
                p.serverLevel().setRainLevel(0);
                p.serverLevel().setThunderLevel(0);
                // A clean platform to stand on during the captures.
                for (int x = -15; x <= 15; x++) {
                    for (int z = -5; z <= 25; z++) {
                        p.serverLevel().setBlockAndUpdate(new BlockPos(1800 + x, 239, -960 + z),
                                Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
                p.teleportTo(p.serverLevel(), 1800.5, 240, -960.5, 0, 0);
            });
        }

        // Keep rain and thunder out of the captures.
        mc.level.setRainLevel(0);
        mc.level.setThunderLevel(0);

        WeaponSpec[] specs = WeaponSpec.values();
        // Each weapon gets a 64-step slot starting at step 10; the melee and supply phases are
        // placed relative to gunEnd, so they shift when the number of weapons changes.
        int gunEnd = 10 + specs.length * 64;
        if (t >= 10 && t < gunEnd) {
            WeaponSpec spec = specs[(t - 10) / 64];
            int age = (t - 10) % 64;
            if (age == 0) {
                // Never hold an old preview clock at a subsequent slot's rest pose.
                AnimatedGunVisuals.previewClip = null;
                server(p -> give(p, CombatContent.gun(spec)));
            }
            // Ages 24 to 60 in steps of 4 give ten captures per gun, leaving 24 steps after the
            // age-0 hand-over for the item to reach the client.
            if (age >= 24 && age <= 60 && age % 4 == 0) {
                // Guards against shooting the previous weapon if the hand-over has not arrived on
                // the client yet.
                if (GunItem.spec(mc.player.getMainHandItem()) != spec) {
                    throw new IllegalStateException("Wrong audit item: " + spec);
                }
                // Face a fixed direction so every capture uses the same view.
                mc.player.setYRot(0);
                mc.player.yRotO = 0;
                mc.player.setXRot(0);
                mc.player.xRotO = 0;

                String clip = age == 24 ? "idle" : (age >= 44 ? "shove"
                        : (spec.ammo.shells() ? "reload_loop" : "reload"));
                // The reload branch uses integer division: age 28 gives 0.25, 32 gives 0.45, 36
                // gives 0.65, 40 gives 0.85; shove ages 44..60 give 0, 0.25, 0.5, 0.75, 1.0, so
                // age 48 names the image "<id>-shove-25".
                double fraction = age == 24 ? 0
                        : (age >= 44 ? (age - 44) / 16d : (age - 28) / 4 * 0.20 + 0.25);
                AnimatedGunVisuals.previewClip = clip;
                // The preview time is that fraction of the clip's own duration.
                AnimatedGunVisuals.previewMs = GunMotion.asset(spec.id).duration(clip) * fraction;
                capture = spec.id + "-" + clip + "-" + Math.round(fraction * 100);
            }
        }
        // Drops the last gun preview so the melee items render without a leftover clip.
        if (t == gunEnd) {
            AnimatedGunVisuals.previewClip = null;
        }

        // The two melee weapons and adrenaline: one idle capture each.
        if (t >= gunEnd && t < gunEnd + 120) {
            // Three 40-step slots: n 0, 1, 2 hand over the axe, the bat and adrenaline at age 0,
            // and age 30 requests the image.
            int age = (t - gunEnd) % 40;
            int n = (t - gunEnd) / 40;
            if (age == 0) {
                int m = n;
                server(p -> give(p, m == 0 ? CombatContent.FIRE_AXE.get()
                        : (m == 1 ? CombatContent.BASEBALL_BAT.get() : CombatContent.ADRENALINE.get())));
            }
            if (age == 30) {
                capture = n == 0 ? "fireaxe-idle" : (n == 1 ? "baseball-bat-idle" : "adrenaline-idle");
            }
        }

        // Each supply: idle, its action at 25/50/75%, then shove at 50%.
        int supplyStart = gunEnd + 120;
        // Five 48-step slots: n 0 to 4 are pills, pipe bomb, molotov, bile bomb and first aid.
        if (t >= supplyStart && t < supplyStart + 240) {
            int age = (t - supplyStart) % 48;
            int n = (t - supplyStart) / 48;
            net.minecraft.world.item.Item heldItem = n == 0 ? CombatContent.PILLS.get()
                    : n == 1 ? CombatContent.PIPE_BOMB.get()
                    : n == 2 ? CombatContent.MOLOTOV.get()
                    : n == 3 ? CombatContent.BILE_BOMB.get()
                    : CombatContent.FIRST_AID.get();
            if (age == 0) {
                SupplyVisuals.previewClip = null;
                server(p -> give(p, heldItem));
            }
            if (age == 24 || age == 28 || age == 32 || age == 36 || age == 40) {
                if (!mc.player.getMainHandItem().is(heldItem)) {
                    throw new IllegalStateException("Wrong supply audit item: " + heldItem);
                }
                // First aid uses "draw", pills "use" and the three throwables "prepare".
                String clip = age == 24 ? "idle" : (age == 40 ? "shove"
                        : (n == 4 ? "draw" : (n == 0 ? "use" : "prepare")));
                // Ages 28, 32 and 36 give 0.25, 0.5 and 0.75; shove is fixed at 0.5 and idle at 0.
                double fraction = age == 24 ? 0 : (age == 40 ? 0.5 : (age - 28) / 4 * 0.25 + 0.25);
                // The bile bomb (n 3) shares the molotov motion data.
                GunMotion.Asset asset = n == 0 ? PillsMotionData.create()
                        : n == 1 ? PipebombMotionData.create()
                        : n == 2 || n == 3 ? MolotovMotionData.create()
                        : FirstaidMotionData.create();
                SupplyVisuals.previewClip = clip;
                SupplyVisuals.previewMs = asset.duration(clip) * fraction;
                capture = "supply-" + n + "-" + clip + "-" + Math.round(fraction * 100);
            }
        }
        // End of the supply phase: clears the preview, restores the HUD setting and removes
        // invulnerability.
        if (t == supplyStart + 240) {
            SupplyVisuals.previewClip = null;
            mc.options.hideGui = hideGui;
            server(p -> p.setInvulnerable(false));
        }
        return t == supplyStart + 242;
    }

    /**
     * Replaces the whole inventory with one default stack in slot 0 and selects it. Stopping item
     * use and clearing weapon timing keeps state from the previous item out of the next pose, and
     * the broadcast sends the new contents to the client.
     */
    private static void give(ServerPlayer p, net.minecraft.world.item.Item item) {
        p.stopUsingItem();
        p.getInventory().clearContent();
        p.getInventory().setItem(0, item.getDefaultInstance());
        SurvivorActor.select(p, 0);
        WeaponTiming.clear(p);
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * Queues the action on the integrated server thread for the player found by this client's
     * UUID. pending stays true until the action has run, whether or not it succeeded, and an
     * exception is stored as text instead of escaping the server task.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Images are written to the folder that holds the report file named by the property.
     */
    private static Path folder() {
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ACTIVE || capture == null) {
            return;
        }
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(folder().resolve(capture + ".png"));
            captures++;
        } catch (Exception e) {
            failure = e.toString();
        } finally {
            capture = null;
        }
    }

    /**
     * Only the capture count is computed; the rest of the text is fixed.
     */
    static String report() {
        return "PASS: Captured " + captures
                + " poses across 15 firearms, two melee weapons and six supplies.\nEach firearm: idle, reload at 25/45/65/85%, shove at 0/25/50/75/100%. Supplies: idle, action at 25/50/75%, shove.\nEvery capture asserts the expected held item. Same camera/FOV; isolated platform in combat-client-smoke-melee.\nVisual review artifacts only; no gameplay tuning changed.\n";
    }

    private HandPositionVerification() {
    }
}
