// Stand-in for Minecraft EntityGetter: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(clazz), box, filter);
    }

    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, entity -> !entity.isSpectator());
    }

    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        if (box.getSize() < 1.0E-7D) return List.of();
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7D),
                other -> !other.isSpectator() && (entity == null ? other.canBeCollidedWith() : entity.canCollideWith(other))))
            shapes.add(Shapes.create(other.getBoundingBox()));
        return shapes;
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (uuid.equals(player.getUUID())) return player;
        return null;
    }
}
