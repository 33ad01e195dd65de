// Stand-in for Minecraft ClientboundCustomPayloadPacket: only the members this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    @Override
    public void handle(ClientCommonPacketListener handler) {
        handler.handleCustomPayload(this);
    }
}
