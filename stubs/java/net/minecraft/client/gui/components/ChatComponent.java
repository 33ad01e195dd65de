// Stand-in for Minecraft ChatComponent: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

// Keeps the last 100 lines as the chat does; each line received is also printed as "[chat] <text>", the client's text view.
public class ChatComponent {
    private static final int MAX_LINES = 100;
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(final Component chatComponent) {
        allMessages.add(0, chatComponent);
        if (allMessages.size() > MAX_LINES) allMessages.remove(allMessages.size() - 1);
        System.out.println("[chat] " + chatComponent.getString());
    }

    /**
     * The flag is ignored; Minecraft then also clears sent-message history.
     */
    public void clearMessages(final boolean clearSentMsgHistory) { allMessages.clear(); }
}
