// Stand-in for Minecraft JoinMultiplayerScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    protected final Screen lastScreen;

    public JoinMultiplayerScreen(final Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
