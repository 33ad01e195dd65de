// Stand-in for Mojang MeshData: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private ByteBuffer vertexBuffer;

    MeshData(VertexFormat format, int vertexCount) {
        this.vertexBuffer = ByteBuffer.allocate(vertexCount * format.getVertexSize());
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Override
    public void close() {
        vertexBuffer = ByteBuffer.allocate(0);
    }
}
