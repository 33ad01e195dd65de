// Stand-in for Minecraft ServerboundPlayerCommandPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;

    public ServerboundPlayerCommandPacket(Entity entity, Action action) {
        this.id = entity.getId();
        this.action = action;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handlePlayerCommand(this);
    }

    public int getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, START_SPRINTING, STOP_SPRINTING
    }
}
