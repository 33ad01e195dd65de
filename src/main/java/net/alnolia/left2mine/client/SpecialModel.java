/*
 * Poses one model class for several special infected kinds. The constructor finds six limb parts
 * by names that depend on the kind, inside the mesh that layer() built for that kind. It also
 * wraps those parts in a vanilla humanoid model, so kinds without their own code can reuse its
 * walk and swing animation. Each frame, setupAnim resets every part, then takes one path:
 * climbing, a hand-written pose for spitter, jockey, charger or tank, or the humanoid animation
 * followed by per-kind adjustments. punch is a shared jab overlay that several paths apply on top
 * of their base pose.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;

final class SpecialModel extends HierarchicalModel<SpecialInfected> {
    private final ModelPart root;
    /**
     * The humanoid model holds references to this model's own parts, so its setupAnim writes
     * straight into the parts rendered here.
     */
    private final HumanoidModel<SpecialInfected> biped;
    final ModelPart head;
    final ModelPart body;
    final ModelPart rightArm;
    final ModelPart leftArm;
    final ModelPart rightLeg;
    final ModelPart leftLeg;

    SpecialModel(ModelPart root, SpecialKind kind) {
        this.root = root;
        // Order is head, body, right arm, left arm, right leg, left leg, and the indices below
        // depend on it. Every kind without its own case, spitter, jockey and charger included,
        // uses the vanilla humanoid names.
        String[] parts = switch (kind) {
            case TANK -> new String[]{"head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};
            case BOOMER -> new String[]{"Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg"};
            case SMOKER -> new String[]{"bipedHead", "bipedBody", "bipedRightArm", "bipedLeftArm",
                    "bipedRightLeg", "bipedLeftLeg"};
            default -> new String[]{"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
        };
        head = find(parts[0]);
        body = find(parts[1]);
        rightArm = find(parts[2]);
        leftArm = find(parts[3]);
        rightLeg = find(parts[4]);
        leftLeg = find(parts[5]);
        // HumanoidModel looks up each of these children by name, hat included, so an empty
        // placeholder fills the hat slot and construction does not fail.
        Map<String, ModelPart> humanoidParts = Map.of(
                "head", head, "hat", new ModelPart(List.of(), Map.of()), "body", body,
                "right_arm", rightArm, "left_arm", leftArm,
                "right_leg", rightLeg, "left_leg", leftLeg);
        // This wrapper root only hands the parts to HumanoidModel; rendering goes through root().
        biped = new HumanoidModel<>(new ModelPart(List.of(), humanoidParts));
    }

    /**
     * Streams root and all its descendants, takes the first part with a direct child of this name
     * and returns that child. If no part has the name, orElseThrow throws, so each mesh must
     * define every name asked for. If two parents share a child name, the first parent streamed
     * wins.
     */
    ModelPart find(String name) {
        return root.getAllParts().filter(part -> part.hasChild(name)).findFirst().orElseThrow().getChild(name);
    }

    /**
     * The mesh chosen here must contain the part names that the constructor looks up for the same
     * kind. Kinds without a custom mesh get a vanilla humanoid mesh on a 64 by 64 texture.
     */
    static LayerDefinition layer(SpecialKind kind) {
        return switch (kind) {
            case TANK -> SpecialMeshes.tank();
            case BOOMER -> SpecialMeshes.boomer();
            case SMOKER -> SpecialMeshes.smoker();
            case SPITTER -> SpitterMesh.createBodyLayer();
            case JOCKEY -> JockeyMesh.createBodyLayer();
            case CHARGER -> ChargerMesh.createBodyLayer();
            default -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0), 64, 64);
        };
    }

    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(SpecialInfected mob, float animationPosition, float animationSpeed, float ageInTicks, float netHeadYaw, float headPitch) {
        // Parts keep last frame's values, and later branches add to them with += and -=, so every
        // part goes back to its initial pose first.
        root.getAllParts().forEach(ModelPart::resetPose);
        if (mob.climbing()) {
            climb(mob, ageInTicks);
            return;
        }
        // The partial tick is ageInTicks minus tickCount, clamped to 0..1; ageInTicks 120.4 with
        // tickCount 120 gives 0.4.
        float attackTime = mob.getAttackAnim(Mth.clamp(ageInTicks - mob.tickCount, 0, 1));
        // Spitter gait: legs swing in opposite phase, and the arms counter-swing at 60% of the leg
        // angle.
        if (mob.kind == SpecialKind.SPITTER) {
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot = headPitch * Mth.DEG_TO_RAD;
            rightLeg.xRot = Mth.cos(animationPosition * 0.6662f) * animationSpeed * 0.7f;
            leftLeg.xRot = -rightLeg.xRot;
            rightArm.xRot = -rightLeg.xRot * 0.6f;
            leftArm.xRot = -leftLeg.xRot * 0.6f;
            if (mob.action() == 0 && attackTime > 0)
                punch(mob, attackTime, false);
            // spitPhase drives three ramps. recover rises over the first 14 units, eject over the
            // next 4, and fade returns the pose to rest over 10 more. At phase 16: recover 1,
            // eject 0.5, fade 1, so head.xRot = -0.314 + 0.349 = 0.035 and the jaw gets 0.611 -
            // 0.0875 = 0.5235.
            float spitPhase = mob.spitPhase(Mth.clamp(ageInTicks - mob.tickCount, 0, 1));
            if (mob.action() == 1) {
                float recover = Math.min(1, spitPhase / 14);
                float eject = Mth.clamp((spitPhase - 14) / 4, 0, 1);
                float fade = 1 - Mth.clamp((spitPhase - 18) / 10, 0, 1);
                head.xRot = (-0.314f * recover + 0.698f * eject) * fade;
                // The spitter head needs a child named jaw, or getChild throws.
                head.getChild("jaw").xRot = (0.611f * recover - 0.175f * eject) * fade;
                rightArm.xRot = leftArm.xRot = (0.262f * recover - 0.698f * eject) * fade;
            }
            return;
        }
        if (mob.kind == SpecialKind.JOCKEY) {
            // Speed is capped at 1. The bounce (1 - cos(2·phase))·0.55 peaks at 1.1 and moves the
            // head, body and arms but not the legs.
            float phase = animationPosition * 0.95f;
            float speed = Math.min(1, animationSpeed);
            float bounce = (1 - Mth.cos(phase * 2)) * 0.55f * speed;
            head.y += bounce;
            body.y += bounce;
            rightArm.y += bounce;
            leftArm.y += bounce;
            body.zRot = Mth.sin(phase) * 0.075f * speed;
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.75f;
            head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5f + 0.08f;
            rightLeg.xRot = 0.14f + Mth.sin(phase) * 0.95f * speed;
            leftLeg.xRot = 0.14f + Mth.sin(phase + Mth.PI) * 0.8f * speed;
            rightArm.xRot = -0.2f + Mth.sin(phase + Mth.PI) * 0.65f * speed;
            leftArm.xRot = -0.2f + Mth.sin(phase + 0.35f) * 0.8f * speed;
            rightArm.zRot = 0.21f + Mth.cos(phase) * 0.08f * speed;
            leftArm.zRot = -0.21f - Mth.cos(phase) * 0.08f * speed;
            if (mob.action() == 0 && attackTime > 0)
                punch(mob, attackTime, false);
            // Actions 1 to 3 overwrite the gait with fixed poses. Action 3 adds an arm flail
            // driven by ageInTicks and a small bob of the root.
            if (mob.action() == 1) {
                root.y += 2;
                body.xRot = 0.5f;
                rightArm.xRot = leftArm.xRot = 0.5f;
            }
            if (mob.action() == 2) {
                rightArm.xRot = leftArm.xRot = -1.7f;
                rightLeg.xRot = leftLeg.xRot = -0.65f;
            }
            if (mob.action() == 3) {
                rightLeg.xRot = leftLeg.xRot = -1.1f;
                rightLeg.zRot = 0.55f;
                leftLeg.zRot = -0.55f;
                rightArm.xRot = -1.2f - 0.25f * Mth.sin(ageInTicks * 0.7f);
                leftArm.xRot = -1.2f + 0.25f * Mth.sin(ageInTicks * 0.7f);
                body.xRot = 0.45f;
                root.y += Mth.sin(ageInTicks * 0.6f) * 0.35f;
            }
            return;
        }
        if (mob.kind == SpecialKind.CHARGER) {
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot = headPitch * Mth.DEG_TO_RAD;
            // The right arm swings at 45% of the leg amplitude and the left at 80%. The fixed z
            // tilts are 8 and 3 degrees in radians.
            rightLeg.xRot = Mth.cos(animationPosition * 0.6662f) * animationSpeed;
            leftLeg.xRot = Mth.cos(animationPosition * 0.6662f + Mth.PI) * animationSpeed;
            rightArm.xRot = Mth.cos(animationPosition * 0.6662f + Mth.PI) * animationSpeed * 0.45f;
            leftArm.xRot = Mth.cos(animationPosition * 0.6662f) * animationSpeed * 0.8f;
            rightArm.zRot = 0.13962634f;
            leftArm.zRot = -0.05235988f;
            if (mob.action() == 1) {
                rightArm.xRot = -0.6f;
                rightArm.yRot = -0.25f;
                head.xRot = 0.2f;
            }
            if (mob.action() == 2) {
                rightArm.xRot = -1.25f;
                rightArm.yRot = -0.65f;
                rightArm.zRot = -0.12f;
                leftArm.xRot = 0.6f;
                head.xRot = 0.25f;
            }
            if (mob.action() == 3) {
                float phase = mob.poundPhase(Mth.clamp(ageInTicks - mob.tickCount, 0, 1));
                // raw is 0 below phase 3, climbs to 1 by 15, holds until 23, then falls to 0 at
                // 30, and smoothstep eases it. Phase 9 gives raw 0.5, ease 0.5 and pitch 0.625.
                float raw = phase < 3 ? 0 : phase < 15 ? (phase - 3) / 12 : phase < 23 ? 1 : (30 - phase) / 7;
                float ease = raw * raw * (3 - 2 * raw);
                float pitch = Mth.lerp(ease, 0.75f, 0.5f);
                // Attached parts follow the leaning torso. Each part's rest height minus 8 is
                // treated as a radius about a pivot at y 8 and rotated by pitch. A head resting at
                // y 0 with pitch 0.5 lands at y ≈ 0.98, with z moved by about -3.84.
                for (ModelPart part : new ModelPart[]{body, head, rightArm, leftArm}) {
                    PartPose rest = part.getInitialPose();
                    float radius = rest.y - 8;
                    part.y = 8 + radius * Mth.cos(pitch);
                    part.z = rest.z + radius * Mth.sin(pitch);
                }
                body.xRot = pitch;
                head.xRot = pitch + 0.15f;
                head.yRot = 0;
                rightArm.xRot = Mth.lerp(ease, 0.03f, -2.1f);
                rightArm.yRot = -0.1f;
                rightArm.zRot = -0.45f;
                leftArm.xRot = -0.35f;
                leftArm.zRot = -0.15f;
                rightLeg.xRot = leftLeg.xRot = 0;
            } else if (mob.action() == 0 && attackTime > 0) {
                punch(mob, attackTime, true);
            }
            if (mob.action() == 4) {
                float phase = mob.chargeRecovery(Mth.clamp(ageInTicks - mob.tickCount, 0, 1));
                // Inverted smoothstep, so recover falls from 1 to 0 as phase runs from 0 to 1.
                // This unwinds a 0.25 rad lean, using the same pivot rotation as the pound.
                float recover = 1 - phase * phase * (3 - 2 * phase);
                float pitch = 0.25f * recover;
                for (ModelPart part : new ModelPart[]{body, head, rightArm, leftArm}) {
                    PartPose rest = part.getInitialPose();
                    float radius = rest.y - 8;
                    part.y = 8 + radius * Mth.cos(pitch);
                    part.z = rest.z + radius * Mth.sin(pitch);
                }
                body.xRot = pitch;
                head.xRot = 0.45f * recover;
                rightArm.xRot = -0.55f * recover;
                leftArm.xRot = 0.3f * recover;
                rightLeg.xRot = 0.2f * recover;
                leftLeg.xRot = -0.2f * recover;
            }
            return;
        }
        if (mob.kind == SpecialKind.TANK) {
            root.z = 4f;
            head.z = -8f;
            // Head turn is split between yaw and an opposite roll at 0.007453292 per degree, and
            // pitch is offset by -0.52 rad.
            head.yRot = netHeadYaw * 0.007453292f;
            head.zRot = -netHeadYaw * 0.007453292f;
            head.xRot = headPitch * Mth.DEG_TO_RAD - 0.5199483f;
            rightArm.xRot = Mth.cos(animationPosition * 0.3062f + Mth.PI) * animationSpeed * 0.6f - 0.25f * Mth.PI;
            leftArm.xRot = Mth.cos(animationPosition * 0.3062f) * animationSpeed * 0.6f - 0.25f * Mth.PI;
            rightLeg.xRot = Mth.cos(animationPosition * 0.3062f) * animationSpeed * 1.12f;
            leftLeg.xRot = Mth.cos(animationPosition * 0.3062f + Mth.PI) * animationSpeed * 1.12f;
            // Any attack swings both arms together, whatever the action.
            if (attackTime > 0)
                rightArm.xRot = leftArm.xRot = -Mth.sin(attackTime * Mth.PI) * 2 - 0.25f * Mth.PI;
            // Body, arms and legs get back their rest position and their y and z rotations, so
            // only the x rotations set above survive; the head keeps its offsets.
            for (ModelPart part : new ModelPart[]{body, rightArm, leftArm, rightLeg, leftLeg}) {
                PartPose rest = part.getInitialPose();
                part.setPos(rest.x, rest.y, rest.z);
                part.yRot = rest.yRot;
                part.zRot = rest.zRot;
            }
            return;
        }
        // These flags are cleared so the humanoid animation uses its plain adult standing branch,
        // fed with the same swing progress.
        biped.attackTime = attackTime;
        biped.young = false;
        biped.riding = false;
        biped.crouching = false;
        biped.setupAnim(mob, animationPosition, animationSpeed, ageInTicks, netHeadYaw, headPitch);
        // Position fields here replace the humanoid values, but the arm and leg rotations below
        // are added to them.
        if (mob.kind == SpecialKind.HUNTER && mob.action() != 0) {
            // The pounce pose sits higher when pinning a victim (15.2) than when crouched alone
            // (17.6).
            root.y += mob.victimId() >= 0 ? 15.2f : 17.6f;
            body.xRot = 1.5f;
            leftLeg.z = rightLeg.z = 12;
            leftLeg.y = rightLeg.y = 1;
            leftArm.z = rightArm.z = 3;
            head.y = 1;
            // Action 2 without a victim stretches the limbs straight out. Otherwise the arms
            // reach, and the legs either splay (with a victim) or tuck (alone).
            if (mob.action() == 2 && mob.victimId() < 0) {
                leftLeg.xRot = rightLeg.xRot = 1.5f;
                leftArm.xRot = rightArm.xRot = -1.5f;
                rightArm.yRot = 0.2f;
                leftArm.yRot = -0.2f;
            } else {
                rightArm.xRot -= 0.9f;
                leftArm.xRot -= 0.9f;
                if (mob.victimId() >= 0) {
                    rightLeg.xRot += 0.9f;
                    leftLeg.xRot += 0.8f;
                    rightLeg.zRot = 0.8f;
                    leftLeg.zRot = -0.9f;
                    head.xRot = 0.75f;
                } else {
                    leftLeg.xRot += 1.15f;
                    rightLeg.xRot += 1.15f;
                }
            }
        }
        // Applies only while action is 0 and anger is below 850. Legs rotate forward by 0.45π, and
        // the arms rise much further and spread when anger is 500 or less.
        if (mob.kind == SpecialKind.WITCH && mob.action() == 0 && mob.anger() < 850) {
            root.y += 10.4f;
            rightLeg.xRot = leftLeg.xRot = -0.45f * Mth.PI;
            rightLeg.y = leftLeg.y = 12;
            rightLeg.yRot = Mth.PI / 10;
            leftLeg.yRot = -Mth.PI / 10;
            rightLeg.zRot = Mth.PI / 40;
            leftLeg.zRot = -Mth.PI / 40;
            rightArm.xRot -= mob.anger() <= 500 ? 2.4166100000000003f : Mth.PI / 8;
            leftArm.xRot -= mob.anger() <= 500 ? 2.4166100000000003f : Mth.PI / 8;
            if (mob.anger() <= 500) {
                rightArm.zRot += 0.5f;
                leftArm.zRot -= 0.5f;
            }
        }
        // Boomer heights are absolute and overwrite the humanoid ones; action 1 leans the body
        // forward and lifts the arms.
        if (mob.kind == SpecialKind.BOOMER) {
            root.y = 1.6f;
            body.y = 12;
            head.y = 0;
            leftArm.y = rightArm.y = 2;
            leftLeg.y = rightLeg.y = 12;
            rightArm.zRot += 0.1f;
            leftArm.zRot -= 0.1f;
            if (mob.action() == 1) {
                body.xRot = 0.25f;
                head.z = -5;
                head.y = 1;
                leftArm.xRot = rightArm.xRot = 1;
            }
        }
        if (mob.kind == SpecialKind.SMOKER) {
            leftArm.y = rightArm.y = 0;
            head.y = body.y = -2;
            rightArm.x += 1;
            rightArm.z += 0.5f;
            leftArm.z += 0.5f;
            leftLeg.y = rightLeg.y = 10;
            // The tongue is looked up by name each frame and shown only while the victim id is
            // negative.
            find("smokerTongue").visible = mob.victimId() < 0;
        }
        // The humanoid animation only posed the empty placeholder hat, so the mesh's real hat part
        // is synced to the head here.
        if (mob.kind == SpecialKind.HUNTER || mob.kind == SpecialKind.WITCH) {
            find("hat").copyFrom(head);
        }
    }

    /**
     * climbCrouch blends from 0, arms overhead with a swing, to 1, a crouch with arms near level
     * and knees bent.
     */
    private void climb(SpecialInfected mob, float ageInTicks) {
        float climb = mob.climbCrouch();
        float swing = Mth.sin(ageInTicks * 0.5f);
        float pitch = 0.12f + 0.35f * climb;
        // resetPose restores the mesh pose, so the boomer's normal heights are set again before
        // rotating.
        if (mob.kind == SpecialKind.BOOMER) {
            root.y = 1.6f;
            body.y = 12;
            head.y = 0;
            leftArm.y = rightArm.y = 2;
            leftLeg.y = rightLeg.y = 12;
        }
        root.y += 6 * climb;
        if (mob.kind == SpecialKind.TANK) {
            root.z = 4f;
            head.z = -8f;
        } else {
            // Each limb is rotated about the body position by pitch in the y-z plane, so it stays
            // attached while the body tips.
            for (ModelPart part : new ModelPart[]{head, rightArm, leftArm, rightLeg, leftLeg}) {
                float dy = part.y - body.y;
                float dz = part.z - body.z;
                part.y = body.y + dy * Mth.cos(pitch) - dz * Mth.sin(pitch);
                part.z = body.z + dy * Mth.sin(pitch) + dz * Mth.cos(pitch);
            }
        }
        body.xRot += pitch;
        head.yRot = 0;
        head.xRot = -0.25f;
        rightArm.xRot = Mth.lerp(climb, -2.65f + swing * 0.2f, -0.25f);
        leftArm.xRot = Mth.lerp(climb, -2.65f - swing * 0.2f, -0.25f);
        rightArm.yRot = -0.12f;
        leftArm.yRot = 0.12f;
        // At climb 1 the knees reach -acos(0.4) ≈ -1.159 rad; at climb 0 they are 0.
        float knees = -(float) Math.acos(1 - 0.6f * climb);
        rightLeg.xRot = Mth.lerp(climb, -0.4f - swing * 0.45f, knees);
        leftLeg.xRot = Mth.lerp(climb, -0.4f + swing * 0.45f, knees);
        // Pose 2 drops the swing, keeping only the crouch-side arm and knee angles.
        if (mob.climbPose() == 2)
            rightArm.xRot = leftArm.xRot = -0.25f * climb;
        if (mob.climbPose() == 2)
            rightLeg.xRot = leftLeg.xRot = knees;
        // attackTime here is the field inherited from the model base class, not a local.
        if (mob.climbPose() == 3)
            punch(mob, attackTime, mob.kind == SpecialKind.CHARGER);
        if (mob.kind == SpecialKind.HUNTER || mob.kind == SpecialKind.WITCH)
            find("hat").copyFrom(head);
    }

    private void punch(SpecialInfected mob, float attackTime, boolean raised) {
        // Without raised, the right arm swings when the main hand swings on a right-handed mob or
        // the off hand on a left-handed one.
        boolean right = raised || (mob.swingingArm != InteractionHand.OFF_HAND) == (mob.getMainArm() == HumanoidArm.RIGHT);
        ModelPart arm = right ? rightArm : leftArm;
        float side = right ? 1f : -1f;
        // sin(√t·π) rises fast and falls slowly; t 0.25 already gives full extension of 1.
        float phase = Mth.sin(Mth.sqrt(attackTime) * Mth.PI);
        arm.xRot = Mth.lerp(phase, arm.xRot, raised ? -1.65f : -1.9f);
        arm.yRot = -side * 0.4f * phase;
        arm.zRot = Mth.lerp(phase, arm.zRot, -side * 0.18f);
        // At full phase the other arm turns by -0.35 rad and the head by 0.12 rad.
        ModelPart guard = right ? leftArm : rightArm;
        guard.xRot -= 0.35f * phase;
        head.xRot += 0.12f * phase;
    }
}
