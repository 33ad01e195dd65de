// Stand-in for Minecraft Sensing: only the members this mod calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(final Mob mob) {
        this.mob = mob;
    }

    public void tick() {
        seen.clear();
        unseen.clear();
    }

    /** Line of sight, remembered until the next tick. */
    public boolean hasLineOfSight(final Entity entity) {
        final int id = entity.getId();
        if (seen.contains(id)) {
            return true;
        }
        if (unseen.contains(id)) {
            return false;
        }
        final boolean visible = mob.hasLineOfSight(entity);
        (visible ? seen : unseen).add(id);
        return visible;
    }
}
