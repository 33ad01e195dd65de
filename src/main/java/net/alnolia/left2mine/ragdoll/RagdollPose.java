/*
 * Builds the render rotation of each ragdoll part from the body's interpolated joint points.
 * partRotation takes the part's start-to-end axis and the left-minus-right hip vector, and
 * rotation turns that pair into an orthonormal frame and a quaternion. A head that is still
 * attached is tilted from the torso's downward axis toward its own direction (limited by
 * JointGeometry.cone) and composed on top of the torso frame.
 */
package net.alnolia.left2mine.ragdoll;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Render orientation math for ragdoll parts. */
public final class RagdollPose {
	/** Scale that shrinks by 1/4096 per layer. */
	public static float depthScale(int layer) {
		return 1.0F - layer / 4096.0F;
	}

	/** Orientation of a part from its start to its end point; a head still attached (part 5 not severed) follows the torso's axis. */
	public static Quaternionf partRotation(RagdollBody body, int start, int end, boolean head, int part, float partial) {
		start = body.partStart(part, start);
		Vec3 side = body.renderPoint(RagdollBody.LEFT_HIP, partial).subtract(body.renderPoint(RagdollBody.RIGHT_HIP, partial));
		side = body.partSide(part, partial, side);
		Vec3 direction = body.renderPoint(end, partial).subtract(body.renderPoint(start, partial));
		if (head && !body.severed(Dismemberment.HEAD)) {
			Vec3 torsoDown = body.renderPoint(RagdollBody.PELVIS, partial).subtract(body.renderPoint(RagdollBody.NECK, partial));
			Vec3 limited = JointGeometry.cone(direction.scale(-1.0), torsoDown, 0.0);
			if (torsoDown.lengthSqr() > 1.0e-12 && limited.lengthSqr() > 1.0e-12) {
				// The torso frame is applied first, then the extra turn that carries torso-down
				// onto the limited head axis.
				return new Quaternionf().rotationTo(vector(torsoDown.normalize()), vector(limited.normalize())).mul(rotation(torsoDown, side));
			}
		}
		return rotation(head ? direction.scale(-1.0) : direction, side);
	}

	public static Quaternionf rotation(Vec3 down, Vec3 right) {
		Vec3 y = down.lengthSqr() < 1.0e-12 ? new Vec3(0, -1, 0) : down.normalize();
		// Removing right's component along y keeps x perpendicular to y, so the three columns are
		// orthonormal, as setFromNormalized expects.
		Vec3 x = right.subtract(y.scale(right.dot(y)));
		// When right is parallel to down, for example down (1,0,0) and right (2,0,0), x collapses
		// to zero. Because |y.x| = 1 is not below 0.9, (0,0,1) is projected instead.
		if (x.lengthSqr() < 1.0e-12) {
			Vec3 fallback = Math.abs(y.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
			x = fallback.subtract(y.scale(fallback.dot(y)));
		}
		x = x.normalize();
		Vec3 z = x.cross(y).normalize();
		return new Quaternionf().setFromNormalized(new Matrix3f(vector(x), vector(y), vector(z)));
	}

	private static Vector3f vector(Vec3 p) {return new Vector3f((float) p.x, (float) p.y, (float) p.z);}

	private RagdollPose() {
	}
}
