/*
 * Makes survivor entities that are downed or restrained lie still on the humanoid model instead of
 * using vanilla motion. Two hooks run after vanilla code, so their writes are the values used that
 * frame. The first hook clears the swim blend. The second hook overrides the setupAnim pose.
 * Restrained survivors get a zeroed head pitch and zeroed limb rotations. Downed survivors get
 * extra head pitch. A standing survivor whose captor is a jockey keeps the vanilla pose.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.client.SurvivorClient;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses downed and restrained survivors on the shared humanoid model. */
@Mixin(HumanoidModel.class)
public abstract class DownedPlayerModelMixin {
    /**
     * Vanilla uses this blend factor to pitch the body toward swimming. It is copied from the
     * entity in prepareMobModel and read in setupAnim.
     */
    @Shadow public float swimAmount;
    /**
     * These parts are final on the vanilla class, so only their rotation values are changed here,
     * never the references.
     */
    @Shadow @Final public ModelPart head;
    @Shadow @Final public ModelPart hat;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart rightLeg;
    @Shadow @Final public ModelPart leftLeg;

    /**
     * Injecting at RETURN means vanilla has already stored the entity's swim amount, so the zero
     * written here is what setupAnim reads.
     */
    @Inject(method = "prepareMobModel(Lnet/minecraft/world/entity/LivingEntity;FFF)V", at = @At("RETURN"))
    private void left2mine$stationary(LivingEntity entity, float limb, float speed, float delta, CallbackInfo callback) {
        if (SurvivorActor.is(entity)
                && (SurvivorState.down(entity) || SurvivorClient.restrained(entity))) {
            // Disable player swimming pitch animation for players in a
            // horizontal state.
            swimAmount = 0;
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void left2mine$head(LivingEntity entity, float limb, float speed, float age, float yaw, float pitch, CallbackInfo callback) {
        if (SurvivorActor.is(entity)) {
            // The captor is null when no special infected holds the survivor, and the null check
            // below lets such survivors through.
            SpecialInfected specialInfected = SurvivorClient.captor(entity);
            // A standing survivor ridden by a jockey keeps the vanilla pose.
            if (specialInfected == null || specialInfected.kind != SpecialKind.JOCKEY || SurvivorState.down(entity)) {
                // Bound survivors keep a fixed neutral pose.
                if (SurvivorClient.restrained(entity)) {
                    // Only the pitch is cleared, so the head's yaw from vanilla look direction is
                    // kept.
                    this.head.xRot = 0.0F;
                    // The hat layer is a separate part. Without this copy it would keep vanilla's
                    // rotation and float apart from the head.
                    this.hat.copyFrom(this.head);
                    // Only rotations are cleared. Positions that vanilla set for the limbs are
                    // left as they are.
                    for (ModelPart part : new ModelPart[] { rightArm, leftArm, rightLeg, leftLeg }) {
                        part.xRot = 0.0F;
                        part.yRot = 0.0F;
                        part.zRot = 0.0F;
                    }
                }
                // Downed survivors tilt their head to match the collapsed pose.
                else if (SurvivorState.down(entity)) {
                    // The 75 degrees is added to the look pitch vanilla already set, so it does
                    // not replace it. For example, a survivor looking 10 degrees down ends with a
                    // head pitch of 85 degrees.
                    this.head.xRot += (float) Math.toRadians(75);
                    this.hat.copyFrom(this.head);
                }
            }
        }
    }
}
