// Stand-in for Minecraft ServerboundContainerClickPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

/** A click in a container: the server repeats it on its own menu. */
public record ServerboundContainerClickPacket(int getContainerId, int getStateId, int getSlotNum, int getButtonNum,
        ClickType getClickType) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerClick(this);
    }
}
