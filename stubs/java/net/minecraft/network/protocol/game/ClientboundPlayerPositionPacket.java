// Stand-in for Minecraft ClientboundPlayerPositionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

/** The server moved the player (a teleport); the client takes the position. */
public record ClientboundPlayerPositionPacket(double getX, double getY, double getZ, float getYRot, float getXRot,
        Set<RelativeMovement> getRelativeArguments, int getId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
