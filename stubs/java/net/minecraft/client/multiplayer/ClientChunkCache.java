// Stand-in for Minecraft ClientChunkCache: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;

    public ClientChunkCache(final ClientLevel level, final int viewDistance) { this.level = level; }

    @Override
    public ClientLevel getLevel() { return level; }
}
