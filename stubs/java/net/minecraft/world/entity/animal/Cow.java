// Stand-in for Minecraft Cow: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(final EntityType<? extends Cow> type, final Level level) {
        super(type, level);
    }
}
