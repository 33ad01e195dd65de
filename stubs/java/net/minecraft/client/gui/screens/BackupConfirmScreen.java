// Stand-in for Minecraft BackupConfirmScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    private final Runnable onCancel;
    protected final BackupConfirmScreen.Listener onProceed;
    private final Component description;

    public BackupConfirmScreen(final Runnable onCancel, final BackupConfirmScreen.Listener onProceed, final Component title,
            final Component description, final boolean promptForCacheErase) {
        super(title);
        this.onCancel = onCancel;
        this.onProceed = onProceed;
        this.description = description;
    }

    @Override
    protected void init() {
        // The promptForCacheErase argument is ignored and eraseCache is always passed as false,
        // whereas the game's screen shows an erase-cache checkbox when asked and passes its state.
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.backupJoinConfirmButton"),
                button -> onProceed.proceed(true, false)).bounds(width / 2 - 155, 100, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.backupJoinSkipButton"),
                button -> onProceed.proceed(false, false)).bounds(width / 2 + 5, 100, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onCancel.run())
                .bounds(width / 2 - 155 + 80, 124, 150, 20).build());
    }

    public interface Listener {
        void proceed(boolean confirmed, boolean eraseCache);
    }
}
