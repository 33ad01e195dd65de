// Stand-in for Minecraft VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape is a list of boxes in block-local coordinates. */
public abstract class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double min(final Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (final AABB box : boxes) {
            min = Math.min(min, axis == Direction.Axis.X ? box.minX : axis == Direction.Axis.Y ? box.minY : box.minZ);
        }
        return min;
    }

    public double max(final Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (final AABB box : boxes) {
            max = Math.max(max, axis == Direction.Axis.X ? box.maxX : axis == Direction.Axis.Y ? box.maxY : box.maxZ);
        }
        return max;
    }

    /**
     * An empty shape gives a zero-size box at the origin here; Minecraft's bounds throws
     * UnsupportedOperationException for an empty shape.
     */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        AABB all = boxes.get(0);
        for (final AABB box : boxes) {
            all = all.minmax(box);
        }
        return all;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(final double x, final double y, final double z) {
        return Shapes.of(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    public void forAllBoxes(final Shapes.DoubleLineConsumer consumer) {
        for (final AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    public void forAllEdges(final Shapes.DoubleLineConsumer consumer) {
        forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
            final double[][] c = {{x1, y1, z1}, {x2, y1, z1}, {x1, y2, z1}, {x2, y2, z1},
                {x1, y1, z2}, {x2, y1, z2}, {x1, y2, z2}, {x2, y2, z2}};
            for (int a = 0; a < 8; a++) {
                for (final int bit : new int[] {1, 2, 4}) {
                    if ((a & bit) == 0) {
                        final double[] p = c[a], q = c[a | bit];
                        consumer.consume(p[0], p[1], p[2], q[0], q[1], q[2]);
                    }
                }
            }
        });
    }

    /**
     * Minecraft returns a hit at from with inside set when from lies within the shape; this stub's
     * hit there, via AABB.clip, always has inside false.
     */
    public BlockHitResult clip(final Vec3 from, final Vec3 to, final BlockPos pos) {
        return isEmpty() ? null : AABB.clip(boxes, from, to, pos);
    }

    /** How far a box moving along the axis can go before it touches this shape. */
    public double collide(final Direction.Axis axis, final AABB moving, double delta) {
        for (final AABB b : boxes) {
            if (Math.abs(delta) < 1.0E-7) {
                return 0.0;
            }
            delta = Shapes.clamp(axis, moving, b, delta);
        }
        return delta;
    }
}
