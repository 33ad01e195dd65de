/*
 * Holds jockey timings, movement speeds and pure helpers that decide when a jockey may leap, what
 * launch velocity it gets, and how the victim's resist input is mixed into the ride motion.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.phys.Vec3;

public final class JockeyRules {
    public static final int WINDUP = 4;
    public static final int MISS_RECOVERY = 10;
    public static final int MISS_COOLDOWN = 20;
    public static final int SHOVED_COOLDOWN = 140;
    public static final int INCAP_COOLDOWN = 600;
    public static final int DAMAGE_INTERVAL = 20;
    public static final double RIDE_SPEED = 0.17;
    public static final double RESIST_SPEED = 0.055;
    public static final double SEAT_HEIGHT = 1.25;

    /**
     * Difficulty is clamped to 1 to 4 first, so 0 gives 5 and 9 gives 3.
     */
    public static int windup(int difficulty) {
        return switch (Math.clamp(difficulty, 1, 4)) {
            case 1 -> 5; // Easy is the slowest
            case 2 -> 4; // Normal
            default -> 3; // Advanced / Expert
        };
    }

    public static float clawDamage(int difficulty) {
        return L4D2Balance.specialClaw(SpecialKind.JOCKEY, difficulty);
    }

    /**
     * Every condition must hold. Distances from 0 to 6 inclusive qualify, and a NaN distance fails
     * both comparisons.
     */
    public static boolean canLeap(double distance, boolean visible, boolean grounded, int cooldown) {
        return visible
                && grounded
                && cooldown == 0
                && distance >= 0.0
                && distance <= 6.0;
    }

    /**
     * A flat leap takes 12 ticks, and a 4-block height difference adds ceil(sqrt(4) × 2) = 4, for
     * 16.
     */
    public static Vec3 leap(Vec3 start, Vec3 target) {
        // Flight time grows with the height difference.
        int ticks = 12 + (int) Math.ceil(Math.sqrt(Math.abs(target.y - start.y)) * 2.0);
        return SpecialAiRules.leapThrough(start, target, ticks);
    }

    /**
     * The first argument becomes x and the second z. Non-finite input gives no motion, and input
     * longer than 1 is scaled to unit length, so (1, 1) becomes about (0.707, 0, 0.707).
     */
    public static Vec3 boundedInput(double forward, double sideways) {
        if (!Double.isFinite(forward) || !Double.isFinite(sideways)) return Vec3.ZERO;
        Vec3 input = new Vec3(forward, 0.0, sideways);
        return input.lengthSqr() > 1.0 ? input.normalize() : input;
    }

    /**
     * Resisting at full strength can shift each 0.17 step along the jockey's facing by at most
     * 0.055 in the chosen direction.
     */
    public static Vec3 rideMotion(Vec3 forward, Vec3 input) {
        return forward.normalize().scale(RIDE_SPEED)
                .add(boundedInput(input.x, input.z).scale(RESIST_SPEED));
    }

    private JockeyRules() {
    }
}
