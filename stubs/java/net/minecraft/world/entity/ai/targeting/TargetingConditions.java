// Stand-in for Minecraft TargetingConditions: only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(final boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions range(final double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        checkLineOfSight = false;
        return this;
    }

    public TargetingConditions selector(final Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(final LivingEntity attacker, final LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone() || selector != null && !selector.test(target)) {
            return false;
        }
        if (attacker != null) {
            // Minecraft also rejects allied targets and shrinks the range by the target's
            // visibility, for example when it is invisible or sneaking; this stub does neither.
            if (isCombat && !attacker.canAttack(target)) {
                return false;
            }
            if (range > 0.0) {
                final double max = Math.max(range, 2.0);
                if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > max * max) {
                    return false;
                }
            }
            if (checkLineOfSight && attacker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) {
                return false;
            }
        }
        return true;
    }
}
