// Stand-in for Minecraft ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public boolean isPositionTicking(long chunkPos) {
        return level.hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    /** To the players that see the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        level.broadcast(entity, packet);
    }

    /** To the players that see the entity, and to the entity itself when it is a player. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        level.broadcastAndSend(entity, packet);
    }

    public boolean pollTask() {
        return false;
    }

    public void updateChunkForced(ChunkPos pos, boolean add) {
        // Removing does nothing here; the game drops the chunk's forced ticket.
        if (add) level.getChunk(pos.x, pos.z);
    }
}
