// Stand-in for Sodium RenderRegion: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.util.HashSet;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class RenderRegion {
    private final Set<TerrainRenderPass> cachedBatches = new HashSet<>();

    /**
     * The coordinates are ignored here. Sodium's region stores its x, y and z.
     */
    public RenderRegion(int x, int y, int z) {
    }

    public void clearCachedBatchFor(TerrainRenderPass pass) {
        cachedBatches.remove(pass);
    }
}
