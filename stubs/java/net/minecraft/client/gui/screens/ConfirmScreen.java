// Stand-in for Minecraft ConfirmScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    private final Component message;
    private final Component yesButton;
    private final Component noButton;
    protected final BooleanConsumer callback;

    public ConfirmScreen(final BooleanConsumer callback, final Component title, final Component message) {
        this(callback, title, message, Component.translatable("gui.yes"), Component.translatable("gui.no"));
    }

    public ConfirmScreen(final BooleanConsumer callback, final Component title, final Component message, final Component yesButton,
            final Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, button -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    // Escape answers no.
    @Override
    public void onClose() { callback.accept(false); }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (final FormattedCharSequence line : font.split(message, width - 50)) {
            guiGraphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight;
        }
    }
}
