// Stand-in for Minecraft Shapes: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    static VoxelShape of(final List<AABB> boxes) {
        return new VoxelShape(boxes) {
        };
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Minecraft's Shapes.box throws IllegalArgumentException when a min value exceeds its max;
     * here the AABB constructor silently swaps them.
     */
    public static VoxelShape box(final double x1, final double y1, final double z1, final double x2, final double y2,
            final double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(final AABB box) {
        return of(List.of(box));
    }

    /**
     * Only concatenates the box lists, so overlapping or duplicate boxes stay separate in toAabbs;
     * Minecraft's or merges the two voxel shapes.
     */
    public static VoxelShape or(final VoxelShape first, final VoxelShape second) {
        final List<AABB> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return of(boxes);
    }

    public static double collide(final Direction.Axis axis, final AABB moving, final Iterable<VoxelShape> shapes,
            double delta) {
        for (final VoxelShape shape : shapes) {
            if (Math.abs(delta) < 1.0E-7) {
                return 0.0;
            }
            delta = shape.collide(axis, moving, delta);
        }
        return delta;
    }

    /** Limits delta so that moving does not enter b along the axis. */
    static double clamp(final Direction.Axis axis, final AABB moving, final AABB b, final double delta) {
        final double e = 1.0E-7;
        final boolean overlapX = moving.maxX - e > b.minX && moving.minX + e < b.maxX;
        final boolean overlapY = moving.maxY - e > b.minY && moving.minY + e < b.maxY;
        final boolean overlapZ = moving.maxZ - e > b.minZ && moving.minZ + e < b.maxZ;
        final double lo, hi, bLo, bHi;
        switch (axis) {
            case X -> {
                if (!overlapY || !overlapZ) return delta;
                lo = moving.minX; hi = moving.maxX; bLo = b.minX; bHi = b.maxX;
            }
            case Y -> {
                if (!overlapX || !overlapZ) return delta;
                lo = moving.minY; hi = moving.maxY; bLo = b.minY; bHi = b.maxY;
            }
            default -> {
                if (!overlapX || !overlapY) return delta;
                lo = moving.minZ; hi = moving.maxZ; bLo = b.minZ; bHi = b.maxZ;
            }
        }
        if (delta > 0 && hi <= bLo + e) {
            return Math.min(delta, bLo - hi);
        }
        if (delta < 0 && lo >= bHi - e) {
            return Math.max(delta, bHi - lo);
        }
        return delta;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
