/*
 * Draws a common infected to the nearest live pipe bomb. canUse picks a bomb within 15 blocks (225
 * squared), or one within follow range that the mob can see. canContinueToUse keeps the target
 * while either test holds, plus a 60-tick grace out of sight. tick replans every 10 ticks and
 * falls back to InfectedPaths when plain navigation fails, and stop drops the target. A burning
 * mob never takes or keeps this goal.
 */
package net.alnolia.left2mine.combat;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Infected go to a pipe bomb within 15 blocks, or within follow range while they can see it. */
final class PipeBombLureGoal extends Goal {
	private final CommonInfected mob;
	private ThrownWeapon bomb;
	private int nextPath;
	private int unseenTicks;
	private double followRange() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

	PipeBombLureGoal(CommonInfected mob) {
		this.mob = mob;
		setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		if (mob.isOnFire()) return false;
		double range = followRange();
		// The search box grows by the larger of 15 and follow range, so both acceptance tests can
		// match.
		bomb = mob.level().getEntitiesOfClass(ThrownWeapon.class, mob.getBoundingBox().inflate(Math.max(15, range)),
						e -> e.pipeBomb && e.isAlive() && (mob.distanceToSqr(e) < 225
								|| mob.distanceToSqr(e) <= range * range && mob.hasLineOfSight(e)))
				.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
		return bomb != null;
	}

	@Override
	public boolean canContinueToUse() {
		if (bomb == null || !bomb.isAlive() || mob.isOnFire()) return false;
		double distance = mob.distanceToSqr(bomb);
		double range = followRange();
		// && binds tighter than ||, so sight is only required beyond 15 blocks.
		if (distance < 225 || distance <= range * range && mob.hasLineOfSight(bomb)) {
			unseenTicks = 0;
			return true;
		}
		/*Out of sight but in range, keep following for up to 60 ticks*/
		return distance <= range * range && ++unseenTicks <= 60;
	}

	@Override
	public void start() { mob.alert(); nextPath = 0; unseenTicks = 0; }
	@Override
	public boolean requiresUpdateEveryTick() { return true; }

	@Override
	public void tick() {
		// Within one block, movement stops and the mob looks straight at the bomb instead of along
		// its route.
		if (mob.distanceToSqr(bomb) <= 1) mob.getNavigation().stop();
		else if (mob.tickCount >= nextPath) {
			nextPath = mob.tickCount + 10/*ticks*/;
			// moveTo returns false when vanilla navigation finds no path, and only then is the
			// custom route search used.
			if (!mob.getNavigation().moveTo(bomb, 1) && mob.level() instanceof ServerLevel level) {
				InfectedPaths.Result route = InfectedPaths.findCommon(level, mob.blockPosition(), bomb.blockPosition());
				if (route.reaches()) mob.getNavigation().moveTo(route.path(), 1);
			}
		}
		if (mob.distanceToSqr(bomb) <= 1) mob.getLookControl().setLookAt(bomb, 30, 30);
		else InfectedFacing.followRoute(mob);
	}

	@Override
	public void stop() { mob.getNavigation().stop(); bomb = null; }
}
