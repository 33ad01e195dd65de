// Stand-in for Mojang VertexBuffer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    /**
     * Closes the mesh without uploading it, unlike Minecraft.
     */
    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
