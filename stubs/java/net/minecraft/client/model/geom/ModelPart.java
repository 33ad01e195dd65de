// Stand-in for Minecraft ModelPart: only the members this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1;
        yScale = 1;
        zScale = 1;
    }

    public void copyFrom(ModelPart part) {
        xScale = part.xScale;
        yScale = part.yScale;
        zScale = part.zScale;
        xRot = part.xRot;
        yRot = part.yRot;
        zRot = part.zRot;
        x = part.x;
        y = part.y;
        z = part.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        final ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), buffer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16, y / 16, z / 16);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float width, float height,
                float depth, float growX, float growY, float growZ, boolean mirror, float textureWidth,
                float textureHeight, Set<Direction> visibleFaces) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + width;
            maxY = originY + height;
            maxZ = originZ + depth;
            float x0 = originX - growX;
            float y0 = originY - growY;
            float z0 = originZ - growZ;
            float x1 = maxX + growX;
            final float y1 = maxY + growY;
            final float z1 = maxZ + growZ;
            if (mirror) {
                final float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            final Vertex a = new Vertex(x0, y0, z0, 0, 0);
            final Vertex b = new Vertex(x1, y0, z0, 0, 8);
            final Vertex c = new Vertex(x1, y1, z0, 8, 8);
            final Vertex d = new Vertex(x0, y1, z0, 8, 0);
            final Vertex e = new Vertex(x0, y0, z1, 0, 0);
            final Vertex f = new Vertex(x1, y0, z1, 0, 8);
            final Vertex g = new Vertex(x1, y1, z1, 8, 8);
            final Vertex h = new Vertex(x0, y1, z1, 8, 0);
            final float u0 = texU;
            final float u1 = texU + depth;
            final float u2 = texU + depth + width;
            final float u3 = texU + depth + width + width;
            final float u4 = texU + depth + width + depth;
            final float u5 = texU + depth + width + depth + width;
            final float v0 = texV;
            final float v1 = texV + depth;
            final float v2 = texV + depth + height;
            final float w = textureWidth;
            final float t = textureHeight;
            final List<Polygon> faces = new java.util.ArrayList<>(6);
            if (visibleFaces.contains(Direction.DOWN)) faces.add(new Polygon(new Vertex[]{f, e, a, b}, u1, v0, u2, v1, w, t, mirror, Direction.DOWN));
            if (visibleFaces.contains(Direction.UP)) faces.add(new Polygon(new Vertex[]{c, d, h, g}, u2, v1, u3, v0, w, t, mirror, Direction.UP));
            if (visibleFaces.contains(Direction.WEST)) faces.add(new Polygon(new Vertex[]{a, e, h, d}, u0, v1, u1, v2, w, t, mirror, Direction.WEST));
            if (visibleFaces.contains(Direction.NORTH)) faces.add(new Polygon(new Vertex[]{b, a, d, c}, u1, v1, u2, v2, w, t, mirror, Direction.NORTH));
            if (visibleFaces.contains(Direction.EAST)) faces.add(new Polygon(new Vertex[]{f, b, c, g}, u2, v1, u4, v2, w, t, mirror, Direction.EAST));
            if (visibleFaces.contains(Direction.SOUTH)) faces.add(new Polygon(new Vertex[]{e, f, g, h}, u4, v1, u5, v2, w, t, mirror, Direction.SOUTH));
            polygons = faces.toArray(new Polygon[0]);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            final Vector3f scratch = new Vector3f();
            for (Polygon polygon : polygons) {
                final Vector3f normal = pose.transformNormal(polygon.normal, scratch);
                final float nx = normal.x;
                final float ny = normal.y;
                final float nz = normal.z;
                for (Vertex vertex : polygon.vertices) {
                    final Vector3f position = pose.pose().transformPosition(vertex.pos.x / 16, vertex.pos.y / 16,
                            vertex.pos.z / 16, scratch);
                    buffer.addVertex(position.x, position.y, position.z, color, vertex.u, vertex.v, overlay, light,
                            nx, ny, nz);
                }
            }
        }
    }

    public static class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float textureWidth,
                float textureHeight, boolean mirror, Direction direction) {
            this.vertices = vertices;
            vertices[0] = vertices[0].remap(u2 / textureWidth, v1 / textureHeight);
            vertices[1] = vertices[1].remap(u1 / textureWidth, v1 / textureHeight);
            vertices[2] = vertices[2].remap(u1 / textureWidth, v2 / textureHeight);
            vertices[3] = vertices[3].remap(u2 / textureWidth, v2 / textureHeight);
            if (mirror) {
                for (int i = 0; i < vertices.length / 2; i++) {
                    final Vertex swap = vertices[i];
                    vertices[i] = vertices[vertices.length - 1 - i];
                    vertices[vertices.length - 1 - i] = swap;
                }
            }
            normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
            if (mirror) normal.mul(-1, 1, 1);
        }
    }

    public static class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }

        public Vertex remap(float u, float v) {
            return new Vertex(pos, u, v);
        }
    }
}
