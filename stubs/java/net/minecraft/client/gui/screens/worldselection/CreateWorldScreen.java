// Stand-in for Minecraft CreateWorldScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;

    private CreateWorldScreen(final Screen lastScreen) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
