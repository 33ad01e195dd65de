// Stand-in for Minecraft NearestAttackableTargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(final Mob mob, final Class<T> targetType, final boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(final Mob mob, final Class<T> targetType, final int randomInterval,
            final boolean mustSee, final boolean mustReach, final Predicate<LivingEntity> selector) {
        // mustReach is dropped here; Minecraft passes it to TargetGoal, which then also requires a
        // reachable path to the target.
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        setFlags(EnumSet.of(Flag.TARGET));
        targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
        if (!mustSee) {
            targetConditions = targetConditions.ignoreLineOfSight();
        }
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) {
            return false;
        }
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(final double distance) {
        return mob.getBoundingBox().inflate(distance, 4.0, distance);
    }

    protected void findTarget() {
        target = mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()),
                candidate -> targetConditions.test(mob, candidate)).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ())))
                .orElse(null);
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }
}
