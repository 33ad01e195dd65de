// Stand-in for Minecraft EntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        return frustum.isVisible(entity.getBoundingBoxForCulling().inflate(0.5));
    }

    // The light where the entity stands; a burning entity is fully lit by its fire.
    public final int getPackedLightCoords(T entity, float partialTick) {
        final BlockPos pos = entity.blockPosition();
        final int block = entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(block, entity.level().getBrightness(LightLayer.SKY, pos));
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        final RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), this, pose, buffers,
                light, partialTick);
        NeoForge.EVENT_BUS.post(event);
        if (event.canRender() == TriState.TRUE || event.canRender() == TriState.DEFAULT && shouldShowName(entity)) {
            renderNameTag(entity, event.getContent(), pose, buffers, light, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.shouldShowName() && entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light,
            float partialTick) {
    }
}
