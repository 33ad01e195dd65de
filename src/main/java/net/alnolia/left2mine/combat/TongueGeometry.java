/*
 * Models the smoker tongue as a capsule of radius RADIUS around a segment, using pure static
 * functions with no shared state. attachment picks the victim-side end of the segment. hit finds
 * where a ray segment first comes within RADIUS of the tongue by taking the earliest of three
 * tests: a start already inside, the two end-cap spheres, and the side of the cylinder limited to
 * the segment's length. mesh builds an octagonal tube of triangles for drawing.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The smoker tongue as a capsule-shaped segment: hit tests against it and the
 * triangle mesh used to draw it.
 */
public final class TongueGeometry {
    public static final double RADIUS = 0.065D;

    public record Triangle(Vec3 a, Vec3 b, Vec3 c) {
    }

    private TongueGeometry() {
    }

    public static Vec3 attachment(SpecialInfected smoker, LivingEntity victim, float partial) {
        Vec3 foot = victim.getPosition(partial);
        // While this smoker holds this victim outside its smoke grace, the point is near the feet,
        // offset 0.2 along the restraint direction; otherwise it is 70% of the victim's height,
        // 1.26 above the feet for a height of 1.8.
        if (smoker.victimId() == victim.getId() && !smoker.smokeGrace()) {
            Vec3 offset = new Vec3(0.0D, 0.1D, 0.2D)
                    .yRot((float) Math.toRadians(-smoker.restraintAngle()));
            return foot.add(offset);
        }
        return foot.add(0.0D, victim.getBbHeight() * 0.7D, 0.0D);
    }

    /** First point where the ray from rayStart to rayEnd touches the tongue, if any. */
    public static Optional<Vec3> hit(Vec3 rayStart, Vec3 rayEnd, Vec3 tongueStart, Vec3 tongueEnd) {
        Vec3 axis = tongueEnd.subtract(tongueStart);
        Vec3 ray = rayEnd.subtract(rayStart);
        Vec3 relative = rayStart.subtract(tongueStart);
        double axisLength = axis.length();
        double rayLengthSqr = ray.lengthSqr();
        // Non-finite input or a tongue shorter than 1e-5, whose axis cannot be normalised, never
        // hits.
        if (!Double.isFinite(axisLength) || !Double.isFinite(rayLengthSqr)
                || !Double.isFinite(relative.lengthSqr()) || axisLength < 1.0E-5D) return Optional.empty();
        Vec3 direction = axis.scale(1.0D / axisLength);
        double relativeAlong = relative.dot(direction);
        double rayAlong = ray.dot(direction);
        // Clamping to the segment finds the nearest tongue point to rayStart; a start within
        // RADIUS is already inside, so rayStart is the hit.
        double clampedAlong = Math.max(0.0D, Math.min(axisLength, relativeAlong));
        if (rayStart.distanceToSqr(tongueStart.add(direction.scale(clampedAlong)))
                <= RADIUS * RADIUS) return Optional.of(rayStart);
        if (rayLengthSqr < 1.0E-12D) return Optional.empty();

        // Entry fractions for the end-cap spheres at both ends, or infinity when a cap is missed.
        double entry = Math.min(
                sphereHit(relative, ray, rayLengthSqr),
                sphereHit(rayStart.subtract(tongueEnd), ray, rayLengthSqr));
        // Parts perpendicular to the axis; |sideOffset + t * sideRay|^2 = RADIUS^2 becomes A t^2 +
        // 2B t + C = 0, hence the discriminant B^2 - AC.
        Vec3 sideRay = ray.subtract(direction.scale(rayAlong));
        Vec3 sideOffset = relative.subtract(direction.scale(relativeAlong));
        double quadraticA = sideRay.lengthSqr();
        double quadraticB = sideOffset.dot(sideRay);
        double quadraticC = sideOffset.lengthSqr() - RADIUS * RADIUS;
        double discriminant = quadraticB * quadraticB - quadraticA * quadraticC;
        // A near zero means the ray runs parallel to the axis, so only the caps can be hit.
        if (quadraticA > 1.0E-12D && discriminant >= 0.0D) {
            double root = Math.sqrt(discriminant);
            for (double side : new double[] {(-quadraticB - root) / quadraticA,
                    (-quadraticB + root) / quadraticA}) {
                double hitAlong = relativeAlong + side * rayAlong;
                // A side root counts only inside the ray segment and where it projects onto the
                // tongue's length; hits beyond the ends belong to the caps.
                if (side >= 0.0D && side <= 1.0D && hitAlong >= 0.0D && hitAlong <= axisLength) {
                    entry = Math.min(entry, side);
                }
            }
        }
        // entry stays infinite when nothing is hit, which gives an empty result.
        return entry <= 1.0D ? Optional.of(rayStart.add(ray.scale(entry))) : Optional.empty();
    }

    private static double sphereHit(Vec3 relative, Vec3 ray, double rayLengthSqr) {
        double along = relative.dot(ray);
        double remaining = relative.lengthSqr() - RADIUS * RADIUS;
        double discriminant = along * along - rayLengthSqr * remaining;
        if (discriminant < 0.0D) return Double.POSITIVE_INFINITY;
        // The smaller root is the entry; a negative one means the ray starts inside or past the
        // sphere, which the inside test handles.
        double entry = (-along - Math.sqrt(discriminant)) / rayLengthSqr;
        return entry >= 0.0D && entry <= 1.0D ? entry : Double.POSITIVE_INFINITY;
    }

    /** A closed eight-sided tube from the origin to the given delta. */
    public static List<Triangle> mesh(Vec3 transformedDelta) {
        // A zero-length or non-finite delta gives no triangles.
        if (!Double.isFinite(transformedDelta.lengthSqr())
                || transformedDelta.lengthSqr() < 1.0E-10D) return List.of();
        Vec3 axis = transformedDelta.normalize();
        // The seed must not be near parallel to the axis, or the cross product would vanish; a
        // mostly vertical axis (|y| >= 0.9) uses x instead of up.
        Vec3 seed = Math.abs(axis.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 first = axis.cross(seed).normalize().scale(RADIUS);
        // first and second are perpendicular to the axis and to each other, each RADIUS long,
        // spanning the ring plane.
        Vec3 second = axis.cross(first).normalize().scale(RADIUS);
        Vec3[] ring = new Vec3[8];
        for (int i = 0; i < ring.length; i++) {
            // Eight ring vertices 45 degrees apart.
            double angle = i * Math.PI / 4.0D;
            ring[i] = first.scale(Math.cos(angle)).add(second.scale(Math.sin(angle)));
        }
        var triangles = new ArrayList<Triangle>(32);
        for (int i = 0; i < ring.length; i++) {
            Vec3 start = ring[i];
            Vec3 next = ring[(i + 1) % ring.length];
            Vec3 distalStart = start.add(transformedDelta);
            Vec3 distalNext = next.add(transformedDelta);
            // Each ring step adds two side triangles and one triangle on each end cap, 8 * 4 = 32
            // in all; the two caps list their vertices in opposite order, so they face opposite
            // ways.
            triangles.add(new Triangle(start, next, distalStart));
            triangles.add(new Triangle(next, distalNext, distalStart));
            triangles.add(new Triangle(Vec3.ZERO, next, start));
            triangles.add(new Triangle(transformedDelta, distalStart, distalNext));
        }
        return triangles;
    }
}
