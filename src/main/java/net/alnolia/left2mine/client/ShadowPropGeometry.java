/*
 * Renders static block displays into flashlight shadow faces through cached GPU vertex buffers.
 * collect groups qualifying displays by 16-block cell for the current face, and draw reuses the
 * cached mesh for each cell and face, rebuilds it when the prop list changed, or draws props
 * directly when over budget or too large. The cache is kept in least-recently-used order and
 * capped at MAX_ENTRIES meshes and MAX_BYTES bytes, with at most four builds between beginFrame
 * calls. Calls go beginFrame once per frame, then beginFace, collect per entity and draw for each
 * face; clear frees every cached buffer.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Caches vertex buffers of static block displays per 16-block cell and shadow face. */
final class ShadowPropGeometry {
    private static final int MAX_ENTRIES = 256;
    /**
     * 32 << 20 is 33,554,432 bytes, or 32 MiB.
     */
    private static final int MAX_BYTES = 32 << 20;

    private record Key(long cell, int face) {}
    /**
     * Snapshot of a display and its pose; draw compares whole prop lists with equals, so a change
     * in any component discards the cached mesh.
     */
    private record Prop(Display.BlockDisplay entity, Display.RenderState state,
                        Display.BlockDisplay.BlockRenderState block,
                        double x, double y, double z, float yaw, float pitch) {}
    /**
     * One uploaded buffer per render type, closed with its mesh.
     */
    private record Part(RenderType type, VertexBuffer vertices) implements AutoCloseable {
        @Override
        public void close() {
            vertices.close();
        }
    }
    /**
     * bytes is the total vertex data uploaded for the mesh's parts.
     */
    private record Mesh(List<Prop> props, List<Part> parts, int bytes) implements AutoCloseable {
        @Override
        public void close() {
            parts.forEach(Part::close);
        }
    }
    private static final class Builder implements AutoCloseable {
        /**
         * Owned by the builder and freed on close once the mesh is uploaded.
         */
        final ByteBufferBuilder memory = new ByteBufferBuilder(4096);
        final BufferBuilder vertices;

        Builder(RenderType type) {
            vertices = new BufferBuilder(memory, type.mode(), type.format());
        }

        @Override
        public void close() {
            memory.close();
        }
    }

    /**
     * Access order is on, so get moves an entry to the end and the first entry iterated is least
     * recently used.
     */
    private final Map<Key, Mesh> cache =
        new LinkedHashMap<>(32, .75F, true);
    /**
     * Props collected for the current face, keyed by packed cell corner.
     */
    private final Map<Long, List<Prop>> groups = new HashMap<>();
    private int bytes;
    /**
     * Builds since beginFrame, capped at 4 in draw.
     */
    private int builds;

    int cachedThisFrame;
    int builtThisFrame;

    void beginFrame() {
        builtThisFrame = 0;
        cachedThisFrame = 0;
        builds = 0;
    }

    /**
     * Clearing here means draw sees only props collected since the face began.
     */
    void beginFace() {
        groups.clear();
    }

    void clear() {
        for (Mesh mesh : cache.values()) {
            mesh.close();
        }
        cache.clear();
        groups.clear();
        bytes = 0;
    }

    boolean collect(Entity source, float partial) {
        // An exact class check rejects subclasses as well as displays showing fire.
        if (source.getClass() != Display.BlockDisplay.class
                || source.displayFireAnimation()) {
            return false;
        }
        var prop = (Display.BlockDisplay) source;
        var state = prop.renderState();
        var block = prop.blockRenderState();
        // Only fixed-billboard model blocks with finished interpolation, unmoved and unrotated
        // since the last tick and drawn by the stock renderer are cached; anything else returns
        // false and is left out of the groups.
        if (state == null || block == null
                || state.billboardConstraints()
                        != Display.BillboardConstraints.FIXED
                || block.blockState().getRenderShape()
                        != RenderShape.MODEL
                || prop.calculateInterpolationProgress(partial) < 1
                || prop.xOld != prop.getX()
                || prop.yOld != prop.getY()
                || prop.zOld != prop.getZ()
                || prop.yRotO != prop.getYRot()
                || prop.xRotO != prop.getXRot()
                || Minecraft.getInstance().getEntityRenderDispatcher()
                        .getRenderer(prop).getClass()
                        != DisplayRenderer.BlockDisplayRenderer.class) {
            return false;
        }
        // Masking with ~15 rounds each coordinate down to a multiple of 16, negatives included: x
        // = 37 gives 32 and x = -3 gives -16.
        long cell = BlockPos.asLong(prop.getBlockX() &~15,
                prop.getBlockY() &~15, prop.getBlockZ() &~15);
        groups.computeIfAbsent(cell, value -> new ArrayList<>())
                .add(new Prop(prop, state, block, prop.getX(),
                        prop.getY(), prop.getZ(), prop.getYRot(),
                        prop.getXRot()));
        return true;
    }

