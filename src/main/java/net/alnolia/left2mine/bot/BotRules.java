package net.alnolia.left2mine.bot;

import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;

/** Pure decisions used by the NPC AI. */
public final class BotRules {
    /**
     * Reaction and rescue-shove values are in ticks.
     */
    public static final int REACTION_MIN = 5, REACTION_MAX = 13,
            RESCUE_SHOVE_MIN = 20, RESCUE_SHOVE_MAX = 40,
            FAILED_FOLLOW_PATHS_BEFORE_REGROUP = 2;
    public static final double BILED_SIGHT_RANGE = 3, BILED_SHOOT_RANGE = 2;
    public static final int BILED_TRIGGER_INTERVAL = 20;
    public static final float BILED_SHOT_CHANCE = .20f, BILED_YAW_ERROR = 25, BILED_PITCH_ERROR = 20;

    private BotRules() {
    }

    /** Witches may be attacked only in action state 2; other specials always. */
    public static boolean mayAttack(SpecialKind kind, int action) {
        return kind != SpecialKind.WITCH || action == 2;
    }

    /** Human dodging error for special-infected engagements; 0 means instant bot aim. */
    public static float evasiveAimDegrees(SpecialKind kind, int action, int victimId) {
        // Only engaged specials with no current victim (negative id) get aim error.
        if (action != 2 || victimId >= 0) return 0;
        return switch (kind) {
            case HUNTER -> 14; case CHARGER -> 10; case JOCKEY -> 14; default -> 0;
        };
    }

    public static int rescueShoveDelay(int variation) {
        // Result is between 20 and 40; out-of-range variation is clamped, so for example 50 gives
        // 40.
        return RESCUE_SHOVE_MIN + Math.clamp(variation, 0, RESCUE_SHOVE_MAX - RESCUE_SHOVE_MIN);
    }

    public static boolean lowAmmo(int rounds, int capacity) {
        // Low means a quarter of capacity or less, e.g. 7 of 30 rounds; zero capacity is never
        // low.
        return capacity > 0 && Math.max(0, rounds) * 4 <= capacity;
    }

    /** Hysteresis keeps an orbiting Tank from flip-flopping panic and fighting. */
    public static boolean retreatFromTank(double distanceSquared, boolean retreating) {
        return distanceSquared < (retreating ? 100 : 64); // 8 blocks entering, 10 leaving
    }

    /** Within 10 blocks a retreat must stay within 10; farther out it must get closer. */
    public static boolean tankRetreatWithinTeam(double currentDistanceSquared, double destinationDistanceSquared) {
        // Currently 12 blocks out (144): the destination must be under about 143.75, so it has to
        // be at least slightly closer.
        return currentDistanceSquared <= 100
                ? destinationDistanceSquared <= 100
                : destinationDistanceSquared < currentDistanceSquared - .25;
    }

    /** Human-like action spacing without narrowing a manually patterned spray. */
    public static int triggerDelay(WeaponSpec gun, boolean tap, int variation) {
        int jitter = Math.clamp(variation, 0, 3);
        int intended = gun == WeaponSpec.PISTOL || gun == WeaponSpec.DUAL_PISTOL
                ? 5 + jitter
                : tap ? 4 + jitter : gun.fireInterval();
        // Never faster than the gun's own fire interval; pistols wait 5 to 8 ticks and taps 4 to
        // 7.
        return Math.max(gun.fireInterval(), intended);
    }

    /** Speeds up by up to 35% when falling behind; in combat only a fixed boost when far. */
    public static double followSpeed(double distanceSquared, boolean combat) {
        if (combat) return distanceSquared > 100 ? 1.15 : 1;
        // Ramps from 6 blocks to 14: at 10 blocks t is 0.5, giving speed 1.175.
        double t = Math.clamp((Math.sqrt(Math.max(0, distanceSquared)) - 6) / 8, 0, 1);
        return 1 + t * .35;
    }

    /** Ordinary follow keeps ~3 blocks; don't start recovery for floor/rounding noise. */
    public static boolean separated(double distanceSquared, double heightDifference) {
        return distanceSquared > 9 || Math.abs(heightDifference) >= 2;
    }

    /** Far bots need a minor pause; close-but-stuck bots need repeated evidence. */
    public static boolean regroup(double distanceSquared, double heightDifference, int farTicks,
            int stuckTicks, int failedPaths) {
        // More than 24 blocks away for 40 ticks, or separated and either stuck for 40 ticks or
        // after two failed paths.
        return distanceSquared > 576 && farTicks >= 40
                || separated(distanceSquared, heightDifference)
                && (stuckTicks >= 40 || failedPaths >= FAILED_FOLLOW_PATHS_BEFORE_REGROUP);
    }

    public static boolean needsKit(float health, float temporary, int lives) {
        // Temporary health counts toward the 8 threshold; on the last life the bot heals under 16
        // real health.
        return health + temporary < 8 || lives == 1 && health < 16;
    }

    public static int weaponTier(WeaponSpec gun) {
        return switch (gun) {
            // Grenade launcher and M60 share tier 0 with the pistols, so they never count as an
            // upgrade.
            case PISTOL, DUAL_PISTOL, GRENADE_LAUNCHER, M60 -> 0;
            case SMG, SILENCED_SMG, PUMP_SHOTGUN, CHROME_SHOTGUN -> 1;
            default -> 2;
        };
    }

    /** Bots don't take special weapons as their gun. */
    public static boolean usesWeapon(WeaponSpec gun) {
        return !gun.specialWeapon();
    }

    /** Takes a higher-tier gun, or any other usable gun once out of rounds. */
    public static boolean upgrade(WeaponSpec current, int rounds, WeaponSpec offered) {
        if (!usesWeapon(offered)) return false;
        // With no rounds left, any different usable gun is taken, including a lower tier.
        return weaponTier(offered) > weaponTier(current) || rounds == 0 && current != offered;
    }
}
