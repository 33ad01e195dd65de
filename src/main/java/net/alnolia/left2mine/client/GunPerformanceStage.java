/*
 * Reads the stage name once at class load, defaulting to full, and gates which entity groups
 * render. A verification sweep that hides entities turns every group off. Stages are cumulative:
 * map and hidden show none, loot adds loot, bots adds bots, and any other name adds infected.
 */
package net.alnolia.left2mine.client;

/** Renderer-stage profiling switch, set with -Dleft2mine.profile.stage (e.g. map, hidden, loot, bots, full). */
final class GunPerformanceStage {
    static final String NAME = System.getProperty("left2mine.profile.stage", "full");

    static boolean showLoot() {
        if (GunPerformanceVerification.sweepHideEntities()) return false;
        return switch (NAME) { case "map", "hidden" -> false; default -> true; };
    }

    static boolean showBots() {
        if (GunPerformanceVerification.sweepHideEntities()) return false;
        return switch (NAME) { case "map", "hidden", "loot" -> false; default -> true; };
    }

    static boolean showInfected() {
        if (GunPerformanceVerification.sweepHideEntities()) return false;
        return switch (NAME) { case "map", "hidden", "loot", "bots" -> false; default -> true; };
    }

    static boolean showOtherEntities() {
        // Other entities render only for full or render-full, not for any other name.
        return !GunPerformanceVerification.sweepHideEntities() && (NAME.equals("render-full") || NAME.equals("full"));
    }

    private GunPerformanceStage() {}
}
