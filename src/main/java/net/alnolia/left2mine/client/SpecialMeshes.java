package net.alnolia.left2mine.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Meshes of the tank, boomer and smoker, under the limb names SpecialModel looks up for each. Model
 * units are pixels with the feet at y = 24; every box hangs from its pivot as in a humanoid mesh.
 */
final class SpecialMeshes {
    /**
     * About 2.25 blocks tall with a 1.5-block chest, for the 1.6 by 2.2 tank box. The body is an
     * empty group holding the pelvis and chest, whose boxes rise from their pivots (hip and waist)
     * so the split corpse can draw each piece along its own ragdoll segment.
     */
    static LayerDefinition tank() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Head box from -12 to -4 and legs from 12 to 24 give 36 pixels, which is 2.25 blocks. The
        // 24-pixel chest is 1.5 blocks wide.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, -4, 0));
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(),
                PartPose.offset(0, 12, 0));
        // The pelvis spans y 4 to 12, from the waist down to the hip.
        body.addOrReplaceChild("pelvis", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-7, -8, -4, 14, 8, 8), PartPose.ZERO);
        // The chest pivot sits at y 4 (12 - 8), so its box spans 4 up to -4 and meets the
        // underside of the head.
        body.addOrReplaceChild("chest", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-12, -8, -6, 24, 8, 12), PartPose.offset(0, -8, 0));
        // With the pivot at x -15, the box runs from -19 to -12, so its inner face touches the
        // side of the chest. leftArm mirrors this from 12 to 19.
        root.addOrReplaceChild("rightArm", CubeListBuilder.create().texOffs(72, 0)
                .addBox(-4, -2, -3.5F, 7, 24, 7), PartPose.offset(-15, -2, 0));
        root.addOrReplaceChild("leftArm", CubeListBuilder.create().texOffs(100, 0)
                .addBox(-3, -2, -3.5F, 7, 24, 7), PartPose.offset(15, -2, 0));
        root.addOrReplaceChild("rightLeg", CubeListBuilder.create().texOffs(0, 52)
                .addBox(-3.5F, 0, -3.5F, 7, 12, 7), PartPose.offset(-5, 12, 0));
        root.addOrReplaceChild("leftLeg", CubeListBuilder.create().texOffs(28, 52)
                .addBox(-3.5F, 0, -3.5F, 7, 12, 7), PartPose.offset(5, 12, 0));
        // The left arm's UV strip starts at 100 and is 2 * (7 + 7) = 28 pixels wide, ending
        // exactly at the 128-pixel texture edge.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * A wide body on short legs for the 0.6 by 1.8 box. The pivots are the ones SpecialModel sets
     * every frame (body and legs at 12, head at 0, arms at 2); with the root lowered by 1.6 the
     * 10.4-pixel legs reach the ground.
     */
    static LayerDefinition boomer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        // The box rises 12 from its pivot, so the body fills y 0 to 12, between the head pivot and
        // the hips.
        root.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-6, -12, -5, 12, 12, 10), PartPose.offset(0, 12, 0));
        root.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(44, 16)
                .addBox(-5, -2, -2, 4, 12, 4), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(44, 32)
                .addBox(1, -2, -2, 4, 12, 4), PartPose.offset(5, 2, 0));
        // From the pivot at 12, the legs end at 22.4; the 1.6 root drop brings them to 24.
        root.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(0, 40)
                .addBox(-2.5F, 0, -2.5F, 5, 10.4F, 5), PartPose.offset(-3, 12, 0));
        root.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(20, 40)
                .addBox(-2.5F, 0, -2.5F, 5, 10.4F, 5), PartPose.offset(3, 12, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * A tall, thin humanoid with long arms and legs, pivots as SpecialModel places them (head and
     * body at -2, arms at 0, legs at 10). The tongue hangs from the mouth as a child of the head,
     * so it turns with the head and is drawn with it on the corpse.
     */
    static LayerDefinition smoker() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("bipedHead", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, -2, 0));
        // The offset is relative to the head pivot: (0, -2, -4) puts the tongue root on the front
        // face of the head, 2 pixels above the neck. The box then reaches 6 pixels forward.
        head.addOrReplaceChild("smokerTongue", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-1, -0.5F, -6, 2, 1, 6), PartPose.offset(0, -2, -4));
        // The body spans -2 to 10, so it meets the leg pivots.
        root.addOrReplaceChild("bipedBody", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, 0, -2, 8, 12, 4), PartPose.offset(0, -2, 0));
        root.addOrReplaceChild("bipedRightArm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3, -2, -2, 4, 14, 4), PartPose.offset(-5, 0, 0));
        root.addOrReplaceChild("bipedLeftArm", CubeListBuilder.create().texOffs(40, 34)
                .addBox(-1, -2, -2, 4, 14, 4), PartPose.offset(5, 0, 0));
        // The 14-pixel legs run from 10 to 24, the ground. With the head top at -10, the smoker
        // stands 34 pixels tall.
        root.addOrReplaceChild("bipedRightLeg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2, 0, -2, 4, 14, 4), PartPose.offset(-2, 10, 0));
        root.addOrReplaceChild("bipedLeftLeg", CubeListBuilder.create().texOffs(0, 34)
                .addBox(-2, 0, -2, 4, 14, 4), PartPose.offset(2, 10, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    private SpecialMeshes() {
    }
}
