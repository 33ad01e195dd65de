// Stand-in for Minecraft ClientboundGameEventPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type getEvent, float getParam) implements Packet<ClientGamePacketListener> {
    /**
     * Only five event types are named here; the game's class names more.
     */
    public static final Type START_RAINING = new Type(1);
    public static final Type STOP_RAINING = new Type(2);
    public static final Type CHANGE_GAME_MODE = new Type(3);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7);
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8);

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleGameEvent(this);
    }

    public record Type(int id) {
    }
}
