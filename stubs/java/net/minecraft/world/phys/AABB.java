// Stand-in for Minecraft AABB: only the members this mod calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(final BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(final Vec3 a, final Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABB inflate(final double x, final double y, final double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(final double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(final double amount) {
        return inflate(-amount);
    }

    public AABB deflate(final double x, final double y, final double z) {
        return inflate(-x, -y, -z);
    }

    public AABB move(final double x, final double y, final double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(final Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public AABB move(final BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB expandTowards(final double x, final double y, final double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }

    public AABB expandTowards(final Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB minmax(final AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(final AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean intersects(final double x1, final double y1, final double z1, final double x2, final double y2,
            final double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean contains(final Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public boolean contains(final double x, final double y, final double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    /**
     * Unlike Minecraft, where a segment that starts inside the box crosses no entry face and gives
     * an empty result, this stub's slab test keeps the entry fraction at 0 for such a segment and
     * so returns the start point itself.
     */
    public Optional<Vec3> clip(final Vec3 from, final Vec3 to) {
        final double t = clipTime(from, to);
        return t < 0 ? Optional.empty() : Optional.of(from.lerp(to, t));
    }

    /**
     * For the same reason, a segment starting inside one of the boxes yields a hit at from here,
     * where Minecraft finds no entry face for that box and skips it; the result's inside flag is
     * always false.
     */
    public static BlockHitResult clip(final Iterable<AABB> boxes, final Vec3 from, final Vec3 to, final BlockPos pos) {
        AABB best = null;
        double bestT = 2.0;
        for (final AABB box : boxes) {
            final AABB moved = box.move(pos.getX(), pos.getY(), pos.getZ());
            final double t = moved.clipTime(from, to);
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = moved;
            }
        }
        if (best == null) {
            return null;
        }
        final Vec3 hit = from.lerp(to, bestT);
        return new BlockHitResult(hit, best.entryFace(from, hit), pos, false);
    }

    /** Slab test: the fraction of from->to where the segment enters this box, or -1. */
    private double clipTime(final Vec3 from, final Vec3 to) {
        double enter = 0.0, exit = 1.0;
        final double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        final double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) {
                    return -1;
                }
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            if (a > b) {
                final double s = a;
                a = b;
                b = s;
            }
            enter = Math.max(enter, a);
            exit = Math.min(exit, b);
            if (enter > exit) {
                return -1;
            }
        }
        return enter;
    }

    /** The face the segment from->to enters through (for hit results). */
    private Direction entryFace(final Vec3 from, final Vec3 hit) {
        final double e = 1.0E-7;
        if (Math.abs(hit.x - minX) < e && from.x <= minX) return Direction.WEST;
        if (Math.abs(hit.x - maxX) < e && from.x >= maxX) return Direction.EAST;
        if (Math.abs(hit.y - minY) < e && from.y <= minY) return Direction.DOWN;
        if (Math.abs(hit.y - maxY) < e && from.y >= maxY) return Direction.UP;
        if (Math.abs(hit.z - minZ) < e && from.z <= minZ) return Direction.NORTH;
        if (Math.abs(hit.z - maxZ) < e && from.z >= maxZ) return Direction.SOUTH;
        final Vec3 d = hit.subtract(getCenter());
        final double ax = Math.abs(d.x) / getXsize(), ay = Math.abs(d.y) / getYsize(), az = Math.abs(d.z) / getZsize();
        if (ax >= ay && ax >= az) return d.x < 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y < 0 ? Direction.DOWN : Direction.UP;
        return d.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    @Override
    public boolean equals(final Object o) {
        // Coordinates are compared with ==, so 0.0 equals -0.0 and NaN never equals itself;
        // Minecraft's AABB compares them with Double.compare, where the reverse holds.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX
                && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
