/*
 * Holds an oriented box as a world centre, half extents and three world-space axes taken from a
 * quaternion, plus an axis-aligned outer bound that each query checks first to bail out early. The
 * overlap tests (penetration, exit, sweep) run the separating axis test over fifteen candidate
 * axes built by tests. clipPoint and support instead move points into a box's own frame, where
 * that box is axis-aligned. support lifts a copy of the box and sweeps it downward to confirm the
 * floor is close, then clips this box's lowered faces to the floor's extent to find contact
 * points.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A small oriented box, solved with the separating axis theorem in the body's
 * own basis.
 */
public final class ThrownBox {
    final Vec3 center;
    final Vec3 half;
    /**
     * local and world treat these as an orthonormal basis: local projects with dot products and
     * world sums scaled axes, so each undoes the other.
     */
    final Vec3[] axes;
    /** World-axis outer bound, for cheap broad-phase rejection. */
    final AABB bounds;
    /**
     * One-element list holding this box centred on the origin of its own frame, the shape
     * clipPoint hands to RagdollCollisions.clipBoxes.
     */
    private final List<AABB> local;

    public ThrownBox(Vec3 center, Vec3 half, Quaternionf rotation) {
        this.center = center;
        this.half = half;
        this.axes = new Vec3[] {rotate(rotation, 1, 0, 0), rotate(rotation, 0, 1, 0), rotate(rotation, 0, 0, 1)};
        Vec3 extent = ThrownBody.extent(half, rotation);
        this.bounds = new AABB(center.subtract(extent), center.add(extent));
        // The same box in its own frame is all clipping needs.
        this.local = List.of(new AABB(half.scale(-1), half));
    }

    public ThrownBox(AABB box) {
        // The identity quaternion leaves the axes as the world axes, so the oriented box matches
        // the given AABB.
        this(box.getCenter(), new Vec3(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2), new Quaternionf());
    }

    /**
     * Translated copy: it shares half, axes and the local list, and shifts both centre and bounds
     * by the same offset.
     */
    private ThrownBox(ThrownBox box, Vec3 offset) {
        this.center = box.center.add(offset);
        this.half = box.half;
        this.axes = box.axes;
        this.bounds = box.bounds.move(offset);
        this.local = box.local;
    }

    /** Rotates a body-space vector into world space. */
    private static Vec3 rotate(Quaternionf q, float x, float y, float z) {
        Vector3f v = q.transform(new Vector3f(x, y, z));
        return new Vec3(v.x, v.y, v.z);
    }

    private Vec3 local(Vec3 world) {
        return new Vec3(world.dot(axes[0]), world.dot(axes[1]), world.dot(axes[2]));
    }

    private Vec3 world(Vec3 local) {
        return axes[0].scale(local.x).add(axes[1].scale(local.y)).add(axes[2].scale(local.z));
    }

    /** Clips a point's motion against this box, working in the box's own frame. */
    Vec3 clipPoint(Vec3 start, Vec3 motion) {
        // AABB built from two corners orders them itself, so motion in any direction gives a valid
        // swept box.
        if (!this.bounds.intersects(new AABB(start, start.add(motion)))) return motion;
        // Only the start is offset by the centre; motion is a direction and is just rotated, then
        // the clipped result is rotated back.
        Vec3 origin = local(start.subtract(this.center));
        return world(RagdollCollisions.clipBoxes(new AABB(origin, origin), local(motion), this.local));
    }

