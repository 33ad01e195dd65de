// Stand-in for Sodium ChunkRenderList: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class ChunkRenderList {
    private final RenderRegion region;
    private final IntArrayList sections = new IntArrayList();
    private final IntArrayList sectionFlags = new IntArrayList();

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    /**
     * Ignores frame, which Sodium's reset stores as the list's last visible frame.
     */
    public void reset(int frame, boolean sorted) {
        sections.clear();
        sectionFlags.clear();
    }

    public void add(int localSectionIndex, int flags) {
        sections.add(localSectionIndex);
        sectionFlags.add(flags);
    }

    public RenderRegion getRegion() {
        return region;
    }

    public int size() {
        return sections.size();
    }
}
