/*
 * Redraws the parent model as a slightly enlarged translucent shell with a fixed tint over living
 * entities whose bile visuals are active, and notifies both verification classes each time it
 * draws.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

final class BileCoatingLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Packed colour passed as the tint argument of renderToBuffer.
     */
    private static final int BILE_GREEN = 0x8066FF4A;
    /**
     * Gives the entity's own texture, so the shell uses the same skin as the base model.
     */
    private final Function<T, ResourceLocation> texture;

    BileCoatingLayer(RenderLayerParent<T, M> parent, Function<T, ResourceLocation> texture) {
        super(parent);
        this.texture = texture;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount,
                       float partial, float age, float yaw, float pitch) {
        // The checks return before drawing, so the verification hooks fire only when the coating
        // is drawn.
        if (!entity.isAlive() || entity.isInvisible() || !BileVisuals.active(entity)) return;
        pose.pushPose();
        // A 1.006 scale puts the shell's faces just outside the base model's faces instead of on
        // them.
        pose.scale(1.006F, 1.006F, 1.006F);
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(texture.apply(entity)));
        getParentModel().renderToBuffer(pose, vertices, light, OverlayTexture.NO_OVERLAY, BILE_GREEN);
        pose.popPose();
        BilePresentationVerification.rendered(entity);
        BileBombVerification.coated(entity);
    }
}
