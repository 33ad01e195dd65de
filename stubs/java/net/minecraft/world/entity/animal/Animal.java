// Stand-in for Minecraft Animal: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(final EntityType<? extends Animal> type, final Level level) {
        super(type, level);
    }
}
