// Stand-in for Minecraft CollisionContext: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(final Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
