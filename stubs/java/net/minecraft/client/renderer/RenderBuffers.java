// Stand-in for Minecraft RenderBuffers: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    /**
     * The count is ignored here; the game sizes its section buffer pool from it.
     */
    public RenderBuffers(int sectionBufferCount) {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public OutlineBufferSource outlineBufferSource() {
        return outlineBufferSource;
    }
}
