// Stand-in for Minecraft ClientboundAnimatePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    /**
     * Only the two swing actions are named here; the game's class also names others, such as
     * critical hits.
     */
    public static final int SWING_MAIN_HAND = 0;
    public static final int SWING_OFF_HAND = 3;
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.getId();
        this.action = action;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleAnimate(this);
    }

    public int getId() {
        return id;
    }

    public int getAction() {
        return action;
    }
}
