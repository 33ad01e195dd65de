// Stand-in for NeoForge LivingDamageEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    private LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float newDamage;
        private final Map<DamageContainer.Reduction, Float> reductions = new EnumMap<>(DamageContainer.Reduction.class);

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.source = container.getSource();
            this.newDamage = container.getNewDamage();
            for (DamageContainer.Reduction type : DamageContainer.Reduction.values()) reductions.put(type, container.getReduction(type));
        }

        public DamageSource getSource() {
            return source;
        }

        public float getNewDamage() {
            return newDamage;
        }

        public float getReduction(DamageContainer.Reduction type) {
            return reductions.get(type);
        }
    }
}
