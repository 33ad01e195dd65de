// Stand-in for Minecraft EntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /**
     * Tests only the frustum. Minecraft first rejects entities beyond their render distance, and
     * draws noCulling entities without a frustum test.
     */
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
        return entity.shouldShowName() || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    // The name within 64 blocks, above the entity's name tag point, turned to the camera, 0.025 blocks a font pixel
    // and centred; faint and hidden by walls while the entity sneaks, else bright and seen through walls.
    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light,
            float partialTick) {
        // Draws one pass with no dark backing box. Minecraft adds that box and, for a name that is
        // not sneaking, a second normal-mode pass.
        if (entityRenderDispatcher.distanceToSqr(entity) > 4096) return;
        final Vec3 anchor = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTick));
        if (anchor == null) return;
        final String text = name.getString();
        pose.pushPose();
        pose.translate(anchor.x, anchor.y + 0.5, anchor.z);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(0.025F, -0.025F, 0.025F);
        font.drawInBatch(text, -font.width(text) / 2F, 0, entity.isShiftKeyDown() ? 0x20FFFFFF : 0xFFFFFFFF, false,
                pose.last().pose(), buffers, entity.isShiftKeyDown() ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH,
                0, light);
        pose.popPose();
    }
}
