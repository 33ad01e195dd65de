// Stand-in for Minecraft AlertScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class AlertScreen extends Screen {
    private final Component messageText;
    private final Component okButton;
    private final Runnable callback;
    private final boolean shouldCloseOnEsc;

    public AlertScreen(final Runnable callback, final Component title, final Component messageText) {
        this(callback, title, messageText, Component.translatable("gui.back"), true);
    }

    public AlertScreen(final Runnable callback, final Component title, final Component messageText, final Component okButton,
            final boolean shouldCloseOnEsc) {
        super(title);
        this.callback = callback;
        this.messageText = messageText;
        this.okButton = okButton;
        this.shouldCloseOnEsc = shouldCloseOnEsc;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(okButton, button -> callback.run())
                .bounds((width - 150) / 2, height / 6 + 168, 150, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() { return shouldCloseOnEsc; }

    // The title, then the message wrapped to the screen, above the button.
    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (final FormattedCharSequence line : font.split(messageText, width - 50)) {
            guiGraphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight;
        }
    }
}
