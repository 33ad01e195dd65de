package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;

/**
 * Third-person second pistol: while dual pistols are in the main hand, the same item is also drawn
 * in the other hand, placed as the item-in-hand layer places a held item.
 */
public final class DualPistolLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends RenderLayer<T, M> {
    public DualPistolLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount,
                       float partial, float age, float yaw, float pitch) {
        // The main-hand stack itself is drawn a second time, so both pistols show the same item.
        ItemStack stack = entity.getMainHandItem();
        // An off-hand item already occupies the other hand and is drawn by the item-in-hand layer.
        if (!(stack.getItem() instanceof GunItem gun) || gun.spec != WeaponSpec.DUAL_PISTOL
                || !entity.getOffhandItem().isEmpty()) return;
        HumanoidArm arm = entity.getMainArm().getOpposite();
        // left sets the sign of the sideways shift, the display context and the mirroring flag, so
        // a left-handed entity gets the mirror image.
        boolean left = arm == HumanoidArm.LEFT;
        // Push and pop keep the hand transform from leaking into later layers.
        pose.pushPose();
        getParentModel().translateToHand(arm, pose);
        // Same turn and shift as the item-in-hand layer: 1/16 block sideways, mirrored for the
        // left hand, then 0.125 along y and -0.625 along z.
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, pose, buffers, entity.level(), light, OverlayTexture.NO_OVERLAY, entity.getId() + 1);
        pose.popPose();
    }
}
