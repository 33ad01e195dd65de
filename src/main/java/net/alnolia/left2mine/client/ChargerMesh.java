package net.alnolia.left2mine.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The charger: 40 pixels tall for its 2.5-block box, on the charger corpse skeleton (neck 32,
 * pelvis 16 pixels above the feet). The right arm is the huge one and reaches down to 8 pixels
 * above the ground; the left is thin and shorter. The body hangs from the neck, so SpecialModel
 * can swing the upper parts about the pelvis at y = 8.
 */
final class ChargerMesh {
    static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Model y grows downward. The head spans y -16 to -8 and the feet end at y 24, 40 pixels
        // in all.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, -8, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-7, 0, -4, 14, 16, 8), PartPose.offset(0, -8, 0));
        // Spans y -8 to 16, ending 8 pixels above the feet, and x -14 to -7, flush with the body's
        // side at x -7.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(44, 16)
                .addBox(-3.5F, -1, -3.5F, 7, 24, 7), PartPose.offset(-10.5F, -7, 0));
        // Ends at y 9, 15 pixels above the ground, and spans x 7 to 10.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(72, 0)
                .addBox(-1.5F, -1, -1.5F, 3, 17, 3), PartPose.offset(8.5F, -7, 0));
        // The legs run from the pelvis at y 8 to the feet at y 24.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 40)
                .addBox(-2.5F, 0, -2.5F, 5, 16, 5), PartPose.offset(-3, 8, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(20, 40)
                .addBox(-2.5F, 0, -2.5F, 5, 16, 5), PartPose.offset(3, 8, 0));
        return LayerDefinition.create(mesh, 128, 64);
    }

    private ChargerMesh() {
    }
}
