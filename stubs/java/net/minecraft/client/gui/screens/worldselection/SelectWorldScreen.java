// Stand-in for Minecraft SelectWorldScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;
    protected EditBox searchBox;
    private WorldSelectionList list;

    public SelectWorldScreen(final Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        searchBox = new EditBox(font, width / 2 - 100, 22, 200, 20, searchBox, Component.translatable("selectWorld.search"));
        list = addRenderableWidget(new WorldSelectionList(this, minecraft, width, height - 112, 48, 36, searchBox.getValue(), list));
        searchBox.setResponder(list::updateFilter);
        addWidget(searchBox);
        setInitialFocus(searchBox);
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
