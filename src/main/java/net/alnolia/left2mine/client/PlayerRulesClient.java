/*
 * Applies client-side player rules. Every unpaused client tick with a player present runs the
 * health-based movement rule. For players whose abilities forbid building, it also blocks
 * container screens and fixes the field-of-view multiplier.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.alnolia.left2mine.survival.PlayerRules;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class PlayerRulesClient {
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isPaused() && minecraft.player != null) applyHealthMovement(minecraft.player);
    }

    static void applyHealthMovement(Player player) {
        PlayerRules.applyHealthMovement(player);
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Opening event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && !player.getAbilities().mayBuild
                && event.getNewScreen() instanceof AbstractContainerScreen<?>) {
            // Canceling the opening event leaves the current screen in place, so inventories and
            // other container screens never open for such players.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        if (!event.getPlayer().getAbilities().mayBuild) {
            // Replaces the computed modifier outright, so only sprinting changes the view: 1.15
            // while sprinting and 1.0 otherwise.
            event.setNewFovModifier(event.getPlayer().isSprinting() ? 1.15F : 1.0F);
        }
    }

    private PlayerRulesClient() {}
}
