// Stand-in for Minecraft AgeableMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(final EntityType<? extends AgeableMob> type, final Level level) {
        super(type, level);
    }
}
