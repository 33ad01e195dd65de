package net.alnolia.left2mine.combat;

/**
 * Pure decision thresholds for stalker behaviour; tick values are game ticks.
 */
public final class StalkerRules {

    public static final int REACTION = 15, REPOSITION = 100, COMMIT = 160;
    public static final double CLOSE_RANGE = 8;
    public static final double EXPOSED_ATTACK_RANGE = 12;
    public static final int COVER_ESCAPE = 40;
    public static final double MAX_ESCAPE_PATH = 8;

    /**
     * A stalker attacks when a live observer sees it, either from close range
     * or after it has stayed exposed for long enough.
     */
    public static boolean exposedAttack(double visibleDistance, int exposedTicks) {
        return Double.isFinite(visibleDistance) && (visibleDistance <= EXPOSED_ATTACK_RANGE
                || exposedTicks >= COVER_ESCAPE);
    }

    public static boolean busySurvivor(int pressureSources, int contactSources,
                                       boolean recentCombat) {
        // Busy when crowded, in melee with several, or in melee while fighting.
        return pressureSources >= 3 || contactSources >= 2
                || contactSources >= 1 && recentCombat;
    }

    /**
     * Needs at least half the nearby able survivors busy, rounded up, and never fewer than one: 3
     * survivors need 2, 4 need 2, 0 still needs 1.
     */
    public static boolean opening(boolean targetBusy, int busySurvivors, int survivors) {
        return targetBusy && busySurvivors >= Math.max(1, (survivors + 1) / 2);
    }

    /**
     * Nothing commits unless ready; then any one trigger is enough, including an opening held for
     * REACTION ticks.
     */
    public static boolean commit(boolean ready, boolean exposedThreat, double distance,
                                 boolean attacked, int openingTicks) {
        // Exposure and imminent close-range engagement take priority over timing.
        return ready && (exposedThreat || distance <= CLOSE_RANGE
                || attacked || openingTicks >= REACTION);
    }

    private StalkerRules() {}
}
