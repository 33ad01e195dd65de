/*
 * Takes over third-person held-item rendering for melee and chainsaw items. Each visuals class is
 * handed the same arguments vanilla received, and it reports whether it drew the item itself.
 * Items that neither class claims go through vanilla rendering.
 */
package net.alnolia.left2mine.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.alnolia.left2mine.client.ChainsawVisuals;
import net.alnolia.left2mine.client.MeleeVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class MeleeItemLayerMixin {
    /**
     * Because of short-circuit evaluation, ChainsawVisuals is asked only when MeleeVisuals returns
     * false. Either one returning true cancels vanilla, so the item is drawn once and not twice.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void left2mine$axe(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
            HumanoidArm arm, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo callback) {
        if (MeleeVisuals.thirdPersonItem(entity, stack, arm, pose, buffers, light)
                || ChainsawVisuals.thirdPersonItem(entity, stack, arm, pose, buffers, light)) callback.cancel();
    }
}
