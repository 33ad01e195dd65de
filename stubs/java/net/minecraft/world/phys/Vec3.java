// Stand-in for Minecraft Vec3: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
    private static final float RAD = (float) (Math.PI / 180.0);
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(final Vec3i pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atCenterOf(final Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(final Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /**
     * Uses exact Math.sin and Math.cos, whereas Minecraft takes these through Mth's lookup table,
     * so results can differ from the game's in the low digits; xRot and yRot below do the same.
     */
    public static Vec3 directionFromRotation(final float xRot, final float yRot) {
        final float cy = (float) Math.cos(-yRot * RAD - Math.PI);
        final float sy = (float) Math.sin(-yRot * RAD - Math.PI);
        final float cx = (float) -Math.cos(-xRot * RAD);
        final float sx = (float) Math.sin(-xRot * RAD);
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public Vec3 normalize() {
        final double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(final Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 cross(final Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public Vec3 subtract(final Vec3 o) {
        return subtract(o.x, o.y, o.z);
    }

    public Vec3 subtract(final double dx, final double dy, final double dz) {
        return add(-dx, -dy, -dz);
    }

    public Vec3 add(final Vec3 o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3 add(final double dx, final double dy, final double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public double distanceTo(final Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public double distanceToSqr(final Vec3 o) {
        return distanceToSqr(o.x, o.y, o.z);
    }

    public double distanceToSqr(final double px, final double py, final double pz) {
        final double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 scale(final double f) {
        return multiply(f, f, f);
    }

    public Vec3 multiply(final Vec3 o) {
        return multiply(o.x, o.y, o.z);
    }

    public Vec3 multiply(final double fx, final double fy, final double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(horizontalDistanceSqr());
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    public Vec3 lerp(final Vec3 to, final double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public Vec3 xRot(final float angle) {
        final double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    public Vec3 yRot(final float angle) {
        final double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    @Override
    public final double x() {
        return x;
    }

    @Override
    public final double y() {
        return y;
    }

    @Override
    public final double z() {
        return z;
    }

    public boolean closerThan(final Position other, final double distance) {
        return distanceToSqr(other.x(), other.y(), other.z()) < distance * distance;
    }

    public Vector3f toVector3f() {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        h = 31 * h + Double.doubleToLongBits(y);
        h = 31 * h + Double.doubleToLongBits(z);
        return (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
