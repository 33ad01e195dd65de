// Stand-in for Minecraft ClientboundRotateHeadPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    /**
     * Kept as a float; the game's packet stores a byte.
     */
    private final float yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, float yHeadRot) {
        this.entityId = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleRotateMob(this);
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }
}
