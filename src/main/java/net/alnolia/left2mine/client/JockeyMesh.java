package net.alnolia.left2mine.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The jockey: 25 pixels tall for its 1.56-block box, on the jockey corpse skeleton (pelvis 10,
 * shoulders 18, neck 17 pixels above the feet). The short body rises from the pelvis and leans
 * forward with a slope of 2 over 7, so the head and long arms sit 2 pixels ahead of the hips.
 */
final class JockeyMesh {
    static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Spans y -1 to 7; with the feet at y 24 the model is 25 pixels tall, and z -2 sets it
        // above the leaned body's top.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, 7, -2));
        // Turned about x by atan2(2, 7), about 15.9 degrees: the body's top corner at y 14 - 7
        // moves to about y 7.3, z -1.9, close to the neck at y 7, z -2.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, -7, -2.5F, 8, 7, 5),
                PartPose.offsetAndRotation(0, 14, 0, (float) Math.atan2(2.0, 7.0), 0, 0));
        // Spans y 5 to 20, shoulders at y 6 and hands 4 pixels above the feet, moved to z -2 with
        // the head.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(42, 16)
                .addBox(-1.5F, -1, -1.5F, 3, 15, 3), PartPose.offset(-5.5F, 6, -2));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(42, 36)
                .addBox(-1.5F, -1, -1.5F, 3, 15, 3), PartPose.offset(5.5F, 6, -2));
        // The pelvis is at y 14, 10 pixels above the feet at y 24.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-1.5F, 0, -1.5F, 3, 10, 3), PartPose.offset(-2, 14, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-1.5F, 0, -1.5F, 3, 10, 3), PartPose.offset(2, 14, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    private JockeyMesh() {
    }
}
