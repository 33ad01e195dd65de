// Stand-in for Minecraft GenericMessageScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(final Component title) { super(title); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, (height - font.lineHeight) / 2, 0xFFFFFF);
    }
}
