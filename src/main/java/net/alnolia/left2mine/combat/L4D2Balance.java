/*
 * Converts damage figures on a 100-health survivor scale to the 20-health player scale and chooses
 * values per difficulty. Every difficulty-based method clamps its argument to 1 to 4 first, so the
 * four-entry tables are indexed only from 0 to 3.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Source damage values converted to Minecraft player health. */
public final class L4D2Balance {
    public static final float SOURCE_SURVIVOR_HEALTH = 100.0F;
    public static final float MINECRAFT_SURVIVOR_HEALTH = 20.0F;
    public static final float FRIENDLY_FIRE_SCALE = 0.5F;

    /**
     * Scales by 20/100 = 0.2, so 15 becomes 3.
     */
    public static float survivorDamage(float sourceDamage) {
        return sourceDamage * MINECRAFT_SURVIVOR_HEALTH / SOURCE_SURVIVOR_HEALTH;
    }

    /**
     * Difficulty 2 takes the default, 0.1, and difficulty 1 turns friendly fire off.
     */
    public static float friendlyFireFactor(int difficulty) {
        return switch (clamp(difficulty)) {
            case 1 -> 0.0F;
            case 3 -> 0.3F;
            case 4 -> 0.5F;
            default -> 0.1F;
        };
    }

    /** Friendly fire is halved after conversion to Minecraft health. */
    public static float friendlyFireDamage(float weaponDamage, int difficulty) {
        // For example, 20 weapon damage at difficulty 3 gives 20 × 0.3 = 6, then 6 × 0.2 = 1.2,
        // then 1.2 × 0.5 = 0.6.
        return survivorDamage(weaponDamage * friendlyFireFactor(difficulty))
                * FRIENDLY_FIRE_SCALE;
    }

    public static float commonBodyFactor(int difficulty) {
        return switch (clamp(difficulty)) {
            case 1 -> 2.0F;
            case 3 -> 0.75F;
            case 4 -> 0.5F;
            default -> 1.0F;
        };
    }

    public static float commonAttack(int difficulty, boolean backAttack) {
        return commonAttack(difficulty, backAttack, false);
    }

    /**
     * Against a downed survivor the base is 10, or 1 at difficulty 1, whatever the difficulty
     * table says. A back attack halves the base before conversion; for example, difficulty 3 from
     * behind gives 5 × 0.5 = 2.5, which becomes 0.5.
     */
    public static float commonAttack(int difficulty, boolean backAttack,
                                     boolean downed) {
        int selectedDifficulty = clamp(difficulty);
        float base;
        if (downed) {
            base = 10.0F * (selectedDifficulty == 1 ? 0.1F : 1.0F);
        } else {
            base = switch (selectedDifficulty) {
                case 1 -> 1.0F;
                case 3 -> 5.0F;
                case 4 -> 20.0F;
                default -> 2.0F;
            };
        }
        float source = base * (backAttack ? 0.5F : 1.0F);
        return survivorDamage(source);
    }

    /**
     * Compares the horizontal offset from the survivor to the attacker with the survivor's
     * flattened look direction; a negative dot product puts the attacker in the rear half.
     * Attackers at practically the same position count as not behind.
     */
    public static boolean behind(LivingEntity attacker, LivingEntity survivor) {
        Vec3 horizontal = attacker.position().subtract(survivor.position()).multiply(1, 0, 1);
        if (horizontal.lengthSqr() < 1.0E-8) return false;
        Vec3 look = survivor.getLookAngle().multiply(1, 0, 1).normalize();
        return look.dot(horizontal.normalize()) < 0.0;
    }

    /**
     * The switch has no default, so it compiles only while it covers every SpecialKind. For
     * example, a hunter at difficulty 4 deals 40, which becomes 8. A witch deals 100, which
     * becomes 20, on every difficulty.
     */
    public static float specialClaw(SpecialKind kind, int difficulty) {
        int level = clamp(difficulty);
        float source = switch (kind) {
            case SMOKER, JOCKEY, SPITTER -> (new float[]{1, 2, 5, 20})[level - 1];
            case BOOMER -> (new float[]{1, 2, 4, 20})[level - 1];
            case HUNTER -> (new float[]{10, 10, 20, 40})[level - 1];
            case CHARGER -> (new float[]{5, 10, 15, 20})[level - 1];
            case TANK -> (new float[]{24, 24, 33, 100})[level - 1];
            case WITCH -> 100.0F;
        };
        return survivorDamage(source);
    }

    public static float hunterPounce(int difficulty) {
        return survivorDamage((new float[]{5, 5, 10, 15})[clamp(difficulty) - 1]);
    }

    public static float smokerConstrict(int difficulty) {
        return survivorDamage((new float[]{10, 10, 20, 30})[clamp(difficulty) - 1]);
    }

    public static float jockeyRide(int difficulty) {
        return survivorDamage((new float[]{4, 4, 8, 12})[clamp(difficulty) - 1]);
    }

    public static float chargerImpact(int difficulty) {
        return survivorDamage((new float[]{10, 10, 15, 20})[clamp(difficulty) - 1]);
    }

    public static float chargerCollision() {
        return survivorDamage(2.0F);
    }

    public static float chargerPound() {
        return survivorDamage(15.0F);
    }

    /**
     * At difficulty 4 this gives 300 × 0.2 = 60.
     */
    public static float witchDowned(int difficulty) {
        return survivorDamage((new float[]{12, 30, 68, 300})[clamp(difficulty) - 1]);
    }

    public static float tankDowned(int difficulty) {
        return survivorDamage((new float[]{75, 75, 100, 150})[clamp(difficulty) - 1]);
    }

    /**
     * Returned as is, not converted to the player health scale.
     */
    public static int tankHealth(int difficulty) {
        return (new int[]{3000, 4000, 8000, 8000})[clamp(difficulty) - 1];
    }

    /**
     * Difficulties 1 and 2 both take the default, 75.
     */
    public static int tankBurnSeconds(int difficulty) {
        return switch (clamp(difficulty)) {
            case 3 -> 80;
            case 4 -> 85;
            default -> 75;
        };
    }

    /**
     * Burns a fifth of maximum health divided by the burn time, at least 1 per call; e.g. 8000 /
     * 80 × 0.2 = 20.
     */
    public static float tankBurnDamage(float tankMaximumHealth, int difficulty) {
        return Math.max(1.0F, tankMaximumHealth
                / (float) tankBurnSeconds(difficulty) * 0.20F);
    }

    private static int clamp(int difficulty) {
        return Math.clamp(difficulty, 1, 4);
    }

    private L4D2Balance() {
    }
}
