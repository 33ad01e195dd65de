// Stand-in for Minecraft EntityAnchorArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import java.util.function.BiFunction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet", (position, entity) -> position),
        EYES("eyes", (position, entity) -> new Vec3(position.x, position.y + entity.getEyeHeight(), position.z));

        private final String name;
        private final BiFunction<Vec3, Entity, Vec3> transform;

        Anchor(String name, BiFunction<Vec3, Entity, Vec3> transform) {
            this.name = name;
            this.transform = transform;
        }

        public Vec3 apply(Entity entity) {
            return transform.apply(entity.position(), entity);
        }
    }
}
