/*
 * Drives a scripted live test of M16 spread, where repeated calls to tick() advance a step counter
 * and return true once every phase has passed. Step 1 hands setup to the integrated server thread:
 * it checks that legacy bloom data is dropped when the gun is initialized again, then equips a
 * fresh M16. From step 20 the gun is checked, fired until empty, then walked, stopped, crouched
 * and stood at fixed offsets from the tick it emptied. input() applies the requested key states
 * each client tick, and frame() counts confirmed shots and saves requested screenshots after each
 * render. Both event handlers do nothing unless the left2mine.bloomOnly system property is true.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;

/** Focused live M16 bloom/recovery/rendering validation. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BloomVerification {
    /**
     * Read once, when the class loads, so the property has to be set before then; tick() itself
     * does not consult it.
     */
    private static final boolean ENABLED = Boolean.getBoolean("left2mine.bloomOnly");
    /**
     * Collects PASS lines and the per-tick fire log; every failure message carries it, and
     * report() returns it.
     */
    private static final StringBuilder results = new StringBuilder();
    /**
     * Written from the server thread and from frame(), so these two are volatile; tick() rethrows
     * failure and waits while pending is set.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Key states requested by tick() and applied by input(); click is a one-shot press that
     * input() clears once it is used.
     */
    private static boolean holding;
    private static boolean click;
    private static boolean moving;
    private static boolean crouching;
    private static int ticks;
    /**
     * Step at which the magazine ran dry; 0 means firing has not finished, and it gates every
     * later phase.
     */
    private static int emptiedAt;
    private static int captures;
    private static int maximumGap;
    /**
     * -1 until the first tracked frame, so that frame only records a baseline and is not counted
     * as a shot.
     */
    private static int previousRenderedAmmo = -1;
    private static int shotWidenings;
    private static float peak;
    /**
     * Screenshot name requested for the next rendered frame; frame() clears it after taking it.
     */
    private static String capture;

    /**
     * Highest priority puts the forced key states in place before lower-priority
     * ClientTickEvent.Pre listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(ClientTickEvent.Pre event) {
        if (!ENABLED) return;
        final Options options = Minecraft.getInstance().options;
        options.keyAttack.setDown(holding);
        options.keyUp.setDown(moving);
        options.keyShift.setDown(crouching);
        if (click) {
            // Adds a discrete press on top of the held state, so the first shot registers on the
            // tick firing starts.
            KeyMapping.click(options.keyAttack.getKey());
            click = false;
        }
    }

    static boolean tick() {
        // Failures raised on the server thread or in frame() surface here, on the caller of
        // tick().
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        final Minecraft mc = Minecraft.getInstance();
        final int step = ++ticks;
        if (step == 1) {
            // Blocks further steps until the server task's finally clause clears it.
            pending = true;
            final UUID id = mc.player.getUUID();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // Looks the player up by UUID because the task runs on the server, which needs
                    // its own ServerPlayer.
                    final ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    final ItemStack legacy = CombatContent.gun(WeaponSpec.M16).getDefaultInstance();
                    GunItem.initialize(legacy);
                    final CompoundTag tag = GunItem.state(legacy);
                    // Writes legacy bloom fields next to ammo, reserve, reload and an unrelated
                    // key; the checks after the second initialize expect only the bloom keys to
                    // disappear.
                    tag.putFloat("bloom", 29.0F);
                    tag.putLong("bloomShotTime", 1234L);
                    tag.putInt("ammo", 17);
                    tag.putInt("storage", 55);
                    tag.putInt("reloadTicks", 25);
                    tag.putString("authorTag", "preserve");
                    legacy.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    GunItem.initialize(legacy);
                    final CompoundTag migrated = GunItem.state(legacy);
                    check(!migrated.contains("bloom") && !migrated.contains("bloomShotTime"),
                            "Legacy runaway bloom discarded");
                    check(GunItem.ammo(legacy) == 17 && GunItem.reserve(legacy) == 55
                            && GunItem.reloadTicks(legacy) == 25
                            && migrated.getString("authorTag").equals("preserve"),
                            "Bloom migration preserves ammo, reserve, reload and unrelated custom data");
                    // Gives a fresh M16 in slot 0, clears weapon timing and levels the pitch;
                    // broadcastChanges pushes the inventory to the client.
                    player.getInventory().clearContent();
                    player.getInventory().setItem(0, CombatContent.gun(WeaponSpec.M16).getDefaultInstance());
                    SurvivorActor.select(player, 0);
                    WeaponTiming.clear(player);
                    player.setXRot(0.0F);
                    player.inventoryMenu.broadcastChanges();
                } catch (final Exception e) {
                    failure = e.toString();
                } finally {
                    pending = false;
                }
            });
        }
        // Steps 2 to 19 give the server changes time to reach the client; from step 20, checkGun
        // requires the synced M16.
        if (step < 20) return false;
        final ItemStack stack = mc.player.getMainHandItem();
        checkGun(stack);
        if (step == 20) {
            // Standing idle spread is 0.40 degrees, with 0.02 of tolerance.
            check(Math.abs(GunItem.spread(stack) - 0.40F) < 0.02,
                    "M16 starts at standing spread");
            capture = "m16-idle";
        }
        if (step == 22) {
            click = true;
            holding = true;
        }
        if (holding) {
            final float spread = GunItem.spread(stack);
            peak = Math.max(peak, spread);
            // Gap is the crosshair size in screen pixels for this spread, window width and FOV;
            // only the largest one is kept.
            maximumGap = Math.max(maximumGap, CombatHud.crosshair(WeaponSpec.M16, spread,
                    mc.getWindow().getWidth(), CombatHud.crosshairFov()).gap());
            results.append("fire tick=").append(step).append(" ammo=")
                    .append(GunItem.ammo(stack)).append(" spread=").append(spread).append('\n');
            // Unlogged, so the per-tick checks do not flood the results.
            check(spread < 2.7F,
                    "M16 sustained spread stays below 2.7 degrees", false);
            if (GunItem.ammo(stack) == 10) capture = "m16-late-magazine";
            if (GunItem.ammo(stack) == 0) {
                holding = false;
                // Released right away as well as through the flag, so no further attack input
                // follows the empty tick.
                mc.options.keyAttack.setDown(false);
                emptiedAt = step;
                // The limit is the gap at the 2.7-degree ceiling; peak must exceed 2.0 so the
                // magazine really reached high spread.
                final int limit = CombatHud.crosshair(WeaponSpec.M16, 2.7F,
                        mc.getWindow().getWidth(), CombatHud.crosshairFov()).gap();
                check(peak > 2.0F && maximumGap <= limit,
                        "Entire 50-round magazine stays within its native viewport-scaled gap");
                capture = "m16-empty";
            }
            // Firing starts at step 22, so the magazine has 128 ticks to empty before this fails.
            check(step < 150, "Held trigger empties magazine without stalled input", false);
        }
        if (emptiedAt == 0) return false;
        // Later phases count from the empty tick. Example: if the magazine empties at step 110,
        // walking starts at 150, stops at 165, crouching runs from 205 to 245 and the test ends at
        // 285.
        final int after = step - emptiedAt;
        if (after == 20) {
            check(GunItem.spread(stack) < 0.42F,
                    "Almost all firing spread recovered after one second");
            capture = "m16-recovered";
        }
        if (after == 40) {
            check(Math.abs(GunItem.spread(stack) - 0.4F) < 0.001,
                    "M16 returns to idle spread");
            moving = true;
        }
        if (after == 55) {
            // spreadTarget is read from the gun's state tag, which is what the client received
            // from the server.
            check(GunItem.state(stack).getFloat("spreadTarget") > 0.5F
                            && GunItem.spread(stack) > 0.5F,
                    "Actual walking raises the replicated movement target and current spread");
            capture = "m16-moving";
            moving = false;
            mc.options.keyUp.setDown(false);
        }
        if (after == 95) {
            check(Math.abs(GunItem.spread(stack) - 0.4F) < 0.001,
                    "Stopping recovers to standing spread");
            crouching = true;
        }
        if (after == 135) {
            check(Math.abs(GunItem.spread(stack) - 0.05F) < 0.001,
                    "Crouching settles at the script's 0.05 degrees");
            capture = "m16-crouched";
            crouching = false;
            mc.options.keyShift.setDown(false);
        }
        if (after == 175) {
            check(Math.abs(GunItem.spread(stack) - 0.4F) < 0.001,
                    "Standing restores its target continuously");
            // Visual interpolation must be readable state, never mutation or accumulation.
            final CompoundTag before = GunItem.state(stack);
            // Renders 144 frames at partial ticks 0/144 through 143/144; the state tag must
            // compare equal afterwards.
            for (int frame = 0; frame < 144; frame++) CombatHud.renderSpread(stack, frame / 144.0F);
            check(before.equals(GunItem.state(stack)),
                    "Rendering does not mutate or accumulate spread");
            // Six screenshots are requested (idle, late magazine, empty, recovered, moving,
            // crouched), and at least five must be written.
            check(captures >= 5, "Idle, sustained fire, recovery and movement HUD captures saved");
            // Must equal 50 rounds counted in frame(), the full magazine the message refers to.
            check(shotWidenings == 50,
                    "Every confirmed shot widens the crosshair immediately without interpolation delay");
            results.append("PASS: peak spread=").append(peak)
                    .append(", maximum gap=").append(maximumGap).append('\n');
            return true;
        }
        return false;
    }

    private static void checkGun(final ItemStack stack) {
        check(stack.is(CombatContent.gun(WeaponSpec.M16)),
                "M16 is synchronized to the client", false);
    }

    @SubscribeEvent
    public static void frame(final RenderFrameEvent.Post event) {
        if (!ENABLED) return;
        final Minecraft mc = Minecraft.getInstance();
        // Tracking starts at step 20, once the M16 has been synchronized, so the setup swap is not
        // mistaken for shots.
        if (mc.player != null && ticks >= 20) {
            final ItemStack stack = mc.player.getMainHandItem();
            final int ammo = GunItem.ammo(stack);
            // A drop in ammo since the last frame means shots were confirmed, so the spread drawn
            // at this partial tick must already equal the current spread.
            if (previousRenderedAmmo >= 0 && ammo < previousRenderedAmmo) {
                final float shown = CombatHud.renderSpread(stack,
                        mc.getTimer().getGameTimeDeltaPartialTick(false));
                if (Math.abs(shown - GunItem.spread(stack)) > 0.0001F) {
                    failure = "Confirmed shot widening was delayed";
                }
                // Adds the whole drop, so two shots confirmed between frames count as two.
                shotWidenings += previousRenderedAmmo - ammo;
            }
            previousRenderedAmmo = ammo;
        }
        if (capture == null) return;
        final String name = capture;
        // Cleared before capturing, so a failed write is not retried on later frames.
        capture = null;
        try (final NativeImage frame = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // Writes name.png next to the file named by the left2mine.combatClientReport property.
            frame.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            captures++;
        } catch (final Exception e) {
            failure = e.toString();
        }
    }

    private static void check(final boolean condition, final String message) { check(condition, message, true); }
    private static void check(final boolean condition, final String message, final boolean log) {
        // Any failed condition throws with the full log appended; log false only suppresses the
        // PASS line.
        if (!condition) throw new IllegalStateException(message + "\n" + results);
        if (log) results.append("PASS: ").append(message).append('\n');
    }
    static String report() { return results.toString(); }
    private BloomVerification() {}
}
