// Stand-in for Minecraft RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are not stored here, so no type is sorted when uploaded,
     * whereas the game sorts the types that request it.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean sortOnUpload) {
        // Types are cached by name and their setup and clear steps do nothing, so drawing binds no
        // shader, texture, blending or depth state, whereas every type in the game sets these.
        return TYPES.computeIfAbsent(name, key -> new RenderType(key, format, mode, bufferSize, false, sortOnUpload,
                () -> {}, () -> {}) {});
    }

    private static RenderType entity(String kind, ResourceLocation texture, boolean sortOnUpload) {
        return of(kind + "[" + texture + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                sortOnUpload);
    }

    public static RenderType solid() {
        return of("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, false);
    }

    public static RenderType cutoutMipped() {
        return of("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, false);
    }

    public static RenderType cutout() {
        return of("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture, true);
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return entity("entity_no_outline", texture, true);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return of("beacon_beam[" + texture + "," + translucent + "]", DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, 1536, translucent);
    }

    public static RenderType outline(ResourceLocation texture) {
        return of("outline[" + texture + "]", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536,
                false);
    }

    public static RenderType lines() {
        return of("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false);
    }

    public static RenderType leash() {
        return of("leash", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.TRIANGLE_STRIP, 1536,
                false);
    }

    public static RenderType textBackground() {
        return of("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 1536,
                false);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return of("text_see_through[" + texture + "]", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 1536, false);
    }

    public void draw(MeshData mesh) {
        setupRenderState();
        BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }
}
