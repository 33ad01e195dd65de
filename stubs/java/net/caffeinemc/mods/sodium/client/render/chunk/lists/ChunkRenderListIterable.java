// Stand-in for Sodium ChunkRenderListIterable: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.Iterator;

public interface ChunkRenderListIterable {
    Iterator<ChunkRenderList> iterator(boolean reverse);
}
