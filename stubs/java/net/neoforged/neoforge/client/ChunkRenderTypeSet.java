// Stand-in for NeoForge ChunkRenderTypeSet: only the members this mod calls.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        // This stub keeps the arguments in the order given, and a type passed twice appears twice;
        // NeoForge stores a set and iterates in chunk layer order.
        return new ChunkRenderTypeSet(List.of(renderTypes));
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
