// Stand-in for Minecraft PlayerRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Unlike the game's renderer, this stub adds only a held-item layer, with no armour, cape, elytra,
 * parrot or arrow layers.
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
                0.5F);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(AbstractClientPlayer entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        setModelProperties(entity);
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(entity, this, partialTick, pose, buffers, light)).isCanceled()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(entity, this, partialTick, pose, buffers, light));
    }

    @Override
    public Vec3 getRenderOffset(AbstractClientPlayer entity, float partialTick) {
        return entity.isCrouching() ? new Vec3(0, entity.getScale() * -2 / 16, 0) : super.getRenderOffset(entity, partialTick);
    }

    private void setModelProperties(AbstractClientPlayer player) {
        final PlayerModel<AbstractClientPlayer> model = getModel();
        if (player.isSpectator()) {
            model.setAllVisible(false);
            model.head.visible = true;
            model.hat.visible = true;
            return;
        }
        model.setAllVisible(true);
        // The game also hides the hat, jacket and trouser overlays by skin settings; here those
        // stay visible and only the sleeves follow them.
        model.leftSleeve.visible = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        model.rightSleeve.visible = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
        model.crouching = player.isCrouching();
        final HumanoidModel.ArmPose main = getArmPose(player, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose off = getArmPose(player, InteractionHand.OFF_HAND);
        if (main.isTwoHanded()) off = player.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        if (player.getMainArm() == HumanoidArm.RIGHT) {
            model.rightArmPose = main;
            model.leftArmPose = off;
        } else {
            model.rightArmPose = off;
            model.leftArmPose = main;
        }
    }

    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        // Only blocking and bow use get a pose here; the game also maps spear, crossbow, spyglass,
        // horn and brush use, which this stub leaves to the item extension or ITEM.
        if (player.getUsedItemHand() == hand && player.getUseItemRemainingTicks() > 0) {
            if (stack.getUseAnimation() == UseAnim.BLOCK) return HumanoidModel.ArmPose.BLOCK;
            if (stack.getUseAnimation() == UseAnim.BOW) return HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        final HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(player, hand, stack);
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
        return entity.getSkin().texture();
    }

    @Override
    protected void scale(AbstractClientPlayer entity, PoseStack pose, float partialTick) {
        pose.scale(0.9375F, 0.9375F, 0.9375F);
    }

    @Override
    protected void setupRotations(AbstractClientPlayer entity, PoseStack pose, float bob, float yBodyRot,
            float partialTick, float scale) {
        // Declared here as in the host (callers look it up on this class); swimming and gliding tilts are not kept.
        super.setupRotations(entity, pose, bob, yBodyRot, partialTick, scale);
    }
}
