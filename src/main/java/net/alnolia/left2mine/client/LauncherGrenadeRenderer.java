/*
 * Draws a launcher grenade in flight with the grenade launcher item renderer and a separate baked
 * model. The round is turned to its interpolated yaw and pitch, and the pose stack is pushed and
 * popped around the draw so the base renderer gets an unrotated stack.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.LauncherGrenade;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.joml.Quaternionf;

public final class LauncherGrenadeRenderer extends EntityRenderer<LauncherGrenade> {
    public LauncherGrenadeRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(LauncherGrenade round, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Applies the rotation before the draw so the model points along the round's flight.
        pose.mulPose(facing(round, partial));
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(ModelResourceLocation.standalone(
                CombatContent.id("entity/launcher_grenade")));
        // The item stack only drives the item renderer, and the geometry comes from the baked
        // model passed last.
        mc.getItemRenderer().render(CombatContent.gun(WeaponSpec.GRENADE_LAUNCHER).getDefaultInstance(),
                ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.NO_OVERLAY, model);
        pose.popPose();
        // Called after popPose so the base renderer draws on the untransformed stack.
        super.render(round, yaw, partial, pose, buffers, light);
    }

    /** Orients the model from the round's interpolated yaw and pitch. */
    static Quaternionf facing(LauncherGrenade round, float partial) {
        // Interpolates between last and current yaw and mirrors it, so a yaw of 0 becomes a 180°
        // turn about Y.
        float yaw = 180 - Mth.lerp(partial, round.yRotO, round.getYRot());
        float pitch = Mth.lerp(partial, round.xRotO, round.getXRot());
        // Pitch is applied in the model's own frame before the yaw turn, so the nose tilts along
        // its heading.
        return new Quaternionf().rotationY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch));
    }

    /**
     * Returns the block atlas.
     */
    @Override
    public ResourceLocation getTextureLocation(LauncherGrenade round) { return TextureAtlas.LOCATION_BLOCKS; }
}
