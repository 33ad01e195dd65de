/*
 * Poses a common each frame, adding a climbing pose on top of the standard humanoid animation.
 * While climbing, the crouch amount lowers the body and blends the limbs from an overhead reach
 * toward a crouch, with special cases for climb poses 2 and 3.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.alnolia.left2mine.combat.CommonInfected;

/** Standing model plus small, deterministic ladder silhouettes. */
final class CommonModel extends HumanoidModel<CommonInfected> {
    CommonModel(ModelPart root) { super(root); }

    @Override public void setupAnim(CommonInfected mob, float walk, float speed,
                                    float bob, float yaw, float pitch) {
        // Every part is reset first because the climbing code adds offsets with +=, which would
        // pile up across frames.
        head.resetPose(); hat.resetPose(); body.resetPose(); rightArm.resetPose();
        leftArm.resetPose(); rightLeg.resetPose(); leftLeg.resetPose();
        super.setupAnim(mob, walk, speed, bob, yaw, pitch);
        if (!mob.climbing()) return;
        float sway = Mth.sin(bob * .5F);
        head.yRot = 0; head.xRot = -.25F;
        float transition = mob.climbCrouch();
        body.xRot = .12F + transition * .4F;
        body.y += 10 * transition; head.y += 10 * transition;
        rightArm.y += 10 * transition; leftArm.y += 10 * transition;
        rightLeg.y += 10 * transition; leftLeg.y += 10 * transition;
        rightArm.yRot = -.12F; leftArm.yRot = .12F;
        rightArm.zRot = .08F; leftArm.zRot = -.08F;
        if (mob.climbPose() == 2) {
            body.xRot = transition * .5F;
            rightArm.xRot = leftArm.xRot = -.25F * transition;
            // Keeps the feet level: 12-unit legs under a body lowered by 10t need cos(angle) = (12
            // − 10t)/12, so at t = 1 the legs turn by acos(1/6), about 1.40 radians.
            rightLeg.xRot = leftLeg.xRot = -(float) Math.acos(1 - 10 * transition / 12);
        } else {
            rightArm.xRot = Mth.lerp(transition, -2.65F + sway * .2F, -.25F);
            leftArm.xRot = Mth.lerp(transition, -2.65F - sway * .2F, -.25F);
            float target = -(float) Math.acos(1 - 10 * transition / 12);
            rightLeg.xRot = Mth.lerp(transition, -.45F - sway * .55F, target);
            leftLeg.xRot = Mth.lerp(transition, -.45F + sway * .55F, target);
        }
        if (mob.climbPose() == 3) {
            ModelPart arm = mob.swingingArm == InteractionHand.OFF_HAND ? leftArm : rightArm;
            // sin(√attackTime · π) rises from 0 to 1 and back over a swing, taking the arm from
            // -2.5 to -1.15 and back.
            arm.xRot = Mth.lerp(Mth.sin(Mth.sqrt(this.attackTime) * Mth.PI), -2.5F, -1.15F);
        }
        // Re-anchors limbs along the tilted body, legs 12 units and arms 2 units from the body
        // pivot.
        rightLeg.y = leftLeg.y = body.y + 12 * Mth.cos(body.xRot);
        rightLeg.z = leftLeg.z = body.z + 12 * Mth.sin(body.xRot);
        rightArm.y = leftArm.y = body.y + 2 * Mth.cos(body.xRot);
        rightArm.z = leftArm.z = body.z + 2 * Mth.sin(body.xRot);
        hat.copyFrom(head);
    }
}
