// Stand-in for Sodium RenderSectionManager: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

public class RenderSectionManager {
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final ChunkRenderer chunkRenderer;

    public RenderSectionManager(ChunkRenderer chunkRenderer) {
        this.chunkRenderer = chunkRenderer;
    }
}
