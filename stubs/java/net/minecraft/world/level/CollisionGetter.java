// Stand-in for Minecraft CollisionGetter: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    BlockGetter getChunkForCollisions(int chunkX, int chunkZ);

    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) if (!shape.isEmpty()) return false;
        if (!getEntityCollisions(entity, box).isEmpty()) return false;
        return entity == null || getWorldBorder().isWithinBounds(box);
    }

    /**
     * The shapes are gathered into a list before returning, unlike Minecraft, which yields them
     * lazily as the result is iterated.
     */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX - 1.0E-7D) - 1;
        int maxX = (int) Math.floor(box.maxX + 1.0E-7D) + 1;
        int minY = (int) Math.floor(box.minY - 1.0E-7D) - 1;
        int maxY = (int) Math.floor(box.maxY + 1.0E-7D) + 1;
        int minZ = (int) Math.floor(box.minZ - 1.0E-7D) - 1;
        int maxZ = (int) Math.floor(box.maxZ + 1.0E-7D) + 1;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockGetter chunk = getChunkForCollisions(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }
}
