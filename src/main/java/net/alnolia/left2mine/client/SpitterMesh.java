package net.alnolia.left2mine.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The spitter: 43 pixels tall, drawn at 0.86, which fills the 2.31-block box. Pivots follow the
 * spitter corpse skeleton (neck 31, shoulders 30, pelvis 20 pixels above the feet). The body rises
 * from its pivot at the pelvis, and the jaw hangs under the skull as a child of the head.
 */
final class SpitterMesh {
    static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The skull spans y -19 to -11 and the neck box -11 to -7. With the legs ending at 4 + 20
        // = 24, that gives 43 pixels; 43 * 0.86 = 36.98 pixels, or 2.31 blocks.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -12, -4, 8, 8, 8)
                .texOffs(32, 0).addBox(-1.5F, -4, -1.5F, 3, 4, 3), PartPose.offset(0, -7, 0));
        // The jaw pivot at -4 below the head pivot is y -11, the underside of the skull. The box
        // reaches 4 pixels forward from there.
        head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(44, 0)
                .addBox(-3, -1, -4, 6, 2, 4), PartPose.offset(0, -4, 0));
        // The box spans -7 to 4, from the neck pivot down to the pelvis.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, -11, -2, 8, 11, 4), PartPose.offset(0, 4, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-1.5F, -1, -1.5F, 3, 14, 3), PartPose.offset(-5.5F, -6, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 36)
                .addBox(-1.5F, -1, -1.5F, 3, 14, 3), PartPose.offset(5.5F, -6, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-1.5F, 0, -1.5F, 3, 20, 3), PartPose.offset(-2, 4, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(12, 36)
                .addBox(-1.5F, 0, -1.5F, 3, 20, 3), PartPose.offset(2, 4, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    private SpitterMesh() {
    }
}
