// Stand-in for Minecraft ServerboundClientCommandPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action getAction) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleClientCommand(this);
    }

    public enum Action {
        PERFORM_RESPAWN
    }
}
