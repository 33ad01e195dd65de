/*
 * Keeps the latest survival-mode timer status for the current client level and draws it as a HUD.
 * update accepts only statuses for the current level's dimension and records the game time they
 * arrived. elapsed uses that time to extrapolate a running timer between updates. context drops
 * the status whenever the client level changes, and logout clears everything.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.alnolia.left2mine.session.SurvivalMode;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivalModeHud {
    /**
     * Null when no status applies to the current level.
     */
    static SurvivalMode.Status state;
    private static ClientLevel level;
    /**
     * Level game time when state arrived.
     */
    private static long receivedAt;

    private static void context() {
        ClientLevel current = Minecraft.getInstance().level;
        // A changed or null level makes the old status invalid, including across dimension
        // changes.
        if (level != current) {
            state = null;
            level = current;
        }
    }

    @SubscribeEvent
    public static void update(SurvivalMode.Updated event) {
        context();
        if (level != null && event.status.dimension().equals(level.dimension().location())) {
            state = event.status;
            receivedAt = level.getGameTime();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        level = null;
    }

    static long elapsed() {
        // Running timers add ticks passed since arrival: elapsed 1200 received at game time 5000
        // reads 1240 at 5040; max keeps a backwards clock from subtracting. Stopped timers show
        // last.
        return state == null ? 0L : state.running()
                ? state.elapsed() + Math.max(0L, level.getGameTime() - receivedAt)
                : state.last();
    }

    public static void render(GuiGraphics gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (state == null || !state.active() || mc.player == null || mc.options.hideGui) return;
        long current = elapsed();
        // The best shown is at least the current time, so a run beating the record shows as best
        // at once.
        long best = Math.max(state.best(), current);
        int first = SurvivalMode.color(current);
        int second = SurvivalMode.color(best);
        gui.drawString(mc.font, Component.translatable("gui.currentTime"), 10, 10, first);
        gui.drawString(mc.font, Component.translatable("gui.worldBest"), 10, 40, second);
        gui.pose().pushPose();
        // With scale 2 the times at y 10 and 25 land at 20 and 50, below the labels at 10 and 40.
        gui.pose().scale(2F, 2F, 1F);
        gui.drawString(mc.font, "  [" + SurvivalMode.time(current) + ']', 10, 10, first);
        gui.drawString(mc.font, "  [" + SurvivalMode.time(best) + ']', 10, 25, second);
        gui.pose().popPose();
        int medal = SurvivalMode.medal(best);
        // Medal indexes 1 to 5 pick a label; 0 draws nothing.
        if (medal > 0) gui.drawCenteredString(mc.font,
                Component.translatable(new String[]{"", "gui.bronze", "gui.silver", "gui.gold", "gui.platinum", "gui.diamond"}[medal]),
                85, 70, second);
    }

    private SurvivalModeHud() {}
}
