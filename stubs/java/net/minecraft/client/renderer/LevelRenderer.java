// Stand-in for Minecraft LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The level pass in the game's order: sky, terrain layers, entities, block entities, the block outline,
 * translucent terrain, particles, weather, with RenderLevelStageEvent after each. Sky, terrain and weather
 * draw nothing here; entities, block entities and particles go through their renderers.
 */
public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    private Frustum cullingFrustum;
    private boolean outlineEffectRequested;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
            BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    /**
     * Unlike the game, a block whose state asks for emissive rendering does not get full
     * brightness here; only the larger of block light and light emission is packed with sky light.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        final int sky = level.getBrightness(LightLayer.SKY, pos);
        final int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBlockState(pos).getLightEmission());
        return LightTexture.pack(block, sky);
    }

    public void prepareCullFrustum(Vec3 cameraPosition, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        cullingFrustum = new Frustum(frustumMatrix, projectionMatrix);
        cullingFrustum.prepare(cameraPosition.x, cameraPosition.y, cameraPosition.z);
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        final ClientLevel level = minecraft.level;
        final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        entityRenderDispatcher.prepare(level, camera, minecraft.crosshairPickEntity);
        final Vec3 cameraPosition = camera.getPosition();
        final Frustum frustum = cullingFrustum;
        // Entities and block entities are posed relative to the camera; the view turn is the model-view's.
        final PoseStack pose = new PoseStack();
        final Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(frustumMatrix);
        RenderSystem.applyModelViewMatrix();
        final MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        final Stages stages = new Stages(frustumMatrix, projectionMatrix, (int) level.getGameTime(), deltaTracker, camera,
                frustum);

        stages.post(RenderLevelStageEvent.Stage.AFTER_SKY);
        stages.post(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
        stages.post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS);
        stages.post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS);

        for (Entity entity : level.entitiesForRendering()) {
            final boolean camerasOwn = entity == camera.getEntity() && !camera.isDetached();
            final boolean otherLocalPlayer = entity instanceof LocalPlayer && camera.getEntity() != entity;
            if (camerasOwn || otherLocalPlayer || entity.isRemoved()) continue;
            if (!entityRenderDispatcher.shouldRender(entity, frustum, cameraPosition.x, cameraPosition.y, cameraPosition.z)) {
                continue;
            }
            if (entity.tickCount == 0) {
                entity.xOld = entity.getX();
                entity.yOld = entity.getY();
                entity.zOld = entity.getZ();
            }
            renderEntity(entity, cameraPosition, partialTick, pose, buffers);
        }
        buffers.endBatch();
        stages.post(RenderLevelStageEvent.Stage.AFTER_ENTITIES);

        // Every loaded chunk's block entities are tested against the frustum one by one, whereas
        // the game walks only the block entities of sections it found visible, plus its global
        // list.
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                final BlockPos pos = blockEntity.getBlockPos();
                if (!frustum.isVisible(new AABB(pos))) continue;
                pose.pushPose();
                pose.translate(pos.getX() - cameraPosition.x, pos.getY() - cameraPosition.y, pos.getZ() - cameraPosition.z);
                blockEntityRenderDispatcher.render(blockEntity, partialTick, pose, buffers);
                pose.popPose();
            }
        }
        buffers.endBatch();
        stages.post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES);

        // Only the highlight event is posted here; the game also draws the default block outline
        // itself when no listener cancels the event.
        if (renderBlockOutline && minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(this, camera, hit, deltaTracker, pose, buffers));
        }
        buffers.endBatch();

        stages.post(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
        stages.post(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS);
        minecraft.particleEngine.render(lightTexture, camera, partialTick, frustum);
        stages.post(RenderLevelStageEvent.Stage.AFTER_PARTICLES);
        stages.post(RenderLevelStageEvent.Stage.AFTER_WEATHER);
        stages.post(RenderLevelStageEvent.Stage.AFTER_LEVEL);
        buffers.endBatch();
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private void renderEntity(Entity entity, Vec3 camera, float partialTick, PoseStack pose,
            MultiBufferSource buffers) {
        final double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        final double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        final double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        final float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        entityRenderDispatcher.render(entity, x - camera.x, y - camera.y, z - camera.z, yaw, partialTick, pose, buffers,
                entityRenderDispatcher.getPackedLightCoords(entity, partialTick));
    }

    public void requestOutlineEffect() {
        outlineEffectRequested = true;
    }

    /**
     * Only the requested flag is returned, whereas the game also requires a loaded entity outline
     * target and effect and a present player.
     */
    protected boolean shouldShowEntityOutlines() {
        return outlineEffectRequested;
    }

    /**
     * Frees nothing here, unlike the game's close, which releases its post-processing chains.
     */
    @Override
    public void close() {
    }

    /** One frame's RenderLevelStageEvent arguments; each stage gets a pose stack of its own holding the view turn. */
    private final class Stages {
        private final Matrix4f modelView;
        private final Matrix4f projection;
        private final int renderTick;
        private final DeltaTracker deltaTracker;
        private final Camera camera;
        private final Frustum frustum;

        Stages(Matrix4f modelView, Matrix4f projection, int renderTick, DeltaTracker deltaTracker, Camera camera,
                Frustum frustum) {
            this.modelView = modelView;
            this.projection = projection;
            this.renderTick = renderTick;
            this.deltaTracker = deltaTracker;
            this.camera = camera;
            this.frustum = frustum;
        }

        void post(RenderLevelStageEvent.Stage stage) {
            final PoseStack pose = new PoseStack();
            pose.mulPose(modelView);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, LevelRenderer.this, pose, modelView, projection,
                    renderTick, deltaTracker, camera, frustum));
        }
    }
}
