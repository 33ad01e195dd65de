// Stand-in for Minecraft ChatComponent: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(final Component chatComponent) {
        allMessages.add(0, chatComponent);
    }

    public void clearMessages(final boolean clearSentMsgHistory) {
        allMessages.clear();
    }
}
