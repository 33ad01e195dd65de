/*
 * Decides whether an actor may take an item. The eye-to-point block clip runs first, and a hit
 * counts as cover only when it lies clearly in front of the target point. A contact point is then
 * accepted only inside the item's rotated bounding box, read from its current pose, with an 0.08
 * margin on every axis.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pickup acceptance sees solid cover first, then accepts contact on the rendered item model. */
public final class PickupSight {
	public static boolean visible(LivingEntity actor, Vec3 point) {
		Vec3 eye = actor.getEyePosition();
		BlockHitResult hit = actor.level().clip(new ClipContext(eye, point, ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE, actor));
		// A block hit within 0.08 of the target still passes, so a point lying on a block face is
		// not hidden by that same block.
		return hit.getType() != HitResult.Type.BLOCK || eye.distanceTo(hit.getLocation()) + 0.08 >= eye.distanceTo(point);
	}

	static boolean onModel(MapLoot loot, Vec3 point) {
		return onModel(point, loot.position().add(0, loot.bodyHeight(1), 0), loot.bodyRotation(1), loot.bodyProfile().half());
	}

	static boolean onModel(CarryableEntity object, Vec3 point) {
		return onModel(point, object.position().add(0, object.bodyHeight(1), 0), object.bodyRotation(1), object.bodyProfile().half());
	}

	private static boolean onModel(Vec3 point, Vec3 center, Quaternionf rotation, Vec3 half) {
		// Rejects NaN or infinite points before the box test.
		if (!Double.isFinite(point.lengthSqr())) return false;
		Vec3 local = point.subtract(center);
		// For a unit quaternion the conjugate is the inverse rotation, so v is the point in the
		// model's unrotated frame and can be compared with the half extents.
		Vector3f v = rotation.conjugate().transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
		return Math.abs(v.x) <= half.x + 0.08
				&& Math.abs(v.y) <= half.y + 0.08
				&& Math.abs(v.z) <= half.z + 0.08;
	}

	private PickupSight() {}
}
