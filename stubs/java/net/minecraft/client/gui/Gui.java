// Stand-in for Minecraft Gui: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public Gui(final Minecraft minecraft) {
    }

    public ChatComponent getChat() { return chat; }
}
