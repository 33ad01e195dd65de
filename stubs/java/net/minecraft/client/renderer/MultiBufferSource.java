// Stand-in for Minecraft MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        /**
         * Unlike the game, asking for another type does not end the previous batch, and there are
         * no fixed per-type buffers, so every builder shares one buffer until endBatch.
         */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType,
                    type -> new BufferBuilder(sharedBuffer, type.mode(), type.format()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            final BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder == null) return;
            final MeshData mesh = builder.build();
            if (mesh != null) renderType.draw(mesh);
        }
    }
}
