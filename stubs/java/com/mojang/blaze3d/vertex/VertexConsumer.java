// Stand-in for Mojang VertexConsumer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setWhiteAlpha(int alpha) {
        return setColor(255, 255, 255, alpha);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int light, int overlay) {
        // Unlike Minecraft, this ignores the colour and light baked into the quad, which Minecraft
        // multiplies and merges in.
        final int[] vertices = quad.getVertices();
        final int stride = vertices.length / 4;
        final Vector3f normal = pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ(), new Vector3f());
        for (int i = 0; i < 4; i++) {
            final int at = i * stride;
            final Vector3f position = pose.pose().transformPosition(Float.intBitsToFloat(vertices[at]),
                    Float.intBitsToFloat(vertices[at + 1]), Float.intBitsToFloat(vertices[at + 2]), new Vector3f());
            addVertex(position.x, position.y, position.z);
            setColor(red, green, blue, alpha);
            setUv(Float.intBitsToFloat(vertices[at + 4]), Float.intBitsToFloat(vertices[at + 5]));
            setOverlay(overlay);
            setLight(light);
            setNormal(normal.x, normal.y, normal.z);
        }
    }

    default VertexConsumer addVertex(Vector3f position) {
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose, position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        final Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        final Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }
}
