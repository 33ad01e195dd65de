// Stand-in for Minecraft ClientboundRespawnPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Two fields here; the game's packet carries more spawn data.
 */
public record ClientboundRespawnPacket(ResourceKey<Level> dimension, GameType gameType) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleRespawn(this);
    }
}
