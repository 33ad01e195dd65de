// Stand-in for Minecraft Gui: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(final Minecraft minecraft) {
    }

    public ChatComponent getChat() { return chat; }

    /** The action bar line (shown above the hotbar for three seconds). */
    public void setOverlayMessage(final Component component, final boolean animateColor) {
        overlayMessageString = component;
        overlayMessageTime = 60;
    }
}
