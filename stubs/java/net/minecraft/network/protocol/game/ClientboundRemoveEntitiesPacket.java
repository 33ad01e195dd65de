// Stand-in for Minecraft ClientboundRemoveEntitiesPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleRemoveEntities(this);
    }

    public IntList getEntityIds() {
        return entityIds;
    }
}
