/*
 * Renders a depth-only shadow map from the flashlight's position each frame and hands it to world
 * shaders. render() first places the light near the main hand and updates the shared projection.
 * It then draws either one 1024px spot map or, while a shot is active and gunfire lighting is set
 * to 2, six 512px cube faces into a 3x2 atlas. Terrain comes from an installed Terrain backend, or
 * else from the vanilla section list; entities, block entities, bodies and cached props follow
 * through depth-only render types. All GL and render state touched is captured first and restored
 * in a finally block, and upload() later feeds the result to shaders.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.alnolia.left2mine.client.compat.IrisFlashlight;
import net.alnolia.left2mine.combat.CombatSettings;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public final class FlashlightShadows {
    private static Terrain terrain;
    /**
     * Installing a backend switches render() from scanning ViewArea sections to the backend's
     * collect, draw and block entity list; passing null returns to the vanilla path.
     */
    public static void terrain(Terrain backend) { terrain = backend; }
    static ShaderInstance terrainShader, entityShader;
    /**
     * target holds the 1024x1024 spot map and pointTarget the 1536x1024 cube atlas; activeTarget
     * is the one chosen this frame, and depthTexture() and upload() sample it.
     */
    private static RenderTarget target, pointTarget, activeTarget;
    /**
     * Viewport of the face being drawn; depthState() reapplies it after any code that may have
     * moved the viewport.
     */
    private static int viewportX, viewportY, viewportSize;
    private static ByteBufferBuilder memory;
    private static MultiBufferSource.BufferSource buffers;
    /**
     * Keyed by identity, so each RenderType instance gets one depth wrapper that is reused across
     * frames until release().
     */
    private static final Map<RenderType, RenderType> types = new IdentityHashMap<>();
    static final FlashlightShadowProjection projection = new FlashlightShadowProjection();
    private static final ShadowReceiverBounds receivers = new ShadowReceiverBounds();
    private static final ShadowPropGeometry props = new ShadowPropGeometry();
    /**
     * candidates holds the sections in range, collected once per frame; sections is the subset
     * inside the current face's frustum and is rebuilt for every face.
     */
    private static final ArrayList<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>(), candidates = new ArrayList<>();
    /**
     * prepared means the projection was updated this frame, ready means every face finished
     * drawing, and unavailable latches after a target creation failure until release().
     */
    private static boolean drawing, ready, prepared, pointFrame, unavailable;
    static int lastSections, lastEntities, lastCorpses, lastFaces;
    static long lastSubmitNanos;
    static final boolean PROFILE_STAGES = Boolean.getBoolean("left2mine.profileShadowStages");
    static long lastTerrainNanos, lastCasterNanos;
    static boolean verificationUnshadowed, verificationRenderShadowText, verificationUnculledBlockEntities;
    static int lastBlockEntities, culledBlockEntities, skippedText;
    static boolean verificationFailTarget;
    static boolean verificationDisablePropCache = Boolean.getBoolean("left2mine.disableShadowPropCache");
    static int cachedProps() { return props.cachedThisFrame; }
    static int propBuilds() { return props.builtThisFrame; }
    static void clearProps() { props.clear(); }

    public static boolean drawing() { return drawing; }
    /**
     * While the shadow pass runs, callers are told to skip text and each skip is counted, unless
     * verificationRenderShadowText keeps text in the map.
     */
    public static boolean skipText() {
        if (drawing && !verificationRenderShadowText) { skippedText++; return true; }
        return false;
    }
    static boolean pointShadow() { return ready && pointFrame; }
    /**
     * Returns 0 when no finished map exists or while the map is being written, so a shader never
     * samples the framebuffer currently bound for drawing.
     */
    public static int depthTexture() { return ready && !drawing && activeTarget != null ? activeTarget.getDepthTextureId() : 0; }
    static Vector3f lightDirection(Vector3f fallback) { return prepared ? projection.direction : fallback; }
    /**
     * Must run before render() each frame: clearing ready and prepared keeps a previous frame's
     * map from being used if render() returns early.
     */
    static void beginFrame() {
        ready = prepared = pointFrame = false;
        lastFaces = lastCorpses = lastEntities = lastSections = 0;
        lastSubmitNanos = lastCasterNanos = lastTerrainNanos = 0;
        skippedText = culledBlockEntities = lastBlockEntities = 0;
        props.beginFrame();
    }
    /**
     * Rebinding the main render target keeps later drawing off the destroyed framebuffers;
     * clearing unavailable lets the next frame retry target creation.
     */
    static void release() {
        if (terrain != null) terrain.clear();
        ready = prepared = unavailable = false;
        if (target != null) { target.destroyBuffers(); target = null; }
        if (pointTarget != null) { pointTarget.destroyBuffers(); pointTarget = null; }
        activeTarget = null;
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        if (memory != null) { memory.close(); memory = null; buffers = null; }
        types.clear(); sections.clear(); candidates.clear(); props.clear();
    }

    public static void render(ViewArea area, Camera camera, Matrix4f cameraView, Matrix4f cameraProjection, DeltaTracker delta) {
        // Shaders must be loaded, and at least one terrain source must exist: a backend or a
        // ViewArea.
        if (!FlashlightClient.renderingWorld() || terrainShader == null || entityShader == null || (area == null && terrain == null)) return;
        Minecraft mc = Minecraft.getInstance();
        long started = System.nanoTime();
        // Light sits at the main hand, pulled back toward the eye if that spot is inside a block.
        Vector3f offset = new Vector3f(mc.player.getMainArm() == HumanoidArm.LEFT ? -0.28f : 0.28f, -0.18f, -0.08f);
        // The inverse view matrix turns the camera-space hand offset into a world-space direction;
        // transformDirection ignores translation.
        Vector3f worldOffset = new Matrix4f(cameraView).invert().transformDirection(new Vector3f(offset));
        Vec3 eye = camera.getPosition(), proposed = eye.add(worldOffset.x, worldOffset.y, worldOffset.z);
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, proposed, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // The offset is scaled to the clear fraction of the path minus 0.05, never below 0: a hit
        // 60% of the way toward the hand gives 0.55 of the offset.
        if (hit.getType() != HitResult.Type.MISS) offset.mul((float) Math.max(0, eye.distanceTo(hit.getLocation()) / eye.distanceTo(proposed) - 0.05));
        // The projection is updated even when shadows are off, so lightDirection() and the
        // uploaded origin still follow the hand.
        projection.update(FlashlightClient.direction(), offset, cameraView);
        prepared = true;
        if (CombatSettings.FLASHLIGHT_FIDELITY.get() < 2 || unavailable) return;
        pointFrame = FlashlightClient.shotActive() && CombatSettings.GUNFIRE_LIGHTING.get() == 2;
        if (!pointFrame && !FlashlightClient.beamActive()) return;
        // Receiver bounds from the camera projection are used only for point frames when Iris is
        // not loaded, to shorten each cube face's range.
        boolean boundReceivers = pointFrame && !ModList.get().isLoaded("iris");
        if (boundReceivers) receivers.camera(cameraProjection);
        candidates.clear();
        long collectStarted = PROFILE_STAGES ? System.nanoTime() : 0L;
        if (terrain != null) terrain.collect(eye);
        else for (SectionRenderDispatcher.RenderSection section : area.sections) {
            BlockPos pos = section.getOrigin();
            // Keeps compiled sections whose center (origin + 8) lies within 64 blocks of the eye
            // on every axis; an origin x of 96 with the eye at x 20 gives 84 and is skipped.
            if (Math.abs(pos.getX() + 8 - eye.x) > 64 || Math.abs(pos.getY() + 8 - eye.y) > 64 || Math.abs(pos.getZ() + 8 - eye.z) > 64 || section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) continue;
            candidates.add(section);
        }
        if (PROFILE_STAGES) lastTerrainNanos += System.nanoTime() - collectStarted;

        // Everything captured here is put back in the finally block, so the main pass sees the
        // same shader, textures, matrices, framebuffers and viewport.
        ShaderInstance previousShader = RenderSystem.getShader();
        int texture0 = RenderSystem.getShaderTexture(0), texture1 = RenderSystem.getShaderTexture(1), texture2 = RenderSystem.getShaderTexture(2);
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        int previousDrawTarget = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), previousReadTarget = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // drawFace replaces the model-view matrix for every face; this push lets the finally block
        // undo all of it with one pop.
        modelView.pushMatrix();
        // Set before the try so skipText() and depthTexture() react during the pass; the finally
        // block always clears it.
        drawing = true;
        try {
            // The Iris pass is closed by try-with-resources, including on the early return after a
            // target failure.
            try (var irisPass = IrisFlashlight.shadowPass()) {
            try {
                // Point shadows use a 3x2 atlas of 512px cube faces.
                if (pointFrame) { if (pointTarget == null) pointTarget = createTarget(1536, 1024); activeTarget = pointTarget; viewportSize = 512; }
                else { if (target == null) target = createTarget(1024, 1024); activeTarget = target; viewportSize = 1024; }
            } catch (RuntimeException failure) {
                // The failure latches unavailable, so later frames stop at the early return and
                // the flashlight stays unshadowed; the finally block still restores GL state.
                unavailable = true; ready = false;
                LogUtils.getLogger().warn("Flashlight shadows unavailable; keeping the unshadowed flashlight. GPU: {} / {}, OpenGL: {}", GL11.glGetString(GL11.GL_VENDOR), GL11.glGetString(GL11.GL_RENDERER), GL11.glGetString(GL11.GL_VERSION), failure);
                return;
            }
            // A 256 KiB (1 << 18 bytes) builder is created once and shared by all immediate
            // buffers of the pass.
            if (memory == null) { memory = new ByteBufferBuilder(1 << 18); buffers = MultiBufferSource.immediate(memory); }
            activeTarget.bindWrite(true);
            RenderSystem.depthMask(true);
            // Depth is cleared once for the whole target, so any cube face skipped below keeps
            // cleared depth.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            for (int face = 0; face < (pointFrame ? 6 : 1); face++) {
                if (pointFrame) {
                    float range = projection.pointRange(face, FlashlightClient.beamActive());
                    projection.pointFace(face, cameraView, range);
                    if (boundReceivers) {
                        float visible = projection.visiblePointRange(face, receivers, range);
                        // A face whose visible receiver range is 0.05 or less is not drawn; a
                        // partial range rebuilds the face with the shorter range.
                        if (visible <= 0.05F) continue;
                        if (visible < range) projection.pointFace(face, cameraView, visible);
                    }
                }
                // Faces fill the atlas row by row: face 4 lands at x 512, y 512, while the single
                // spot face 0 uses 0, 0 with a 1024 viewport.
                viewportX = (face % 3) * viewportSize; viewportY = (face / 3) * viewportSize;
                Frustum frustum = new Frustum(projection.worldView, projection.projection);
                frustum.prepare(eye.x, eye.y, eye.z);
                sections.clear();
                for (SectionRenderDispatcher.RenderSection section : candidates) if (frustum.isVisible(section.getBoundingBox())) sections.add(section);
                // Passes 0 for the spot map and 1 to 6 for cube faces; props.draw receives this
                // index.
                drawFace(mc, camera, delta, eye, frustum, pointFrame ? face + 1 : 0);
                lastFaces++;
            }
            // Only reached after every face, so an exception mid-pass leaves ready false and
            // upload() reports shadows disabled.
            ready = true;
            }
        } finally {
            drawing = false;
            modelView.popMatrix(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawTarget);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadTarget);
            RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
            RenderSystem.colorMask(true, true, true, true); RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL); RenderSystem.enableCull(); RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, texture0); RenderSystem.setShaderTexture(1, texture1); RenderSystem.setShaderTexture(2, texture2);
            RenderSystem.setShader(() -> previousShader);
            lastSubmitNanos = System.nanoTime() - started;
        }
    }

    private static RenderTarget createTarget(int width, int height) {
        if (verificationFailTarget) { verificationFailTarget = false; throw new IllegalStateException("Simulated shadow framebuffer failure"); }
        return new FlashlightShadowTarget(width, height);
    }

    private static void drawFace(Minecraft mc, Camera camera, DeltaTracker delta, Vec3 eye, Frustum frustum, int face) {
        long stageStarted = PROFILE_STAGES ? System.nanoTime() : 0L;
        // Terrain and casters are drawn eye-relative with the light's view and projection into the
        // current viewport of activeTarget.
        depthState();
        if (terrain != null) {
            lastSections += terrain.draw(projection.projection, projection.worldView, frustum, eye);
            // Reapplied because the backend's draw may leave a different framebuffer, viewport or
            // mask state.
            depthState();
        } else {
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            terrainShader.setDefaultUniforms(VertexFormat.Mode.QUADS, projection.worldView, projection.projection, mc.getWindow());
            terrainShader.apply();
            // Only the solid, cutout-mipped and cutout layers cast shadows; translucent geometry
            // is never drawn here.
            for (RenderType layer : new RenderType[] {RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout()})
                for (SectionRenderDispatcher.RenderSection section : sections) {
                if (section.getCompiled().isEmpty(layer)) continue;
                BlockPos pos = section.getOrigin();
                // The shader places each section relative to the eye, matching the eye-relative
                // light view used for all casters.
                terrainShader.CHUNK_OFFSET.set((float) (pos.getX() - eye.x), (float) (pos.getY() - eye.y), (float) (pos.getZ() - eye.z));
                terrainShader.CHUNK_OFFSET.upload();
                VertexBuffer vertices = section.getBuffer(layer);
                vertices.bind(); vertices.draw(); lastSections++;
            }
            // Resetting the offset and unbinding keep later users of the terrain shader from
            // inheriting the last section's shift.
            terrainShader.CHUNK_OFFSET.set(0.0F, 0.0F, 0.0F); terrainShader.clear(); VertexBuffer.unbind();
        }

        if (PROFILE_STAGES) { long now = System.nanoTime(); lastTerrainNanos += now - stageStarted; stageStarted = now; }
        // The model-view stack is replaced with the light view; the push in render() restores it
        // afterward.
        RenderSystem.getModelViewStack().identity().mul(projection.worldView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection.projection, VertexSorting.DISTANCE_TO_ORIGIN);
        MultiBufferSource depthBuffers = type -> {
            // Only entity and block vertex formats are redirected to depth wrappers; any other
            // format writes into DISCARD and is dropped.
            if (type.format() != DefaultVertexFormat.NEW_ENTITY && type.format() != DefaultVertexFormat.BLOCK) return DISCARD;
            return buffers.getBuffer(types.computeIfAbsent(type, DepthType::new));
        };
        PoseStack pose = new PoseStack();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        props.beginFace();
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Skips the camera entity, invisible and spectating entities, and any entity whose box
            // grown by 0.5 is outside the light frustum.
            if (entity == camera.getEntity() || entity.isInvisible() || entity.isSpectator() || !frustum.isVisible(entity.getBoundingBox().inflate(0.5))) continue;
            float partial = delta.getGameTimeDeltaPartialTick(!mc.level.tickRateManager().isEntityFrozen(entity));
            lastEntities++;
            // When the prop cache takes the entity, it is drawn later by props.draw instead of
            // through the dispatcher.
            if (!verificationDisablePropCache && props.collect(entity, partial)) continue;
            // LightTexture.FULL_BRIGHT is the full-bright packed light value, since lighting is irrelevant for
            // depth.
            dispatcher.render(entity, Mth.lerp(partial, entity.xOld, entity.getX()) - eye.x, Mth.lerp(partial, entity.yOld, entity.getY()) - eye.y, Mth.lerp(partial, entity.zOld, entity.getZ()) - eye.z, Mth.lerp(partial, entity.yRotO, entity.getYRot()), partial, pose, depthBuffers, LightTexture.FULL_BRIGHT);
        }
        // Block entities and bodies use the non-frozen partial tick, since they are not checked
        // against the tick rate manager's freezing.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        for (SectionRenderDispatcher.RenderSection section : sections) for (BlockEntity block : section.getCompiled().getRenderableBlockEntities())
            renderBlockEntity(mc, block, partial, pose, depthBuffers, frustum, eye);
        lastCorpses += RagdollClient.renderBodies(pose, eye, partial, frustum, depthBuffers, null);
        if (terrain != null) for (BlockEntity block : terrain.blockEntities())
            renderBlockEntity(mc, block, partial, pose, depthBuffers, frustum, eye);
        // Flushes the dispatcher batch before props draw, then the props batch is flushed on its
        // own.
        buffers.endBatch();
        if (!verificationDisablePropCache) {
            props.draw(face, eye, projection.worldView, projection.projection, depthBuffers);
            buffers.endBatch();
        }
        if (PROFILE_STAGES) lastCasterNanos += System.nanoTime() - stageStarted;
    }

    private static void renderBlockEntity(Minecraft mc, BlockEntity block, float partial, PoseStack pose,
            MultiBufferSource buffers, Frustum light, Vec3 eye) {
        BlockEntityRenderer<BlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(block);
        // Block entities without a renderer cast no shadow.
        if (renderer == null) return;
        if (!verificationUnculledBlockEntities && !renderer.shouldRenderOffScreen(block)) {
            AABB bounds = renderer.getRenderBoundingBox(block);
            // Off-screen renderers and unculled verification skip this test; infinite bounds are
            // never culled, and other bounds get a 0.5 margin.
            if (bounds != AABB.INFINITE && !light.isVisible(bounds.inflate(0.5))) { culledBlockEntities++; return; }
        }
        lastBlockEntities++;
        pose.pushPose();
        BlockPos pos = block.getBlockPos();
        // Translated relative to the eye, like the entities and terrain in this pass.
        pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
        mc.getBlockEntityRenderDispatcher().render(block, partial, pose, buffers);
        pose.popPose();
    }

    public static void depthState() {
        // Writes depth only, with culling off so both sides of a face cast; the viewport is set
        // explicitly to the current face's tile.
        activeTarget.bindWrite(false);
        RenderSystem.viewport(viewportX, viewportY, viewportSize, viewportSize);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableBlend(); RenderSystem.disableCull();
    }

    /**
     * collect() runs once per frame before the faces, draw() once per face and returns the number
     * of sections drawn, blockEntities() feeds casters, and clear() runs on release().
     */
    public interface Terrain {
        void collect(Vec3 eye);
        int draw(Matrix4f projection, Matrix4f view, Frustum frustum, Vec3 eye);
        List<BlockEntity> blockEntities();
        void clear();
    }

    /**
     * Keeps the original format, mode and buffer size so existing renderers fill it unchanged;
     * setup applies the original state, then overrides it with depth state and the entity shader,
     * while clearing delegates to the original.
     */
    private static final class DepthType extends RenderType {
        DepthType(RenderType original) {
            super("left2mine_flashlight_depth", original.format(), original.mode(), original.bufferSize(), false, false, () -> {
                original.setupRenderState();
                depthState(); RenderSystem.setShader(() -> entityShader);
            }, ((RenderStateShard) (Object) original)::clearRenderState);
        }
    }

    /**
     * Accepts and drops every vertex, returning itself so chained calls keep working.
     */
    static final VertexConsumer DISCARD = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    /**
     * A negative uniform location skips that value; the origin is zero until the projection has
     * been prepared this frame.
     */
    public static void upload(int origin, int matrix, int sampler, int enabled, int point) {
        if (origin >= 0) GL20.glUniform3f(origin, prepared ? projection.origin.x : 0, prepared ? projection.origin.y : 0, prepared ? projection.origin.z : 0);
        boolean active = ready && !drawing && FlashlightClient.renderingWorld();
        if (enabled >= 0) GL20.glUniform1f(enabled, active && !verificationUnshadowed ? 1 : 0);
        if (point >= 0) GL20.glUniform1f(point, active && pointFrame ? 1 : 0);
        if (!active) return;
        if (matrix >= 0) try (MemoryStack stack = MemoryStack.stackPush()) {
            // Point frames send six 4x4 matrices (96 floats, face i at offset i * 16); the spot
            // map sends one (16 floats).
            FloatBuffer matrices = stack.mallocFloat(pointFrame ? 96 : 16);
            if (pointFrame) for (int face = 0; face < 6; face++) projection.pointFromView[face].get(face * 16, matrices);
            else projection.fromView.get(matrices);
            GL20.glUniformMatrix4fv(matrix, false, matrices);
        }
        if (sampler >= 0) {
            // The map is bound to texture unit 11 and the previously active unit is restored, so
            // the caller's own texture bindings are untouched.
            int unit = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE11);
            GlStateManager._bindTexture(activeTarget.getDepthTextureId());
            GlStateManager._activeTexture(unit);
            GL20.glUniform1i(sampler, 11);
        }
    }

    private FlashlightShadows() {}
}
