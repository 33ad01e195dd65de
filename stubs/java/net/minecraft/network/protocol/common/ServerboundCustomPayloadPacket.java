// Stand-in for Minecraft ServerboundCustomPayloadPacket: only the members this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
    @Override
    public void handle(ServerCommonPacketListener handler) {
        handler.handleCustomPayload(this);
    }
}
