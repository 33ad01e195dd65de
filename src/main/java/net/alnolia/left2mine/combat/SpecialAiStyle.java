package net.alnolia.left2mine.combat;

/**
 * Behavior styles for special infected and the pure rules that depend on them.
 */
public enum SpecialAiStyle {
    DIRECT,
    RANGED,
    AMBUSHER,
    STALKER;

    public static final int AMBUSH_PATIENCE = 100;

    public static final int AMBUSH_WAIT_MIN = 600;
    public static final int AMBUSH_WAIT_MAX = 1200;

    public static final int AMBUSH_COMMIT = 60;
    public static final int AMBUSH_ROUTE_GRACE = 40;

    public static SpecialAiStyle of(SpecialKind kind) {
        if (kind == null) return DIRECT;
        return switch (kind) {
            case SMOKER, SPITTER -> RANGED;
            case JOCKEY, BOOMER -> AMBUSHER;
            case HUNTER, CHARGER -> STALKER;
            default -> DIRECT;
        };
    }

    /**
     * Rolls a style for a spawned special from a percentile: smokers may stalk, spitters may ambush,
     * hunters and chargers may ambush; every other kind keeps its default style.
     */
    public static SpecialAiStyle roll(SpecialKind kind, int roll) {
        // floorMod keeps negative rolls in 0 to 99.
        int percent = Math.floorMod(roll, 100);
        return switch (kind) {
            case SMOKER -> percent < 50 ? RANGED : STALKER;
            case SPITTER -> percent < 75 ? RANGED : AMBUSHER;
            case HUNTER, CHARGER -> percent < 75 ? STALKER : AMBUSHER;
            // Jockeys and boomers keep AMBUSHER; other kinds fall back to of(kind).
            default -> of(kind);
        };
    }

    /**
     * Which styles a special of the given kind may hold. Kinds without alternatives only support
     * their default style.
     */
    public static boolean supports(SpecialKind kind, SpecialAiStyle style) {
        return switch (kind) {
            case SMOKER -> style == RANGED || style == STALKER;
            case SPITTER -> style == RANGED || style == AMBUSHER || style == STALKER;
            case JOCKEY, BOOMER -> style == AMBUSHER || style == STALKER;
            case HUNTER, CHARGER -> style == STALKER || style == AMBUSHER;
            default -> style == of(kind);
        };
    }

    /** Whether a smoker or spitter should back away from its target. */
    public static boolean rangedRetreat(SpecialKind kind, SpecialAiStyle style, double targetDistance,
                                        int cooldown, int age, int scanned) {
        if (kind != SpecialKind.SMOKER && kind != SpecialKind.SPITTER) return false;
        // While on cooldown any smoker or spitter backs off within 25, whatever its style.
        if (cooldown > 0) return targetDistance < 25;
        if (style != SpecialAiStyle.RANGED) return false;
        // A charged or long-lived smoker stops retreating.
        if (kind == SpecialKind.SMOKER && (scanned >= 5 || age > 400)) return false;
        return targetDistance < 10;
    }

    /** Same as above, using the kind's default style. */
    public static boolean rangedRetreat(SpecialKind kind, double targetDistance, int cooldown,
                                        int age, int scanned) {
        return rangedRetreat(kind, of(kind), targetDistance, cooldown, age, scanned);
    }

    public static boolean pressure(boolean survival, boolean panic) {
        return survival || panic;
    }

    /** Ambush wait in ticks, between the minimum and maximum inclusive. */
    public static int ambushWait(int entropy) {
        // Example: entropy 0 gives 600 ticks, and entropy 600 gives 1200.
        return AMBUSH_WAIT_MIN + Math.floorMod(entropy, AMBUSH_WAIT_MAX - AMBUSH_WAIT_MIN + 1);
    }

    /** Ends an ambusher's approach once the target is close and visible, or the approach ran too long. */
    public static boolean commitApproach(double passiveDistance, boolean visible,
                                         int routeTicks, boolean pressure) {
        return (visible && passiveDistance <= 4.5)
                || routeTicks >= (pressure ? AMBUSH_ROUTE_GRACE : AMBUSH_PATIENCE);
    }

    /** Ends an ambush wait once the target is close and visible, or the wait goal is reached. */
    public static boolean springWait(double passiveDistance, boolean visible,
                                     int waitingTicks, int waitGoal) {
        return (visible && passiveDistance <= 4.5) || waitingTicks >= waitGoal;
    }

    /**
     * A waiting route is stale when the current route is unknown or more than six blocks worse than
     * the closest one seen.
     */
    public static boolean staleWaitRoute(double closestRouteDistance, double currentRouteDistance) {
        // Before any closest route is known, the route is never treated as stale.
        return Double.isFinite(closestRouteDistance)
                && (!Double.isFinite(currentRouteDistance)
                || currentRouteDistance > closestRouteDistance + 6);
    }
}
