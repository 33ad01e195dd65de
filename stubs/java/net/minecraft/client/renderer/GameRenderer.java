// Stand-in for Minecraft GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer implements AutoCloseable {
    /** The default block and entity interaction range attributes; no modifier changes them here. */
    private static final double BLOCK_RANGE = 4.5;
    private static final double ENTITY_RANGE = 3;
    private static ShaderInstance positionTexColorShader;
    private static ShaderInstance rendertypeSolidShader;
    private static ShaderInstance rendertypeEntityCutoutShader;
    private final Minecraft minecraft;
    private final ResourceProvider resourceManager;
    public final ItemInHandRenderer itemInHandRenderer;
    private final LightTexture lightTexture;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    private List<GuiGraphics.Text> lastHud = List.of();
    private List<GuiGraphics.Text> lastScreen = List.of();

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceProvider resourceManager,
            RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
        this.resourceManager = resourceManager;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return rendertypeSolidShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return rendertypeEntityCutoutShader;
    }

    public PostChain currentEffect() {
        return postEffect;
    }

    public void loadEffect(ResourceLocation location) {
        if (postEffect != null) postEffect.close();
        try {
            postEffect = new PostChain(minecraft.getTextureManager(), resourceManager, minecraft.getMainRenderTarget(),
                    location);
            postEffect.resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        } catch (IOException error) {
            LogUtils.getLogger().warn("Failed to load shader: {}", location, error);
            postEffect = null;
        }
    }

    public void shutdownEffect() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    /** One frame: the level, the hand, then the GUI layers and the open screen. Nothing is drawn. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
    }

    /** Host-internal: the text the GUI layers drew in the last frame. */
    public List<GuiGraphics.Text> lastHud() {
        return lastHud;
    }

    /** Host-internal: the text the open screen drew in the last frame. */
    public List<GuiGraphics.Text> lastScreen() {
        return lastScreen;
    }

    public void processBlurEffect(float partialTick) {
    }

    public void pick(float partialTick) {
        final Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        final HitResult result = pick(camera, BLOCK_RANGE, ENTITY_RANGE, partialTick);
        minecraft.hitResult = result;
        minecraft.crosshairPickEntity = result instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    private HitResult pick(Entity camera, double blockRange, double entityRange, float partialTick) {
        final double range = Math.max(blockRange, entityRange);
        double rangeSqr = range * range;
        final Vec3 eye = camera.getEyePosition(partialTick);
        final HitResult block = camera.pick(range, partialTick, false);
        if (block.getType() != HitResult.Type.MISS) rangeSqr = block.getLocation().distanceToSqr(eye);
        final Vec3 view = camera.getViewVector(1);
        final Vec3 end = eye.add(view.x * range, view.y * range, view.z * range);
        final AABB box = camera.getBoundingBox().expandTowards(view.scale(range)).inflate(1);
        EntityHitResult entityHit = null;
        double nearest = rangeSqr;
        for (Entity target : minecraft.level.getEntities(camera, box, target -> !target.isSpectator() && target.isPickable())) {
            final AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
            final Optional<Vec3> clip = bounds.clip(eye, end);
            if (bounds.contains(eye)) {
                if (nearest >= 0) {
                    entityHit = new EntityHitResult(target, clip.orElse(eye));
                    nearest = 0;
                }
            } else if (clip.isPresent() && eye.distanceToSqr(clip.get()) < nearest) {
                entityHit = new EntityHitResult(target, clip.get());
                nearest = eye.distanceToSqr(clip.get());
            }
        }
        if (entityHit != null && nearest < rangeSqr) return filter(entityHit, eye, entityRange);
        return filter(block, eye, blockRange);
    }

    private static HitResult filter(HitResult hit, Vec3 eye, double range) {
        final Vec3 location = hit.getLocation();
        if (location.distanceToSqr(eye) < range * range) return hit;
        final Vec3 direction = location.subtract(eye);
        return BlockHitResult.miss(location, Direction.getNearest(direction.x, direction.y, direction.z),
                BlockPos.containing(location));
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    @Override
    public void close() {
        lightTexture.close();
        shutdownEffect();
    }
}
