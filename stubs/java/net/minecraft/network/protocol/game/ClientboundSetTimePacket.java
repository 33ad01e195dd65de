// Stand-in for Minecraft ClientboundSetTimePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long getGameTime, long getDayTime, boolean doDaylightCycle) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetTime(this);
    }
}
