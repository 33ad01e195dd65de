package net.alnolia.left2mine.combat;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;

/** A carryable's id, model scale and how it reacts to damage. */
public enum CarryableKind
{
    PROPANE("propanetank", 0.8F)
    {
        /** Fire cooks it off slowly, any other source blows it at once. */
        @Override
        public int reactionDelay(DamageSource source)
        {
            // Returns ticks: fire gives 20 ticks (one second) of cook-off, anything else reacts
            // next tick.
            return source.is(DamageTypeTags.IS_FIRE) ? 20 : 1;
        }

        @Override
        public void react(CarryableEntity object)
        {
            ExplosiveBlast.detonate(object, false, null);
        }
    },
    GAS_CAN("gascan", 0.8F)
    {
        /** Reacts to any damage almost at once. */
        @Override
        public int reactionDelay(DamageSource source)
        {
            // Never negative, so every damage that reaches this arms a gas can.
            return 1;
        }

        @Override
        public void react(CarryableEntity object)
        {
            GasCanFire.ignite(object);
        }
    };

    public final String id;

    public final float modelScale;

    CarryableKind(String id, float modelScale)
    {
        this.id = id;
        this.modelScale = modelScale;
    }

    public Item item()
    {
        // Resolved through the registry on each call, so it is only valid after items are
        // registered.
        return CombatContent.CARRYABLES.get(this).get();
    }

    /** Negative ignores the damage, otherwise the delay in ticks before reacting. */
    public abstract int reactionDelay(DamageSource source);

    public abstract void react(CarryableEntity object);
}
