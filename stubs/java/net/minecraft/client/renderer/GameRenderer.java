// Stand-in for Minecraft GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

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
    private final RenderBuffers renderBuffers;
    /** The game keeps its level renderer on Minecraft; here the frame is its only user, so it lives here. */
    private final LevelRenderer levelRenderer;
    private float fov = 1.0F;
    private float oldFov = 1.0F;
    private PostChain postEffect;
    private List<GuiGraphics.Text> lastHud = List.of();
    private List<ResourceLocation> lastHudLayers = List.of();
    private List<GuiGraphics.Text> lastScreen = List.of();
    private List<String> lastWorld = List.of();

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceProvider resourceManager,
            RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
        this.resourceManager = resourceManager;
        this.renderBuffers = renderBuffers;
        this.lightTexture = new LightTexture(this, minecraft);
        this.levelRenderer = new LevelRenderer(minecraft, minecraft.getEntityRenderDispatcher(),
                minecraft.getBlockEntityRenderDispatcher(), renderBuffers);
    }

    /**
     * Returns null here because nothing sets these fields, whereas the game returns the shaders it
     * loaded on resource reload.
     */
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

    /** Each tick: the field of view eases toward the camera player's modifier, the hands' equip height moves. */
    public void tick() {
        // The game's tick also advances the light texture and the camera, while this one only
        // eases the field of view and moves the hands.
        tickFov();
        itemInHandRenderer.tick();
    }

    private void tickFov() {
        float modifier = 1.0F;
        if (minecraft.getCameraEntity() instanceof AbstractClientPlayer player) modifier = player.getFieldOfViewModifier();
        oldFov = fov;
        fov = Mth.clamp(fov + (modifier - fov) * 0.5F, 0.1F, 1.5F);
    }

    /**
     * One frame in the game's order: the level and the hand (with a level and a player), the post effect,
     * then the HUD layers and the open screen. Nothing is drawn; the text the level, the HUD and the screen draw is kept.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        final boolean inWorld = renderLevel && minecraft.level != null && minecraft.player != null;
        minecraft.font.takeBatched();
        if (inWorld) {
            renderLevel(deltaTracker);
            if (postEffect != null) postEffect.process(deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        lastWorld = minecraft.font.takeBatched();
        final Window window = minecraft.getWindow();
        final GuiGraphics hud = new GuiGraphics(minecraft, renderBuffers.bufferSource());
        if (inWorld) minecraft.gui.render(hud, deltaTracker);
        hud.flush();
        lastHud = List.copyOf(hud.texts());
        lastHudLayers = List.copyOf(hud.layers());
        final GuiGraphics screen = new GuiGraphics(minecraft, renderBuffers.bufferSource());
        final int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        final int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        final float partialTick = deltaTracker.getRealtimeDeltaTicks();
        if (minecraft.getOverlay() != null) {
            minecraft.getOverlay().render(screen, mouseX, mouseY, partialTick);
        } else if (minecraft.screen != null) {
            final Screen open = minecraft.screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(open, screen, mouseX, mouseY, partialTick)).isCanceled()) {
                open.render(screen, mouseX, mouseY, partialTick);
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(open, screen, mouseX, mouseY, partialTick));
        }
        screen.flush();
        lastScreen = List.copyOf(screen.texts());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(deltaTracker));
    }

    /** Pick, camera, field of view and view angles, the level, then the hand. */
    public void renderLevel(DeltaTracker deltaTracker) {
        final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (minecraft.getCameraEntity() == null) minecraft.setCameraEntity(minecraft.player);
        pick(partialTick);
        final Entity entity = minecraft.getCameraEntity();
        final float cameraPartialTick = minecraft.level.tickRateManager().runsNormally() ? partialTick : 1.0F;
        final CameraType cameraType = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, entity, !cameraType.isFirstPerson(), cameraType == CameraType.THIRD_PERSON_FRONT,
                cameraPartialTick);
        final double fieldOfView = getFov(mainCamera, partialTick, true);
        final Matrix4f projection = getProjectionMatrix(fieldOfView);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        final ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this,
                mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        // Only the event's roll and the camera rotation make up the view, while the game also
        // tilts it for hurting, walking bob and nausea.
        final Matrix4f view = new Matrix4f().rotationZ(angles.getRoll() * Mth.DEG_TO_RAD)
                .rotate(mainCamera.rotation().conjugate(new Quaternionf()));
        levelRenderer.prepareCullFrustum(mainCamera.getPosition(), view,
                getProjectionMatrix(Math.max(fieldOfView, minecraft.options.fov().get())));
        levelRenderer.renderLevel(deltaTracker, shouldRenderBlockOutline(), mainCamera, this, lightTexture, view, projection);
        renderItemInHand(mainCamera, partialTick);
    }

    private boolean shouldRenderBlockOutline() {
        final Entity entity = minecraft.getCameraEntity();
        return !minecraft.options.hideGui && entity instanceof Player && minecraft.gameMode != null
                && minecraft.gameMode.getPlayerMode() != GameType.SPECTATOR;
    }

    private void renderItemInHand(Camera camera, float partialTick) {
        // The game also hides the hand while the camera entity sleeps, bobs it, and draws the fire
        // and underwater overlays afterwards, none of which happens here.
        RenderSystem.setProjectionMatrix(getProjectionMatrix(getFov(camera, partialTick, false)), VertexSorting.DISTANCE_TO_ORIGIN);
        final PoseStack pose = new PoseStack();
        if (minecraft.options.getCameraType().isFirstPerson() && !minecraft.options.hideGui
                && minecraft.gameMode.getPlayerMode() != GameType.SPECTATOR) {
            itemInHandRenderer.renderHandsWithItems(partialTick, pose, renderBuffers.bufferSource(), minecraft.player,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
        }
    }

    // The configured field of view, eased by the player's modifier and narrowed while dying; ComputeFov has the last word.
    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        // Leaves out the game's fixed 90 degrees in panoramic mode and its narrowing under water
        // or lava.
        double fieldOfView = 70.0;
        if (useFovSetting) fieldOfView = minecraft.options.fov().get() * Mth.lerp(partialTick, oldFov, fov);
        if (camera.getEntity() instanceof LivingEntity living && living.isDeadOrDying()) {
            final float dying = Math.min(living.deathTime + partialTick, 20.0F);
            fieldOfView /= (1.0F - 500.0F / (dying + 500.0F)) * 2.0F + 1.0F;
        }
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, camera, partialTick, fieldOfView, useFovSetting)).getFOV();
    }

    public Matrix4f getProjectionMatrix(double fov) {
        final Window window = minecraft.getWindow();
        return new Matrix4f().perspective((float) (fov * Mth.DEG_TO_RAD), (float) window.getWidth() / window.getHeight(),
                0.05F, getDepthFar());
    }

    /**
     * Uses the render distance option as set, whereas the game uses the effective distance, which
     * the server can lower.
     */
    public float getDepthFar() {
        return minecraft.options.renderDistance().get() * 16 * 4.0F;
    }

    /** Host-internal: the text the GUI layers drew in the last frame. */
    public List<GuiGraphics.Text> lastHud() {
        return lastHud;
    }

    /** Host-internal: the HUD layers that drew something in the last frame, in drawing order. */
    public List<ResourceLocation> lastHudLayers() {
        return lastHudLayers;
    }

    /** Host-internal: the text drawn in the world (name tags and the like) in the last frame's level pass. */
    public List<String> lastWorld() {
        return lastWorld;
    }

    /** Host-internal: the text the open screen drew in the last frame. */
    public List<GuiGraphics.Text> lastScreen() {
        return lastScreen;
    }

    /**
     * Empty here, whereas the game runs its menu background blur at the strength of the blur
     * option.
     */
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
