// Stand-in for Minecraft EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = ImmutableMap.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = ImmutableMap.of();
    public Camera camera;
    public Entity crosshairPickEntity;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Font font;
    private final EntityModelSet entityModels;

    public EntityRenderDispatcher(Minecraft minecraft, TextureManager textureManager, ItemRenderer itemRenderer,
            BlockRenderDispatcher blockRenderDispatcher, Font font, Options options, EntityModelSet entityModels) {
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
        this.font = font;
        this.entityModels = entityModels;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            final EntityRenderer<? extends Player> renderer = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        final EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer == null ? LightTexture.FULL_BRIGHT : renderer.getPackedLightCoords(entity, partialTick);
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double x, double y, double z) {
        final EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, x, y, z);
    }

    /**
     * Only the renderer's own drawing runs here. No shadow or burning-fire overlay is drawn,
     * unlike Minecraft's dispatcher.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        final EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        final Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, rotationYaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public double distanceToSqr(Entity entity) {
        // With no camera yet, distance is measured from the world origin. Minecraft always
        // measures from the camera position.
        return camera == null ? entity.position().lengthSqr() : camera.getPosition().distanceToSqr(entity.position());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public void onResourceManagerReload(ResourceProvider resourceManager) {
        final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer,
                blockRenderDispatcher, itemInHandRenderer, resourceManager, entityModels, font);
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
        ModLoader.postEvent(new EntityRenderersEvent.AddLayers(renderers, playerRenderers, context));
    }
}
