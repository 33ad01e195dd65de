// Stand-in for Minecraft ChatComponent: only the members this mod calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public void clearMessages(final boolean clearSentMsgHistory) {
    }
}
