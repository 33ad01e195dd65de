// Stand-in for Minecraft HumanoidModel: only the members this mod calls.
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    /**
     * Only stored in this stub: nothing here sets or reads it, since prepareMobModel is not
     * overridden. Minecraft fills it from the entity each frame and uses it to blend the head and
     * arms into a swimming pose.
     */
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType, true, 16, 0, 2, 2, 24);
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, deformation),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4, -8, -4, 8, 8, 8, deformation.extend(0.5F)), PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, deformation),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3, -2, -2, 4, 12, 4, deformation), PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1, -2, -2, 4, 12, 4, deformation), PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2, 0, -2, 4, 12, 4, deformation), PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-2, 0, -2, 4, 12, 4, deformation), PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return ImmutableList.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return ImmutableList.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Unlike Minecraft, this stub has no elytra-flight or swimming branch. The head pitch is
     * always headPitch in radians, and limb swing is never slowed. Minecraft points the head down
     * while gliding and divides the arm and leg swing by a speed-based factor.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.yRot = 0;
        rightArm.z = 0;
        rightArm.x = -5;
        leftArm.z = 0;
        leftArm.x = 5;
        final float phase = limbSwing * 0.6662F;
        rightArm.xRot = Mth.cos(phase + Mth.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(phase) * limbSwingAmount;
        rightArm.zRot = 0;
        leftArm.zRot = 0;
        rightLeg.xRot = Mth.cos(phase) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(phase + Mth.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.005F;
        leftLeg.yRot = -0.005F;
        rightLeg.zRot = 0.005F;
        leftLeg.zRot = -0.005F;
        if (riding) {
            rightArm.xRot -= Mth.PI / 5;
            leftArm.xRot -= Mth.PI / 5;
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = Mth.PI / 10;
            rightLeg.zRot = 0.07853982F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -Mth.PI / 10;
            leftLeg.zRot = -0.07853982F;
        }
        rightArm.yRot = 0;
        leftArm.yRot = 0;
        final boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        final boolean rightFirst = entity.isUsingItem()
                ? (entity.getUsedItemHand() == InteractionHand.MAIN_HAND) == rightHanded
                : rightHanded == (rightHanded ? leftArmPose.isTwoHanded() : rightArmPose.isTwoHanded());
        if (rightFirst) {
            poseRightArm(entity);
            poseLeftArm(entity);
        } else {
            poseLeftArm(entity);
            poseRightArm(entity);
        }
        setupAttackAnimation(entity, ageInTicks);
        if (crouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z = 4;
            leftLeg.z = 4;
            rightLeg.y = 12.2F;
            leftLeg.y = 12.2F;
            head.y = 4.2F;
            body.y = 3.2F;
            leftArm.y = 5.2F;
            rightArm.y = 5.2F;
        } else {
            body.xRot = 0;
            rightLeg.z = 0;
            leftLeg.z = 0;
            rightLeg.y = 12;
            leftLeg.y = 12;
            head.y = 0;
            body.y = 0;
            leftArm.y = 2;
            rightArm.y = 2;
        }
        if (rightArmPose != ArmPose.SPYGLASS) bob(rightArm, ageInTicks, 1);
        if (leftArmPose != ArmPose.SPYGLASS) bob(leftArm, ageInTicks, -1);
        hat.copyFrom(head);
    }

    private static void bob(ModelPart arm, float ageInTicks, float side) {
        arm.zRot += side * (Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F);
        arm.xRot += side * Mth.sin(ageInTicks * 0.067F) * 0.05F;
    }

    private void poseRightArm(T entity) {
        switch (rightArmPose) {
            case EMPTY -> rightArm.yRot = 0;
            case BLOCK -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 0.9424779F;
                rightArm.yRot = -Mth.PI / 6;
            }
            case ITEM -> {
                rightArm.xRot = rightArm.xRot * 0.5F - Mth.PI / 10;
                rightArm.yRot = 0;
            }
            case THROW_SPEAR -> {
                rightArm.xRot = rightArm.xRot * 0.5F - Mth.PI;
                rightArm.yRot = 0;
            }
            // Both crossbow poses share the bow pose here. Minecraft animates CROSSBOW_CHARGE from
            // how long the entity has used its item, and aims CROSSBOW_HOLD with its own
            // crossbow-hold pose.
            case BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD -> {
                rightArm.yRot = -0.1F + head.yRot;
                leftArm.yRot = 0.1F + head.yRot + 0.4F;
                rightArm.xRot = -Mth.PI / 2 + head.xRot;
                leftArm.xRot = -Mth.PI / 2 + head.xRot;
            }
            case BRUSH -> {
                rightArm.xRot = rightArm.xRot * 0.5F - Mth.PI / 5;
                rightArm.yRot = 0;
            }
            case SPYGLASS -> {
                rightArm.xRot = Mth.clamp(head.xRot - 1.9198622F - (entity.isCrouching() ? 0.2617994F : 0), -2.4F, 3.3F);
                rightArm.yRot = head.yRot - 0.2617994F;
            }
            case TOOT_HORN -> {
                rightArm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                rightArm.yRot = head.yRot - Mth.PI / 6;
            }
        }
    }

    private void poseLeftArm(T entity) {
        switch (leftArmPose) {
            case EMPTY -> leftArm.yRot = 0;
            case BLOCK -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 0.9424779F;
                leftArm.yRot = Mth.PI / 6;
            }
            case ITEM -> {
                leftArm.xRot = leftArm.xRot * 0.5F - Mth.PI / 10;
                leftArm.yRot = 0;
            }
            case THROW_SPEAR -> {
                leftArm.xRot = leftArm.xRot * 0.5F - Mth.PI;
                leftArm.yRot = 0;
            }
            // As in poseRightArm, the crossbow poses reuse the bow aim here, unlike Minecraft's
            // own crossbow charge and hold animations.
            case BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD -> {
                rightArm.yRot = -0.1F + head.yRot - 0.4F;
                leftArm.yRot = 0.1F + head.yRot;
                rightArm.xRot = -Mth.PI / 2 + head.xRot;
                leftArm.xRot = -Mth.PI / 2 + head.xRot;
            }
            case BRUSH -> {
                leftArm.xRot = leftArm.xRot * 0.5F - Mth.PI / 5;
                leftArm.yRot = 0;
            }
            case SPYGLASS -> {
                leftArm.xRot = Mth.clamp(head.xRot - 1.9198622F - (entity.isCrouching() ? 0.2617994F : 0), -2.4F, 3.3F);
                leftArm.yRot = head.yRot + 0.2617994F;
            }
            case TOOT_HORN -> {
                leftArm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                leftArm.yRot = head.yRot + Mth.PI / 6;
            }
        }
    }

    protected void setupAttackAnimation(T entity, float ageInTicks) {
        if (attackTime <= 0) return;
        final HumanoidArm side = getAttackArm(entity);
        final ModelPart arm = getArm(side);
        body.yRot = Mth.sin(Mth.sqrt(attackTime) * Mth.TWO_PI) * 0.2F;
        if (side == HumanoidArm.LEFT) body.yRot *= -1;
        rightArm.z = Mth.sin(body.yRot) * 5;
        rightArm.x = -Mth.cos(body.yRot) * 5;
        leftArm.z = -Mth.sin(body.yRot) * 5;
        leftArm.x = Mth.cos(body.yRot) * 5;
        rightArm.yRot += body.yRot;
        leftArm.yRot += body.yRot;
        leftArm.xRot += body.yRot;
        float eased = 1 - attackTime;
        eased *= eased;
        eased *= eased;
        eased = 1 - eased;
        final float lift = Mth.sin(eased * Mth.PI);
        final float pitch = Mth.sin(attackTime * Mth.PI) * -(head.xRot - 0.7F) * 0.75F;
        arm.xRot -= lift * 1.2F + pitch;
        arm.yRot += body.yRot * 2;
        arm.zRot += Mth.sin(attackTime * Mth.PI) * -0.4F;
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack pose) {
        getArm(side).translateAndRotate(pose);
    }

    protected ModelPart getArm(HumanoidArm side) {
        return side == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    private HumanoidArm getAttackArm(T entity) {
        final HumanoidArm main = entity.getMainArm();
        return entity.swingingArm == InteractionHand.MAIN_HAND ? main : main.getOpposite();
    }

    public enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_SPEAR(false), CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        public boolean isTwoHanded() {
            return twoHanded;
        }
    }
}
