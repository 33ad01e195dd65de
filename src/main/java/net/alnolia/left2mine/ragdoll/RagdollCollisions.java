/*
 * Sweeps ragdoll boxes against the world one axis at a time so a move stops at the first contact
 * instead of passing through blocks. The World interface supplies block geometry, with in adapting
 * a Level. clip uses the game's Shapes.collide on VoxelShapes, while clipBoxes runs the same sweep
 * on plain AABBs through clipAxis. Both resolve Y first, then the horizontal axis with the larger
 * move, then the other, moving the box after each step so later axes test from the new position.
 */
package net.alnolia.left2mine.ragdoll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RagdollCollisions {
    /**
     * Implementations only need blocks; boxes flattens every shape into its AABBs, and loaded
     * defaults to true, so a World that does not override it counts as fully loaded.
     */
    public interface World {
        List<VoxelShape> blocks(AABB area);

        default List<AABB> boxes(AABB area) {
            List<AABB> boxes = new ArrayList<>();
            for (VoxelShape shape : blocks(area)) {
                boxes.addAll(shape.toAabbs());
            }
            return boxes;
        }

        default boolean loaded(AABB area) {
            return true;
        }
    }

    private RagdollCollisions() {
    }

    public static World in(Level level) {
        return new World() {
            @Override
            public List<VoxelShape> blocks(AABB area) {
                List<VoxelShape> shapes = new ArrayList<>();
                // A null entity asks for block collisions with no entity context.
                level.getBlockCollisions(null, area).forEach(shapes::add);
                return shapes;
            }

            @Override
            public boolean loaded(AABB area) {
                // Bounds become chunk coordinates by shifting block coordinates right by 4, which
                // floors negatives too (block -1 is chunk -1); every chunk spanned in x and z must
                // be present.
                int minX = BlockPos.containing(area.minX, 0.0D, 0.0D).getX() >> 4;
                int maxX = BlockPos.containing(area.maxX, 0.0D, 0.0D).getX() >> 4;
                int minZ = BlockPos.containing(0.0D, 0.0D, area.minZ).getZ() >> 4;
                int maxZ = BlockPos.containing(0.0D, 0.0D, area.maxZ).getZ() >> 4;
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (!level.hasChunk(x, z)) {
                            return false;
                        }
                    }
                }
                // Also rejects a box whose top lies more than 4 blocks below the world's minimum
                // build height.
                return area.maxY >= level.getMinBuildHeight() - 4;
            }
        };
    }

    public static Vec3 clip(AABB box, Vec3 delta, List<VoxelShape> blocks) {
        double y = Shapes.collide(Direction.Axis.Y, box, blocks, delta.y);
        box = box.move(0.0D, y, 0.0D);
        // When |x| equals |z|, x goes first.
        boolean xFirst = Math.abs(delta.x) < Math.abs(delta.z);
        double x = delta.x;
        double z = delta.z;
        if (xFirst) {
            z = Shapes.collide(Direction.Axis.Z, box, blocks, z);
            box = box.move(0.0D, 0.0D, z);
        }
        x = Shapes.collide(Direction.Axis.X, box, blocks, x);
        box = box.move(x, 0.0D, 0.0D);
        if (!xFirst) {
            z = Shapes.collide(Direction.Axis.Z, box, blocks, z);
        }
        return new Vec3(x, y, z);
    }

    /**
     * Same order as clip, but the box is tracked as six doubles and tested against a flat AABB
     * list; axis codes are 0 for x, 1 for y and 2 for z.
     */
    public static Vec3 clipBoxes(AABB box, Vec3 delta, List<AABB> colliders) {
        double minX = box.minX;
        double maxX = box.maxX;
        double minY = box.minY;
        double maxY = box.maxY;
        double minZ = box.minZ;
        double maxZ = box.maxZ;

        double y = clipAxis(minY, maxY, minX, maxX, minZ, maxZ, delta.y, colliders, 1);
        minY += y;
        maxY += y;
        boolean xFirst = Math.abs(delta.x) < Math.abs(delta.z);
        double x = delta.x;
        double z = delta.z;
        if (xFirst) {
            z = clipAxis(minZ, maxZ, minX, maxX, minY, maxY, z, colliders, 2);
            minZ += z;
            maxZ += z;
        }
        x = clipAxis(minX, maxX, minY, maxY, minZ, maxZ, x, colliders, 0);
        minX += x;
        maxX += x;
        if (!xFirst) {
            z = clipAxis(minZ, maxZ, minX, maxX, minY, maxY, z, colliders, 2);
        }
        return new Vec3(x, y, z);
    }

    /**
     * Shortens delta so the interval min..max on the moving axis stops at the nearest collider
     * face ahead of it. The cross parameters are the box's extent on the other two axes, in x,z
     * order for y, y,z for x and x,y for z.
     */
    private static double clipAxis(
            double min,
            double max,
            double crossMinA,
            double crossMaxA,
            double crossMinB,
            double crossMaxB,
            double delta,
            List<AABB> colliders,
            int axis
    ) {
        // Moves under 1e-7 count as no move.
        if (Math.abs(delta) < 1.0E-7D) {
            return 0.0D;
        }

        for (AABB collider : colliders) {
            double minimum = axis == 0 ? collider.minX : axis == 1 ? collider.minY : collider.minZ;
            double maximum = axis == 0 ? collider.maxX : axis == 1 ? collider.maxY : collider.maxZ;
            double crossA0 = axis == 0 ? collider.minY : collider.minX;
            double crossA1 = axis == 0 ? collider.maxY : collider.maxX;
            double crossB0 = axis == 2 ? collider.minY : collider.minZ;
            double crossB1 = axis == 2 ? collider.maxY : collider.maxZ;
            // A collider that only touches or misses on either cross axis, within a 1e-7 margin,
            // cannot block this move.
            if (crossMaxA <= crossA0 + 1.0E-7D || crossMinA >= crossA1 - 1.0E-7D
                    || crossMaxB <= crossB0 + 1.0E-7D || crossMinB >= crossB1 - 1.0E-7D) {
                continue;
            }
            // Only colliders wholly ahead in the move direction shorten it, never past zero; one
            // already overlapping the box does not stop it. E.g. max 1.0, collider min 1.3, delta
            // 0.5 clips to 0.3.
            if (delta > 0.0D && max <= minimum + 1.0E-7D) {
                delta = Math.min(delta, Math.max(0.0D, minimum - max));
            } else if (delta < 0.0D && min >= maximum - 1.0E-7D) {
                delta = Math.max(delta, Math.min(0.0D, maximum - min));
            }
        }
        return delta;
    }
}
