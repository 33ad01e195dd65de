/*
 * Produces procedural melee poses as hand position, shaft direction, edge direction and body yaw
 * from a swing's timing and angles. sample maps elapsed time onto a 0–925 timeline. From 0 to 100
 * it is windup, blending from IDLE into the start of the cut. From 100 to 300 it sweeps the cut
 * through 160 degrees, and from 300 on it recovers back to IDLE. fitHandle and orientation turn a
 * pose into a two-handed grip point and a model rotation.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Smooth three-phase melee swing: windup, cut and recovery. */
public final class MeleeAnimation {
    public record Pose(Vec3 hand, Vec3 shaft, Vec3 edge, double bodyYaw) {}

    public static final Pose IDLE = new Pose(new Vec3(-0.055, 0.46, -0.43),
            new Vec3(-0.72, -0.68, -0.14).normalize(), new Vec3(0, 0, -1), 0);

    public static Pose sample(MeleeSpec.Swing swing, double elapsedMs) {
        // Negative times and times at or past the cycle length give the resting pose.
        if (elapsedMs < 0 || elapsedMs >= swing.cycleMs()) return IDLE;
        // The cut lasts groups frames at 30 fps; 6 groups give 200 ms.
        double end = swing.windupMs() + swing.groups() * 1000.0 / 30.0;
        double time = elapsedMs < swing.windupMs() ? elapsedMs / Math.max(1, swing.windupMs()) * 100.0
                : elapsedMs < end ? 100.0 + (elapsedMs - swing.windupMs()) / (end - swing.windupMs()) * 200.0
                : 300.0 + (elapsedMs - end) / (swing.cycleMs() - end) * 625.0;
        // Sweep direction comes from whether yaw decreases or increases across the swing.
        double side = swing.startYaw() > swing.endYaw() ? 1.0 : -1.0;
        Pose start = cut(swing, side, 0.0);
        Pose finish = cut(swing, side, 1.0);
        return time < 100.0 ? blend(IDLE, start, smooth(time / 100.0))
                : time < 300.0 ? cut(swing, side, (time - 100.0) / 200.0)
                : blend(finish, IDLE, smooth((time - 380.0) / 545.0));
    }

    private static Pose cut(MeleeSpec.Swing swing, double side, double t) {
        // The sweep runs from -80 to +80 degrees and is mirrored by side.
        double angle = side * Math.toRadians(-80.0 + 160.0 * t);
        Vec3 shaft = new Vec3(Math.sin(angle), -0.14, -Math.cos(angle)).normalize();
        Vec3 edge = new Vec3(side * Math.cos(angle), 0, side * Math.sin(angle));
        // The hand pushes forward most at mid-cut, reaching -0.59 when t is 0.5.
        Vec3 hand = new Vec3(Math.sin(angle) * 0.5, 0.2 + 0.05 * t, -0.24 - 0.35 * Math.sin(Math.PI * t));
        if (swing.startPitch() != 0 || swing.endPitch() != 0) {
            double pitch = Math.toRadians(swing.pitch(t));
            // The change in pitch is spread over the 160-degree sweep, so the edge follows the
            // shaft's vertical motion.
            double pitchSlope = Math.toRadians(swing.endPitch() - swing.startPitch()) / Math.toRadians(160.0);
            shaft = new Vec3(Math.sin(angle) * Math.cos(pitch), Math.sin(pitch), -Math.cos(angle) * Math.cos(pitch));
            edge = new Vec3(side * Math.cos(angle) * Math.cos(pitch) - Math.sin(angle) * Math.sin(pitch) * pitchSlope,
                    Math.cos(pitch) * pitchSlope, side * Math.sin(angle) * Math.cos(pitch) + Math.cos(angle) * Math.sin(pitch) * pitchSlope).normalize();
            hand = hand.add(0, Math.sin(pitch) * 0.3, 0);
        }
        // The body turns against the blade at 70 percent of the sweep angle.
        return new Pose(hand, shaft, edge, -angle * 0.7);
    }

    private static Pose blend(Pose from, Pose to, double t) {
        if (t <= 0) return from;
        if (t >= 1) return to;
        // Lerped directions are renormalised because linear blends shorten unit vectors.
        return new Pose(from.hand.lerp(to.hand, t), from.shaft.lerp(to.shaft, t).normalize(),
                from.edge.lerp(to.edge, t).normalize(), from.bodyYaw + (to.bodyYaw - from.bodyYaw) * t);
    }

    /** Places the handle on the circle reachable by both arms, nearest the desired point. */
    public static Vec3 fitHandle(Vec3 desired, Vec3 shaft, Vec3 mainShoulder, Vec3 supportShoulder, double armLength, double spacing) {
        Vec3 support = supportShoulder.add(shaft.scale(spacing));
        Vec3 axis = support.subtract(mainShoulder);
        Vec3 axisUnit = axis.normalize();
        Vec3 centre = mainShoulder.add(support).scale(0.5);
        Vec3 toDesired = desired.subtract(centre);
        Vec3 outward = toDesired.subtract(axisUnit.scale(toDesired.dot(axisUnit)));
        // When the desired point lies on the shoulder axis, a forward-facing vector perpendicular
        // to the axis is used instead.
        if (outward.lengthSqr() < 1.0E-8) outward = new Vec3(0, 0, -1).subtract(axisUnit.scale(-axisUnit.z));
        // The radius is sqrt(arm² − (d/2)²), so arm 0.6 and d 0.4 give about 0.566; shoulders too
        // far apart give 0.
        double radius = Math.sqrt(Math.max(0.0, armLength * armLength - axis.lengthSqr() * 0.25));
        return centre.add(outward.normalize().scale(radius));
    }

    /** Local -X is the cutting direction and local +Y is the grip. */
    public static Quaternionf orientation(Vec3 shaft, Vec3 cuttingDirection) {
        // Removes the shaft component so the edge is perpendicular to it before building the
        // basis.
        Vec3 edge = cuttingDirection.subtract(shaft.scale(cuttingDirection.dot(shaft))).normalize();
        Vec3 x = edge.scale(-1);
        Vec3 z = x.cross(shaft).normalize();
        return new Quaternionf().setFromNormalized(new Matrix3f(
                (float) x.x, (float) x.y, (float) x.z, (float) shaft.x, (float) shaft.y, (float) shaft.z,
                (float) z.x, (float) z.y, (float) z.z));
    }

    /**
     * Clamped smoothstep: zero slope at both ends, and 0.5 maps to 0.5.
     */
    private static double smooth(double t) { t = Math.clamp(t, 0, 1); return t * t * (3 - 2 * t); }
    private MeleeAnimation() {}
}
