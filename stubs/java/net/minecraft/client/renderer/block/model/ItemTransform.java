// Stand-in for Minecraft ItemTransform: only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1));
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;
    public final Vector3f rightRotation;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this(rotation, translation, scale, new Vector3f());
    }

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale, Vector3f rightRotation) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Vector3f(rightRotation);
    }

    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        final float side = leftHand ? -1 : 1;
        pose.translate(side * translation.x(), translation.y(), translation.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(side * rotation.y()), (float) Math.toRadians(side * rotation.z())));
        pose.scale(scale.x(), scale.y(), scale.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rightRotation.x()),
                (float) Math.toRadians(side * rightRotation.y()), (float) Math.toRadians(side * rightRotation.z())));
    }
}
