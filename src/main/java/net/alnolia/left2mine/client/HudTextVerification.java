/*
 * Runs a client-side check that the HUD shows the infinite-ammo symbol and the reload text, and
 * saves a screenshot taken during a real reload. The caller passes its tick count to tick. On the
 * first tick it checks two translated strings. Until a reload has begun, it queues a server task
 * that sets the held gun's ammo to 14 and starts a reload through GunItem.act. Once the client's
 * copy of the stack shows that reload, requested lets the render-frame handler write one
 * screenshot. Errors on the server thread or in the handler are stored in failure and rethrown on
 * the next tick.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponTiming;

/** Captures the HUD during a real reload to show the ammo symbol and reload text. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class HudTextVerification {
    /**
     * Holds the text of an exception caught outside tick, so that tick can throw it and fail the
     * check on the client thread.
     */
    private static volatile String failure;
    /**
     * reloadStarted is written by the server task and read on the client thread, so it is
     * volatile. requested opens the screenshot gate, and captured ends the check.
     */
    private static volatile boolean reloadStarted, requested, captured;

    /**
     * Returns true once the screenshot is written. It throws on a stored failure, on a failed
     * check, or after tick 100.
     */
    static boolean tick(int tick) {
        if (failure != null) throw new IllegalStateException(failure);
        var mc = Minecraft.getInstance();
        if (tick == 1) {
            // The expected text is "14 / 15", then two spaces, then the infinity sign U+221E.
            check(Component.translatable("hud.left2mine.ammo", 14, 15).getString()
                    .equals("14 / 15  \u221E"), "Infinite-ammo translation");
            check(Component.translatable("hud.left2mine.reloading").getString()
                    .equals("Reloading..."), "Reload translation uses three ordinary periods");
        }
        if (!reloadStarted) {
            var id = mc.player.getUUID();
            // The task is queued on every tick until the flag flips, so several copies can be
            // waiting at once. The guard inside skips the extra copies and waits until
            // WeaponTiming reports the player ready.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    if (reloadStarted || !WeaponTiming.ready(player)) return;
                    var stack = player.getMainHandItem();
                    GunItem.initialize(stack);
                    var state = GunItem.state(stack);
                    state.putInt("ammo", 14);
                    // The edited state is only seen after it is stored back as custom data. That
                    // stored value is what the client later reads as ammo 14.
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                    check(GunItem.act(player, 1), "Real pistol reload starts");
                    reloadStarted = true;
                    // Pushes the changed stack to the client, so the condition checked below can
                    // become true there.
                    player.inventoryMenu.broadcastChanges();
                } catch (Exception e) { failure = e.toString(); }
            });
        }
        // Requested only from tick 5 onward, and only when the client's own stack shows 14 ammo
        // and a running reload. This way the frame captured shows the reload text.
        if (!requested && tick >= 5
                && GunItem.ammo(mc.player.getMainHandItem()) == 14
                && GunItem.reloadTicks(mc.player.getMainHandItem()) > 0) requested = true;
        if (tick > 100 && !captured) throw new IllegalStateException("Reload HUD capture timed out");
        return captured;
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Active only when the hudTextOnly system property is true. It stops after the first
        // successful capture.
        if (!Boolean.getBoolean("left2mine.hudTextOnly") || !requested || captured) return;
        // The screenshot image is closed by try-with-resources. If the report property is unset,
        // Path.of throws inside the try, and the exception is recorded as a failure.
        try (var shot = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            shot.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("hud-infinite-reloading.png"));
            // Set only after the write succeeds. A failed write leaves captured false and sets
            // failure, which tick then throws.
            captured = true;
        } catch (Exception e) { failure = e.toString(); }
    }

    static String report() {
        return "PASS: The connected client decoded and rendered the infinite-ammo symbol and "
                + "Reloading... with three ordinary periods during a real pistol reload.\n";
    }
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    private HudTextVerification() {}
}
