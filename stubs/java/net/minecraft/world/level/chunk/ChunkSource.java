// Stand-in for Minecraft ChunkSource: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

public abstract class ChunkSource implements AutoCloseable {
    public abstract BlockGetter getLevel();

    public LevelChunk getChunk(int x, int z, boolean load) {
        Level level = (Level) getLevel();
        return load ? level.getChunk(x, z) : level.getChunkIfLoaded(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    public int getLoadedChunksCount() {
        int count = 0;
        for (LevelChunk ignored : ((Level) getLevel()).loadedChunks()) count++;
        return count;
    }

    @Override
    public void close() {
    }
}
