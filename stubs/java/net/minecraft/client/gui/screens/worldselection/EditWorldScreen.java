// Stand-in for Minecraft EditWorldScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.worldselection;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

/** The world's name to edit, saved into its level.dat; the game's other tools (icon, backups, optimizing) are not stood in. */
public class EditWorldScreen extends Screen {
    private static final Component NAME_LABEL = Component.translatable("selectWorld.enterName");
    private final BooleanConsumer callback;
    private final LevelStorageSource.LevelStorageAccess levelAccess;
    private final String levelName;
    private EditBox nameEdit;
    private Button saveButton;

    private EditWorldScreen(final LevelStorageSource.LevelStorageAccess levelAccess, final String levelName, final BooleanConsumer callback) {
        super(Component.translatable("selectWorld.edit.title"));
        this.levelAccess = levelAccess;
        this.levelName = levelName;
        this.callback = callback;
    }

    public static EditWorldScreen create(final Minecraft minecraft, final LevelStorageSource.LevelStorageAccess levelAccess,
            final BooleanConsumer callback) throws IOException {
        return new EditWorldScreen(levelAccess, levelAccess.getSummary(levelAccess.getDataTag()).getLevelName(), callback);
    }

    @Override
    protected void init() {
        nameEdit = new EditBox(font, width / 2 - 100, 53, 200, 20, nameEdit, NAME_LABEL);
        if (nameEdit.getValue().isEmpty()) nameEdit.setValue(levelName);
        nameEdit.setResponder(name -> saveButton.active = !name.isBlank());
        addRenderableWidget(nameEdit);
        saveButton = addRenderableWidget(Button.builder(Component.translatable("selectWorld.edit.save"), button -> onRename())
                .bounds(width / 2 - 100, height / 4 + 144 + 5, 98, 20).build());
        saveButton.active = !nameEdit.getValue().isBlank();
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 + 2, height / 4 + 144 + 5, 98, 20).build());
        setInitialFocus(nameEdit);
    }

    private void onRename() {
        try {
            levelAccess.renameLevel(nameEdit.getValue());
        } catch (final IOException exception) {
            // A failed rename is only logged and the callback still gets true, whereas the game's
            // screen also shows a world-access failure toast.
            com.mojang.logging.LogUtils.getLogger().error("Failed to rename world {}", levelAccess.getLevelId(), exception);
        }
        callback.accept(true);
    }

    @Override
    public void onClose() { callback.accept(false); }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        guiGraphics.drawString(font, NAME_LABEL, width / 2 - 100, 40, 0xA0A0A0);
    }
}
