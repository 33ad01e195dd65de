// Stand-in for Minecraft SafetyScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SafetyScreen extends Screen {
    private final Screen previous;

    public SafetyScreen(final Screen previous) {
        super(Component.translatable("multiplayerWarning.header"));
        this.previous = previous;
    }

    @Override
    public void onClose() { minecraft.setScreen(previous); }
}
