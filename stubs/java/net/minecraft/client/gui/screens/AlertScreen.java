// Stand-in for Minecraft AlertScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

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
}
