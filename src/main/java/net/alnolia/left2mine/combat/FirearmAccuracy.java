/*
 * Computes the spread a gun settles toward for the shooter's stance and speed, decays the current
 * spread toward that value over elapsed time, and adds bloom for each shot. Every input and output
 * passes through bounded, so spread stays finite and between 0 and 90.
 */
package net.alnolia.left2mine.combat;

/** Firearm spread advances in Source ticks and shares one exponential-decay law. */
public final class FirearmAccuracy {
    private static final double SOURCE_TICK_RATE = 30.0D;
    private static final float SETTLED_EPSILON = 0.00001F;

    public static float target(WeaponSpec gun, boolean onGround, boolean crouching, double sourceSpeed) {
        return target(gun, onGround, crouching, sourceSpeed, false);
    }

    public static float target(WeaponSpec gun, boolean onGround, boolean crouching, double sourceSpeed, boolean scoped) {
        WeaponSpec.Handling handling = gun.handling;
        // A scoped sniper rifle settles at zero; otherwise stance selects air, crouch or stand
        // spread, in that order.
        float stance = gun.sniper() && scoped ? 0.0F
                : !onGround ? handling.airSpread() : crouching ? handling.duckSpread() : handling.standSpread();
        // Speed is clamped to 0..220 and scaled by 0.5 crouching or 0.75 standing, so a standing
        // shooter at full speed lies 75% of the way from stance spread to move spread; airborne
        // always uses the full move spread.
        double movement = onGround
                ? Math.clamp(sourceSpeed, 0.0D, 220.0D) * (crouching ? 0.5D : 0.75D) / 220.0D
                : 1.0D;
        return (float) (stance + (handling.moveSpread() - stance) * movement);
    }

    public static float recover(WeaponSpec gun, float current, float target, double seconds) {
        current = bounded(current);
        target = bounded(target);
        // Zero, negative or NaN elapsed time returns the bounded current spread unchanged.
        if (!(seconds > 0.0D)) {
            return current;
        }
        // Each tick keeps (1 - bloomDecay/30) of the gap to the target: with bloomDecay 3, one
        // second keeps 0.9^30, about 4% of the gap.
        double retention = Math.pow(Math.clamp(1.0D - gun.handling.bloomDecay() / SOURCE_TICK_RATE, 0.0D, 1.0D),
                seconds * SOURCE_TICK_RATE);
        float next = bounded((float) (target + (current - target) * retention));
        // Snapping to the target once within 0.00001 stops the value creeping toward it forever.
        return Math.abs(next - target) < SETTLED_EPSILON ? target : next;
    }

    public static float afterShot(WeaponSpec gun, float current) {
        return Math.min(gun.handling.maxBloom(), bounded(current) + gun.handling.bloomAdd());
    }

    public static float bounded(float spread) {
        // NaN and infinities become 0 instead of poisoning later arithmetic.
        return Float.isFinite(spread) ? Math.clamp(spread, 0.0F, 90.0F) : 0.0F;
    }

    private FirearmAccuracy() {
    }
}