    /**
     * Contact points where this box rests on the floor box: the faces of this box,
     * lowered slightly, are clipped against the floor box in its own frame.
     */
    List<Vec3> support(ThrownBox floor) {
        double overlap = 0.04D;
        AABB probe = this.bounds.expandTowards(0.0D, -overlap, 0.0D);
        if (!probe.intersects(floor.bounds)) return List.of();
        // The copy is raised 0.005 and swept down 0.045, so it reaches 0.04 below this box; a
        // result of 1 means no contact, and sweep also returns 1 when the copy already overlaps
        // the floor.
        var sweep = new ThrownBox(this, new Vec3(0.0D, 0.005D, 0.0D));
        if (sweep.sweep(floor, new Vec3(0.0D, -(overlap + 0.005D), 0.0D)) >= 1.0D) return List.of();

        // Bits 0, 1 and 2 of i pick the sign of x, y and z; for example i = 5 (binary 101) is (+x,
        // -y, +z). Each corner is lowered 0.04.
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = this.center.add(this.world(new Vec3(
                    (i & 1) == 0 ? -this.half.x : this.half.x,
                    (i & 2) == 0 ? -this.half.y : this.half.y,
                    (i & 4) == 0 ? -this.half.z : this.half.z
            ))).add(0.0D, -0.04D, 0.0D);
        }
        var result = new ArrayList<Vec3>();
        // Corner loops for the -x, +x, -y, +y, -z and +z faces; in {0, 4, 5, 1} for instance, bit
        // 1 is clear in every index, so it is the -y face.
        for (int[] facade : new int[][] {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}}) {
            List<Vec3> shape = new ArrayList<>();
            for (int index : facade) shape.add(floor.local(corners[index].subtract(floor.center)));
            // Clips each face polygon against the six slab planes of the floor box in turn,
            // stopping once nothing is left.
            for (int axis = 0; axis < 3 && !shape.isEmpty(); axis++) {
                for (int side : new int[] {-1, 1}) {
                    var clipped = new ArrayList<Vec3>();
                    double edge = (axis == 0 ? floor.half.x : axis == 1 ? floor.half.y : floor.half.z) + 0.0001D;
                    Vec3 previous = shape.getLast();
                    // Signed distance past the plane side * coordinate = edge, positive outside;
                    // starting from the last vertex handles the closing edge.
                    double previousDistance = component(previous, axis) * side - edge;
                    for (Vec3 current : shape) {
                        double distance = component(current, axis) * side - edge;
                        if ((previousDistance <= 0.0D) != (distance <= 0.0D)) {
                            // Edge crosses the plane: with previousDistance -0.2 and distance 0.3
                            // the fraction is 0.4, the point on the plane.
                            clipped.add(previous.lerp(current, previousDistance / (previousDistance - distance)));
                        }
                        if (distance <= 0.0D) clipped.add(current);
                        previous = current;
                        previousDistance = distance;
                    }
                    shape = clipped;
                    if (shape.isEmpty()) break;
                }
            }
            for (Vec3 exposed : shape) {
                // Raising by 0.04 undoes the lowering of the corners; vertices shared by
                // neighbouring faces can appear more than once.
                result.add(floor.center.add(floor.world(exposed)).add(0.0D, 0.04D, 0.0D));
            }
        }
        return result;
    }

    private static double component(Vec3 vector, int axis) {
        return axis == 0 ? vector.x : axis == 1 ? vector.y : vector.z;
    }

    /**
     * Half length of this box projected on a unit axis; with identity rotation and axis (1, 0, 0)
     * it is half.x.
     */
    private double radius(Vec3 axis) {
        return this.half.x * Math.abs(this.axes[0].dot(axis))
                + this.half.y * Math.abs(this.axes[1].dot(axis))
                + this.half.z * Math.abs(this.axes[2].dot(axis));
    }

    private Vec3[] tests(ThrownBox other) {
        var result = new Vec3[15];
        System.arraycopy(this.axes, 0, result, 0, 3);
        System.arraycopy(other.axes, 0, result, 3, 3);
        for (int i = 0; i < 3; i++) {
            // Cross products fill indexes 6 + 3i + j; parallel pairs give zero vectors, which
            // callers skip.
            for (int j = 0; j < 3; j++) result[6 + i * 3 + j] = this.axes[i].cross(other.axes[j]);
        }
        return result;
    }

    /** Shortest separating push, or null when the boxes are clear. */
    public Vec3 penetration(ThrownBox other) {
        if (!this.bounds.intersects(other.bounds)) return null;
        double depth = Double.POSITIVE_INFINITY;
        Vec3 axisOfDepth = null;
        Vec3 delta = this.center.subtract(other.center);
        for (Vec3 test : tests(other)) {
            if (test.lengthSqr() < 1.0E-10D) continue;
            Vec3 axis = test.scale(1.0D / Math.sqrt(test.lengthSqr()));
            double offset = delta.dot(axis);
            // An overlap at or below 1e-5 on any axis proves the boxes are apart, so one such axis
            // ends the test.
            double overlap = this.radius(axis) + other.radius(axis) - Math.abs(offset);
            if (overlap <= 1.0E-5D) return null;
            if (overlap < depth) {
                depth = overlap;
                // The sign of offset makes the push point from other toward this box.
                axisOfDepth = axis.scale(offset < 0 ? -1.0D : 1.0D);
            }
        }
        // The extra 1e-5 leaves the pushed box at overlap -1e-5 on that axis, which the 1e-5 check
        // above counts as clear.
        return axisOfDepth == null ? null : axisOfDepth.scale(depth + 1.0E-5D);
    }

    /** Distance to move along the direction until this box leaves the other one. */
    double exit(ThrownBox other, Vec3 direction) {
        double result = Double.POSITIVE_INFINITY;
        Vec3 delta = this.center.subtract(other.center);
        for (Vec3 test : tests(other)) {
            if (test.lengthSqr() < 1.0E-10D) continue;
            Vec3 axis = test.scale(1.0D / Math.sqrt(test.lengthSqr()));
            double speed = direction.dot(axis);
            if (Math.abs(speed) < 1.0E-8D) continue;
            double sum = this.radius(axis) + other.radius(axis);
            double offset = delta.dot(axis);
            // Distance, in multiples of direction, until the projected centre gap reaches sum on
            // the side the motion heads to; separating on one axis is enough, hence the minimum.
            result = Math.min(result, (Math.copySign(sum, speed) - offset) / speed);
        }
        return result + 1.0E-5D;
    }

    /** Swept clearance in {@code [0, 1]}; {@code 1} means no blocking contact. */
    double sweep(ThrownBox other, Vec3 motion) {
        if (!this.bounds.expandTowards(motion).inflate(0.00001D).intersects(other.bounds)) return 1.0D;
        double start = 0.0D;
        double end = 1.0D;
        Vec3 delta = this.center.subtract(other.center);
        boolean stillOverlapping = true;
        for (Vec3 test : tests(other)) {
            if (test.lengthSqr() < 1.0E-10D) continue;
            Vec3 axis = test.scale(1.0D / Math.sqrt(test.lengthSqr()));
            double sum = this.radius(axis) + other.radius(axis);
            double offset = delta.dot(axis);
            double speed = motion.dot(axis);
            // Any axis already separated at the start clears stillOverlapping; a box that overlaps
            // at the start gets 1.
            if (Math.abs(offset) >= sum - 1.0E-6D) stillOverlapping = false;
            if (Math.abs(speed) < 1.0E-10D) {
                if (Math.abs(offset) >= sum - 1.0E-6D) return 1.0D;
                continue;
            }
            // Times when offset + t * speed reaches -sum and +sum; with sum 1, offset 3, speed -4
            // they are 1 and 0.5, so the projections overlap for t in [0.5, 1].
            double first = (-sum - offset) / speed;
            double second = (sum - offset) / speed;
            start = Math.max(start, Math.min(first, second));
            end = Math.min(end, Math.max(first, second));
            // The latest entry and earliest exit over all axes bound the shared contact interval;
            // if it is empty or ends before t = 0, the motion is clear.
            if (start >= end || end <= 0.0D) return 1.0D;
        }
        return stillOverlapping ? 1.0D : Math.clamp(start, 0.0D, 1.0D);
    }
}