    void draw(int face, Vec3 eye, Matrix4f view, Matrix4f projection,
              MultiBufferSource liveBuffers) {
        for (var entry : groups.entrySet()) {
            var key = new Key(entry.getKey(), face);
            var props = entry.getValue();
            var mesh = cache.get(key);
            // A mesh whose stored prop list differs from this face's props is freed and rebuilt.
            if (mesh != null && !mesh.props.equals(props)) {
                remove(key, mesh);
                mesh = null;
            }
            var cell = BlockPos.of(entry.getKey());
            // The build budget counts across all faces drawn since beginFrame.
            if (mesh == null && builds < 4) {
                builds++;
                builtThisFrame++;
                mesh = build(props, cell);
                if (mesh.bytes > MAX_BYTES) {
                    // Too large to cache; this group is drawn directly.
                    mesh.close();
                    mesh = null;
                } else {
                    // Least-recently-used meshes are evicted until both entry and byte limits
                    // allow the new mesh, stopping when the cache is empty.
                    while (!cache.isEmpty()
                            && (cache.size() >= MAX_ENTRIES
                            || bytes + mesh.bytes > MAX_BYTES)) {
                        var oldest = cache.entrySet()
                                .iterator().next();
                        remove(oldest.getKey(), oldest.getValue());
                    }
                    cache.put(key, mesh);
                    bytes += mesh.bytes;
                }
            }
            if (mesh == null) {
                // Over the per-frame build budget or uncacheable: draw directly.
                render(props, eye, liveBuffers);
                continue;
            }
            // Cached vertices are relative to the cell corner, so the view matrix is shifted by
            // the corner's offset from the eye.
            Matrix4f transform = new Matrix4f(view).translate(
                    (float) (cell.getX() - eye.x),
                    (float) (cell.getY() - eye.y),
                    (float) (cell.getZ() - eye.z));
            for (var part : mesh.parts) {
                // The render type's state is set first, then the shadow depth state and shader
                // replace parts of it.
                part.type.setupRenderState();
                try {
                    FlashlightShadows.depthState();
                    RenderSystem.setShader(() ->
                        FlashlightShadows.entityShader);
                    part.vertices.bind();
                    part.vertices.drawWithShader(transform, projection,
                        FlashlightShadows.entityShader);
                } finally {
                    VertexBuffer.unbind();
                    part.type.clearRenderState();
                }
            }
            // Counts props drawn from cache, not meshes.
            cachedThisFrame += props.size();
        }
        // Reapplies the shadow depth state after the parts' clearRenderState calls.
        FlashlightShadows.depthState();
    }

    private void remove(Key key, Mesh mesh) {
        cache.remove(key);
        bytes -= mesh.bytes;
        mesh.close();
    }

    /**
     * Renders props relative to the cell corner into one builder per render type instance, then
     * uploads each filled builder as a static part.
     */
    private Mesh build(List<Prop> props, BlockPos cell) {
        var builders = new IdentityHashMap<
                RenderType, Builder>();
        var parts = new ArrayList<Part>();
        int size = 0;
        try {
            render(props, new Vec3(cell.getX(), cell.getY(),
                    cell.getZ()), type -> {
                // Only block and entity vertex formats are cached;
                // anything else is discarded.
                if (type.format() != DefaultVertexFormat.NEW_ENTITY
                        && type.format() != DefaultVertexFormat.BLOCK) {
                    return FlashlightShadows.DISCARD;
                }
                return builders.computeIfAbsent(type, Builder::new)
                        .vertices;
            });
            for (var entry : builders.entrySet()) {
                var mesh = entry.getValue().vertices.build();
                // A builder with no vertices yields null and gets no part.
                if (mesh == null) {
                    continue;
                }
                // Byte size is taken from each mesh's vertex data before upload.
                size += mesh.vertexBuffer().remaining();
                var vertices = new VertexBuffer(
                        VertexBuffer.Usage.STATIC);
                parts.add(new Part(entry.getKey(), vertices));
                vertices.bind();
                vertices.upload(mesh);
            }
            return new Mesh(List.copyOf(props), List.copyOf(parts), size);
        } catch (RuntimeException failure) {
            parts.forEach(Part::close);
            throw failure;
        } finally {
            VertexBuffer.unbind();
            builders.values().forEach(Builder::close);
        }
    }

    private static void render(
            List<Prop> props, Vec3 origin, MultiBufferSource buffers) {
        EntityRenderDispatcher renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher();
        var pose = new PoseStack();
        for (var prop : props) {
            pose.pushPose();
            pose.translate(prop.x - origin.x,
                    prop.y - origin.y, prop.z - origin.z);
            renderer.getRenderer(prop.entity).render(prop.entity,
                    prop.yaw, 1, pose, buffers, 0xf000f0);
            pose.popPose();
        }
    }
}
