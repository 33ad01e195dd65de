// Stand-in for Minecraft ClientboundSetHealthPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float getHealth, int getFood, float getSaturation) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetHealth(this);
    }
}
