/*
 * Draws a carryable as its item model, lifted to the body height and turned by the body rotation,
 * and offers pickAim, which tests a view ray against that same rotated body box. Both read
 * bodyHeight, bodyRotation and bodyProfile from the entity; pickAim always uses partial tick 1,
 * while render uses the frame's partial tick.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CarryableEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CarryableRenderer extends EntityRenderer<CarryableEntity> {
    private final ItemRenderer items;

    public CarryableRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.getItemRenderer();
        shadowRadius = 0.3f;
    }

    /** A world ray against the rotated box of the visible carried body. */
    static MapLootRenderer.AimResult pickAim(CarryableEntity object, Vec3 eye, Vec3 view, double range,
                                             double maxErrorSqr) {
        // Moving eye and view into the body's local frame with the inverse rotation makes the body
        // the axis-aligned box from -half to +half, which boxAim can test; the conjugate is the
        // inverse only for a unit quaternion. The hit point is rotated back and offset by the
        // center, while errorSqr and distanceSqr pass through unchanged because rotation keeps
        // lengths. A miss returns null.
        Vec3 center = object.position().add(0, object.bodyHeight(1), 0);
        Quaternionf rotation = object.bodyRotation(1);
        Quaternionf inverse = new Quaternionf(rotation).conjugate();
        Vec3 delta = eye.subtract(center);
        Vector3f localEye = inverse.transform(new Vector3f((float) delta.x, (float) delta.y, (float) delta.z));
        Vector3f localView = inverse.transform(new Vector3f((float) view.x, (float) view.y, (float) view.z));
        Vec3 half = object.bodyProfile().half();
        MapLootRenderer.AimResult hit = MapLootRenderer.boxAim(
                new AABB(half.scale(-1), half), new Vec3(localEye.x, localEye.y, localEye.z),
                new Vec3(localView.x, localView.y, localView.z), range, maxErrorSqr);
        if (hit == null) return null;
        Vector3f point = rotation.transform(new Vector3f((float) hit.point().x, (float) hit.point().y,
                (float) hit.point().z));
        return new MapLootRenderer.AimResult(hit.errorSqr(), hit.distanceSqr(),
                center.add(point.x, point.y, point.z));
    }

    @Override
    public void render(CarryableEntity object, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Lifting before rotating makes the body turn about the same center point pickAim uses.
        pose.translate(0.0, object.bodyHeight(partial), 0.0);
        pose.mulPose(object.bodyRotation(partial));
        // Scale the item model and move its center onto the body origin.
        var profile = object.bodyProfile();
        float scale = profile.scale();
        pose.scale(scale, scale, scale);
        var center = profile.modelCenter();
        // Offsets are in sixteenths and applied after scaling: a model center of (8, 4, 8) gives
        // (0, 0.25, 0), which at scale 0.5 is 0.125 blocks in the world.
        pose.translate((8 - center.x) / 16, (8 - center.y) / 16, (8 - center.z) / 16);
        items.renderStatic(object.item(), ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, object.level(), object.getId());
        // Popping before super.render keeps whatever the base renderer draws, such as a name tag,
        // free of the body's scale and rotation.
        pose.popPose();
        super.render(object, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CarryableEntity object) {
        // Item model textures live in the block atlas, which the item model draws from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
