// Stand-in for Mojang BufferUploader: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        // Nothing is drawn here, unlike Minecraft, which renders the mesh before freeing it.
        mesh.close();
    }
}
