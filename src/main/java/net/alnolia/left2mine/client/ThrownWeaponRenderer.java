/*
 * Draws a thrown weapon as its item model, posed by the entity's own state. The model is raised by
 * bodyHeight, turned by bodyRotation, then scaled and re-centred by the entity's profile. The
 * result goes to the item renderer, with the entity id as the seed.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.ThrownBody;
import net.alnolia.left2mine.combat.ThrownWeapon;

public final class ThrownWeaponRenderer extends EntityRenderer<ThrownWeapon> {
    private final ItemRenderer items;

    public ThrownWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.getItemRenderer();
    }

    @Override
    public void render(ThrownWeapon entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Height and rotation take the partial tick, so the pose moves smoothly between ticks.
        pose.translate(0.0, entity.bodyHeight(partial), 0.0);
        pose.mulPose(entity.bodyRotation(partial));
        ThrownBody.Profile profile = entity.bodyProfile();
        float scale = profile.scale();
        pose.scale(scale, scale, scale);
        Vec3 center = profile.modelCenter();
        // Shifts each axis by (8 − center)/16 blocks, since model centres are in pixels at 16 per
        // block. For example, a center of (8, 4, 8) moves the model up 0.25. The shift comes after
        // scaling, so it is scaled too.
        pose.translate((8 - center.x) / 16, (8 - center.y) / 16, (8 - center.z) / 16);
        items.renderStatic(entity.item(), ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, entity.level(), entity.getId());
        // Pops the pose before the base call, so the base renderer draws in the unmodified entity
        // space.
        pose.popPose();
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownWeapon entity) {
        // Returns the shared block atlas; the textures actually drawn come from the item model.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
