// Stand-in for NeoForge ModListScreen: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.widget.ModListWidget;

public class ModListScreen extends Screen {
    private final Screen parentScreen;

    public ModListScreen(Screen parentScreen) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // Adds only the list, while NeoForge also adds search, sorting and buttons.
        addRenderableWidget(new ModListWidget(this, width / 3, 32, height - 32));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
