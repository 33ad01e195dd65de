// Stand-in for Minecraft GenericMessageScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(final Component title) { super(title); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
