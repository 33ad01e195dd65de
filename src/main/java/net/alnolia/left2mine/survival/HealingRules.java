/*
 * Holds medical arithmetic as pure functions, plus the stored medkit duration that HealingItem
 * reads. Health values are on a 20-point scale.
 */
package net.alnolia.left2mine.survival;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Medical arithmetic for medkits, pills and temporary health decay. */
public final class HealingRules {
    public static final int MEDKIT_TICKS = 100;
    public static final int DECAY_TICKS = 400;
    public static final int BLEED_TICKS = 20;
    public static final float BLEED_PER_INTERVAL = 0.6F;

    public static void beginMedkit(LivingEntity actor) {
        // Adrenaline halves the medkit to 50 ticks.
        SurvivorState.data(actor).putInt("medkitDuration", Adrenaline.active(actor) ? MEDKIT_TICKS / 2 : MEDKIT_TICKS);
    }

    public static int medkitDuration(LivingEntity actor) {
        int duration = SurvivorState.data(actor).getInt("medkitDuration");
        // Any stored value other than 50, including 0 when the key is absent, gives 100.
        return duration == MEDKIT_TICKS / 2 ? duration : MEDKIT_TICKS;
    }

    public record Health(float permanent, float temporary) {}

    /**
     * Heals 80% of missing health, rounded up, and removes the same amount of temporary health.
     * Health 6, absorption 10, max 20: ceil(14 × 0.8) = 12, giving permanent 18 and temporary
     * max(0, 10 − 12) = 0.
     */
    public static Health medkit(float health, float sharedAbsorption, float maximum) {
        float healed = (float) Math.ceil(Math.max(0F, maximum - health) * .8F);
        return new Health(Math.min(maximum, health + healed), Mth.clamp(sharedAbsorption - healed, 0F, 20F));
    }

    public static float pills(float health, float sharedAbsorption) {
        // Health 8, absorption 3: min(13, 12) = 12. Health 15, absorption 0: min(10, 5) = 5.
        return (float) Math.ceil(Math.min(sharedAbsorption + 10F, Math.max(0F, 20F - health)));
    }

    /**
     * Removes one point per call, never going below zero.
     */
    public static float decay(float sharedAbsorption) { return Math.max(0F, sharedAbsorption - 1F); }

    private HealingRules() {}
}
