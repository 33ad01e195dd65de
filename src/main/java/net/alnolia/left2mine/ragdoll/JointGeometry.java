/*
 * Vector geometry for ragdoll joints: cone limits a direction to a cone around a rest axis, and
 * closest finds the nearest points between two line segments. Both work on plain Vec3 values with
 * no shared state.
 */
package net.alnolia.left2mine.ragdoll;

import net.minecraft.world.phys.Vec3;

final class JointGeometry {
    private JointGeometry() {
    }

    static Vec3 cone(Vec3 local, Vec3 restAxis, double cosHalfAngle) {
        double length = local.length();
        // A near-zero vector has no direction to limit, so it is returned as is.
        if (length < 1.0E-8D) {
            return local;
        }
        Vec3 direction = local.scale(1.0D / length);
        Vec3 axis = restAxis.normalize();
        double dot = direction.dot(axis);
        if (dot >= cosHalfAngle) {
            return local;
        }
        // Keeps the side the vector leans toward but puts it on the cone's edge at its original
        // length; e.g. cosHalfAngle 0.5 gives axis*0.5 plus tangent*0.866, 60 degrees off the
        // axis.
        Vec3 tangent = direction.subtract(axis.scale(dot));
        // A direction exactly opposite the axis leaves no tangent, so a perpendicular is made by
        // crossing with a unit vector not parallel to the axis.
        if (tangent.lengthSqr() < 1.0E-10D) {
            Vec3 anchor = Math.abs(axis.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            tangent = axis.cross(anchor);
        }
        tangent = tangent.normalize();
        return axis.scale(cosHalfAngle)
                .add(tangent.scale(Math.sqrt(1.0D - cosHalfAngle * cosHalfAngle)))
                .scale(length);
    }

    /**
     * Fractions along segments a and b (0 to 1) and the vector from b's closest point to a's.
     */
    record Closest(double a, double b, Vec3 delta) {
    }

    static Closest closest(Vec3 a0, Vec3 a1, Vec3 b0, Vec3 b1) {
        Vec3 a = a1.subtract(a0);
        Vec3 b = b1.subtract(b0);
        Vec3 r = a0.subtract(b0);
        double aa = a.lengthSqr();
        double ab = a.dot(b);
        double bb = b.lengthSqr();
        double ar = a.dot(r);
        double br = b.dot(r);
        double sa;
        double sb;
        // A degenerate segment collapses to its start point and the other segment is projected
        // onto it.
        if (aa < 1.0E-10D) {
            sa = 0.0D;
            sb = bb < 1.0E-10D ? 0.0D : Math.clamp(br / bb, 0.0D, 1.0D);
        } else if (bb < 1.0E-10D) {
            sb = 0.0D;
            sa = Math.clamp(-ar / aa, 0.0D, 1.0D);
        } else {
            // Near-parallel segments start with sa 0; when sb falls outside 0..1 it is clamped and
            // sa recomputed against that end.
            double denominator = aa * bb - ab * ab;
            sa = denominator > 1.0E-10D
                    ? Math.clamp((ab * br - bb * ar) / denominator, 0.0D, 1.0D)
                    : 0.0D;
            sb = (ab * sa + br) / bb;
            if (sb < 0.0D) {
                sb = 0.0D;
                sa = Math.clamp(-ar / aa, 0.0D, 1.0D);
            } else if (sb > 1.0D) {
                sb = 1.0D;
                sa = Math.clamp((ab - ar) / aa, 0.0D, 1.0D);
            }
        }
        Vec3 pa = a0.add(a.scale(sa));
        Vec3 pb = b0.add(b.scale(sb));
        return new Closest(sa, sb, pa.subtract(pb));
    }
}
