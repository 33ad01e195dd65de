// Stand-in for Minecraft ClientboundLoginPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The join: the player's entity id (the same as its server player's), the level and the game mode. */
public record ClientboundLoginPacket(int playerId, boolean hardcore, ResourceKey<Level> dimension, GameType gameType)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLogin(this);
    }
}
