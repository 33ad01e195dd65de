// Stand-in for Minecraft SelectWorldScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * The world list: a search box over the worlds of the saves folder, and the game's buttons under it.
 * New worlds come from quick play here, so Create New World and Re-Create stay inactive.
 */
public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;
    protected EditBox searchBox;
    private WorldSelectionList list;
    private Button selectButton;
    private Button renameButton;
    private Button deleteButton;
    private Button copyButton;

    public SelectWorldScreen(final Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        searchBox = new EditBox(font, width / 2 - 100, 22, 200, 20, searchBox, Component.translatable("selectWorld.search"));
        searchBox.setResponder(filter -> list.updateFilter(filter));
        addWidget(searchBox);
        list = addRenderableWidget(new WorldSelectionList(this, minecraft, width, height - 112, 48, 36, searchBox.getValue(), list));
        selectButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.select"),
                button -> list.getSelectedOpt().ifPresent(WorldSelectionList.WorldListEntry::joinWorld))
                .bounds(width / 2 - 154, height - 52, 150, 20).build());
        final Button createButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), button -> {
        }).bounds(width / 2 + 4, height - 52, 150, 20).build());
        createButton.active = false;
        renameButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.edit"),
                button -> list.getSelectedOpt().ifPresent(WorldSelectionList.WorldListEntry::editWorld))
                .bounds(width / 2 - 154, height - 28, 72, 20).build());
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.delete"),
                button -> list.getSelectedOpt().ifPresent(WorldSelectionList.WorldListEntry::deleteWorld))
                .bounds(width / 2 - 76, height - 28, 72, 20).build());
        copyButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.recreate"), button -> {
        }).bounds(width / 2 + 4, height - 28, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 + 82, height - 28, 72, 20).build());
        updateButtonStatus(null);
        setInitialFocus(searchBox);
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }

    /** Play, Edit and Delete act on the selected world; with none selected they are inactive. */
    public void updateButtonStatus(final LevelSummary summary) {
        if (selectButton == null) return;
        // Play turns on for any selected world here, whereas the game's screen also requires the
        // summary's primary action to be active, so worlds it cannot play keep the button off.
        selectButton.active = summary != null;
        renameButton.active = summary != null;
        deleteButton.active = summary != null;
        copyButton.active = false;
    }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        searchBox.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
    }
}
