// Stand-in for Minecraft ClientboundPlayerChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A chat line a player typed, with the sender's name as the server knows it. */
public record ClientboundPlayerChatPacket(UUID sender, Component senderName, String body) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerChat(this);
    }
}
