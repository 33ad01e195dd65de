// Stand-in for Mojang BufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private int vertices;

    /**
     * The buffer and mode are ignored and only a vertex count is kept, so built meshes hold zeroed
     * bytes, not vertex data.
     */
    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.format = format;
    }

    public MeshData build() {
        if (vertices == 0) return null;
        final MeshData mesh = new MeshData(format, vertices);
        vertices = 0;
        return mesh;
    }

    public MeshData buildOrThrow() {
        final MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
