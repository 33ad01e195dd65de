/*
 * Client config spec for blood effects, made of one amount level and two caps, plus helpers that
 * turn an amount level into whether particles or splatter decals show for a hit or a death.
 */
package net.alnolia.left2mine.blood;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BloodSettings {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue AMOUNT;
    public static final ModConfigSpec.IntValue MAX_DECALS;
    public static final ModConfigSpec.IntValue MAX_PARTICLES;

    static {
        var builder = new ModConfigSpec.Builder();
        AMOUNT = builder
            .comment("Blood effects: 0 off; 1 death only; 2 hit particles and death effects; 3 hit/death particles and splatters.")
            .defineInRange("bloodAmount", 3, 0, 3);
        MAX_DECALS = builder
            .comment("Maximum splatter patches. Oldest patches are replaced first; each fades over 45 seconds.")
            .defineInRange("maxBloodDecals", 256, 0, 1024);
        MAX_PARTICLES = builder
            .comment("Maximum airborne blood particles. Colliding droplets disappear immediately.")
            .defineInRange("maxBloodParticles", 1024, 0, 4096);
        SPEC = builder.build();
    }

    /**
     * Deaths need level 1; hits need level 2 for particles and 3 for decals, so at level 2 a hit
     * shows particles but no decals.
     */
    public static boolean particles(int amount, boolean death) {
        return amount >= (death ? 1 : 2);
    }

    public static boolean decals(int amount, boolean death) {
        return amount >= (death ? 1 : 3);
    }

    private BloodSettings() {
    }
}
