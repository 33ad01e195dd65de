/*
 * Holds Charger timings, movement limits and damage values, most of the damage taken by difficulty
 * from L4D2Balance. It also has pure checks for starting and continuing a windup and a flat charge
 * heading.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.phys.Vec3;

/** Charger timing and damage values. */
public final class ChargerRules {
    public static final int WINDUP = 8;
    public static final int RECOVERY = 10;
    public static final int COOLDOWN = 240;
    public static final int POUND_INTERVAL = 30;
    public static final int MAX_CHARGE_TICKS = 80;
    public static final int STALL_TICKS = 10;
    public static final double SPEED = 0.85;
    public static final double RANGE = 20;
    public static final double STEP_HEIGHT = 1.1;

    /**
     * Difficulty is clamped to 1..4, so 0 gives 10 ticks and 7 gives 6; higher difficulty means a
     * shorter windup.
     */
    public static int windup(int difficulty) {
        return switch (Math.clamp(difficulty, 1, 4)) {
            case 1 -> 10;
            case 2 -> 8;
            case 3 -> 7;
            default -> 6;
        };
    }

    public static float punchDamage(int difficulty) { return L4D2Balance.specialClaw(SpecialKind.CHARGER, difficulty); }
    public static float chargeDamage(int difficulty) { return L4D2Balance.chargerImpact(difficulty); }
    public static float collisionDamage() { return L4D2Balance.chargerCollision(); }
    public static float poundDamage(int difficulty) { return L4D2Balance.chargerPound(); }

    public static boolean canStart(double distance, boolean visible, boolean grounded, int cooldown) {
        // Starting needs sight, ground contact, a cooldown of exactly 0 and a distance of 0 to 18
        // blocks inclusive.
        return visible && grounded && cooldown == 0 && distance >= 0 && distance <= 18.0;
    }
    public static boolean canContinueWindup(double distance, boolean visible) {
        // Keeping a windup going drops the ground and cooldown checks.
        return visible && distance >= 0 && distance <= 18.0;
    }
    /**
     * The vertical part is removed before normalising, giving a horizontal unit heading.
     */
    public static Vec3 direction(Vec3 from, Vec3 to) { return to.subtract(from).multiply(1, 0, 1).normalize(); }

    private ChargerRules() {}
}
