package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Pure timing and geometry decisions for special-infected tactics. */
public final class SpecialAiRules {
    public static final int HUNTER_WINDUP = 20, SMOKER_PULL_DELAY = 2;
    public static final int SMOKER_SELF_MELEE_CUT_TICKS = 2;
    public static final int SMOKER_CONTROL_WINDOW = 15;

    /** Hunter pounce wind-up in ticks by difficulty. */
    public static int hunterWindup(int difficulty) {
        // Difficulties outside 1 to 4 are clamped, so 0 acts like 1 and 9 acts like 4.
        return switch (Math.clamp(difficulty, 1, 4)) {
            case 1 -> 24; case 2 -> 20; case 3 -> 17; default -> 15;
        };
    }

    /** Smoker tongue wind-up in ticks by difficulty. */
    public static int smokerWindup(int difficulty) {
        return switch (Math.clamp(difficulty, 1, 4)) {
            // Difficulties 3 and 4 share the 5 tick wind-up.
            case 1 -> 60; case 2 -> 30; default -> 5;
        };
    }

    /** Whether the viewer looks at the target's eye or lower body, within a small angular margin. */
    public static boolean facing(Entity viewer, Entity target) {
        for (double height : new double[] {target.getEyeHeight(), target.getEyeHeight() / 3}) {
            Vec3 offset = target.position().add(0, height, 0).subtract(viewer.getEyePosition());
            double distance = offset.length();
            if (distance < 1.0E-6 || viewer.getLookAngle().normalize().dot(offset.normalize())
                    > 0.9 - 0.025 / distance) return true;
        }
        return false;
    }

    /** Chargers and tanks are not affected by shoves. */
    public static boolean shoveAffects(SpecialKind kind) {
        return kind != SpecialKind.CHARGER && kind != SpecialKind.TANK;
    }

    /** Shoving a survivor held by a hunter, smoker or jockey frees them. */
    public static boolean shoveReleasesCapture(SpecialKind kind) {
        return kind == SpecialKind.HUNTER || kind == SpecialKind.SMOKER
                || kind == SpecialKind.JOCKEY;
    }

    /**
     * Velocity for a ballistic hunter leap. Flight time grows with horizontal distance, faster beyond
     * six blocks, and with the square root of the height difference.
     */
    public static Vec3 pounce(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        if (!Double.isFinite(delta.lengthSqr())) return Vec3.ZERO;
        double horizontal = delta.horizontalDistance();
        // Example: 10 blocks level gives 10 + 5 + 4 * 3/7, about 16.7, so 17 ticks.
        int ticks = (int) Math.ceil(10 + horizontal * 0.5
                + Math.max(0, horizontal - 6) * (3 / 7.0)
                + Math.sqrt(Math.abs(delta.y)) * 2);
        return leapThrough(from, to, ticks);
    }

    /** Initial velocity that reaches the target, overshot two blocks horizontally, after the given ticks of gravity and drag. */
    static Vec3 leapThrough(Vec3 from, Vec3 to, int ticks) {
        Vec3 delta = to.subtract(from);
        if (!Double.isFinite(delta.lengthSqr())) return Vec3.ZERO;
        Vec3 horizontal = delta.multiply(1, 0, 1);
        // A target straight above or below gets no overshoot, since it has no horizontal
        // direction.
        if (horizontal.lengthSqr() > 1.0E-8) delta = delta.add(horizontal.normalize().scale(2));
        // Sums of the per-tick drag series: 0.91 per tick horizontally and 0.98 vertically.
        double horizontalTravel = (1 - Math.pow(0.91, ticks)) / (1 - 0.91);
        double verticalTravel = (1 - Math.pow(0.98, ticks)) / (1 - 0.98);
        // Solves for vertical velocity under drag 0.98 and gravity 0.08 per tick; 3.92 is about
        // 0.08 * 0.98 / 0.02.
        double vy = (delta.y + 3.9199999999999964 * (ticks - verticalTravel)) / verticalTravel;
        return new Vec3(delta.x / horizontalTravel, vy, delta.z / horizontalTravel);
    }

    private SpecialAiRules() {
    }
}
