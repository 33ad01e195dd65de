/*
 * Brackets HumanoidModel.setupAnim. At the start it resets values the mod changes, and at the end
 * it applies melee and chainsaw arm poses on top of the vanilla pose. The reset and the pose hooks
 * work as a pair: the pose hooks may leave body yaw or arm scale changed, and the reset puts them
 * back before the next call.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.client.ChainsawVisuals;
import net.alnolia.left2mine.client.MeleeVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class MeleeModelMixin {
    /**
     * Runs before vanilla. A yaw or scale written by the RETURN hook on an earlier call therefore
     * does not carry into this call.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void left2mine$reset(LivingEntity actor, float limb, float speed, float age,
            float head, float pitch, CallbackInfo callback) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        model.body.yRot = 0.0F;
        model.rightArm.yScale = 1.0F;
        model.leftArm.yScale = 1.0F;
    }

    /**
     * Melee posing runs first and chainsaw posing second. Where both set the same part, the
     * chainsaw values are the ones kept.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void left2mine$melee(LivingEntity actor, float limb, float speed, float age,
            float head, float pitch, CallbackInfo callback) {
        HumanoidModel model = (HumanoidModel) (Object) this;
        MeleeVisuals.poseArms(model, actor);
        ChainsawVisuals.poseArms(model, actor);
    }
}
