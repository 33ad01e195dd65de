/*
 * Full-screen game-over view that does not pause the game and ignores Escape. It closes itself on
 * the first tick with no local player, or once that player's `recoveryTicks`, counted down by the
 * client tick, reaches zero. It draws the background stretched to the window under a translucent
 * black overlay. Two centered lines of text sit above it.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.survival.SurvivorState;

public final class SurvivorGameOverScreen extends Screen {
    private static final ResourceLocation BACKGROUND = CombatContent.id("textures/gui/lose_background.png");

    public SurvivorGameOverScreen() { super(Component.translatable("gui.left2mine.gameover")); }
    public boolean isPauseScreen() { return false; }
    public boolean shouldCloseOnEsc() { return false; }

    public void tick() {
        // Closes once `recoveryTicks` reaches zero or below, or when no local player exists.
        if (minecraft.player == null || SurvivorState.data(minecraft.player).getInt("recoveryTicks") <= 0)
            minecraft.setScreen(null);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
        gui.blit(BACKGROUND, 0, 0, 0F, 0F, width, height, width, height);
        // The overlay is drawn after the background, so it dims the background but not the text
        // drawn after it.
        gui.fill(0, 0, width, height, 0xB0000000);
        gui.drawCenteredString(font, title, width / 2, height / 2 - 15, 0xFFFFFF);
        gui.drawCenteredString(font, Component.translatable("gui.left2mine.overwhelmed"), width / 2, height / 2 + 15, 0xFFFFFF);
    }
}
