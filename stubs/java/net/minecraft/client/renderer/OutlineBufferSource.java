// Stand-in for Minecraft OutlineBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource outlineBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));
    private int color = -1;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
    }

    /**
     * The wrapped source and the set colour go unused here, whereas the game tints outline
     * vertices with that colour.
     */
    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return outlineBufferSource.getBuffer(renderType);
    }

    public void setColor(int red, int green, int blue, int alpha) {
        color = alpha << 24 | red << 16 | green << 8 | blue;
    }
}
