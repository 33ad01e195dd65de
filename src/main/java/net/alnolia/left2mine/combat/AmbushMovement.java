/*
 * Drives an ambusher's positioning as a four-state machine that its owner calls every AI tick
 * through `tick`. The mob approaches, paths to a cover point, waits there, and commits to an
 * attack. Cover points are scored using a predicted interception point from `AmbushRoutes`. The
 * shared `InfectedCover` filters those points and prices how exposed a block is. While waiting,
 * the mob re-probes the target's route to the wait node and gives up by switching to the stalker
 * style when the route stops closing. Map-wide pressure (survival game or panic event) cancels
 * waiting and prediction. `tick` returns true when it has handled movement this tick and false
 * when it leaves the mob to the caller.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.map.MapSavedData;

/** Keeps anticipation and pathfinding separated from attack execution. */
public final class AmbushMovement {
	public enum State { APPROACH, COVER, WAIT, COMMIT }

	private final SpecialInfected mob;
	private State state = State.APPROACH;
	private LivingEntity target;
	private Vec3 cover;
	private Vec3 observedPosition;
	private long nextPrediction;
	private AmbushRoutes.Prediction prediction;
	public AmbushRoutes.Prediction prediction() { return prediction; }
	private BlockPos waitNode;
	private long nextPlan;
	private long started;
	private long waitStarted;
	private long commitUntil;
	/**
	 * −1 means the target's route to the wait node is not currently stale.
	 */
	private long routeStaleSince = -1L;
	private long nextRouteProbe;
	/**
	 * Shortest route distance seen during the current wait; staleness is judged against it.
	 */
	private double closestWaitRoute = Double.POSITIVE_INFINITY;
	private int waitGoal;
	private final InfectedCover sight;

	public AmbushMovement(SpecialInfected mob) {
		this.mob = mob;
		this.sight = new InfectedCover(mob);
	}

	public State state() { return state; }
	public boolean mayAttack() { return state == State.APPROACH || state == State.COMMIT; }

	public void reset() {
		target = null;
		cover = null;
		prediction = null;
		waitNode = null;
		observedPosition = null;
		nextPrediction = nextRouteProbe = 0;
		commitUntil = waitStarted = started = nextPlan = 0;
		routeStaleSince = -1L;
		closestWaitRoute = Double.POSITIVE_INFINITY;
		waitGoal = 0;
		state = State.APPROACH;
		sight.reset();
	}

	public boolean tick(LivingEntity candidate, boolean canSee, double distance) {
		if (mob.aiStyle() != SpecialAiStyle.AMBUSHER) return false;
		long time = mob.level().getGameTime();
		// A new target wipes all plans and stops navigation so no earlier path is followed.
		if (candidate != target) {
			reset();
			target = candidate;
			started = time;
			nextPlan = 0;
			commitUntil = 0;
			mob.getNavigation().stop();
		}
		if (mob.action() != 0) return true;
		CompoundTag source = MapSavedData.get((ServerLevel) mob.level()).fields("survivalInGame", "inPanicEvent");
		boolean pressure = SpecialAiStyle.pressure(source.getBoolean("survivalInGame"), source.getBoolean("inPanicEvent"));
		sight.refresh(time);
		Path movement = mob.getNavigation().getPath();
		// A route still counts for up to 140 ticks after the commit window ends, as long as it is
		// reachable and unfinished.
		boolean activeRoute = movement != null && movement.canReach()
				&& !mob.getNavigation().isDone()
				&& time < commitUntil + 140L;
		// COMMIT lasts while there is pressure, the commit window is open, or such a route is
		// active; after that the mob restarts from APPROACH.
		if (state == State.COMMIT && (pressure || time < commitUntil || activeRoute)) return false;
		if (state == State.COMMIT) {
			state = State.APPROACH;
			started = time;
			nextPlan = 0;
		}

		if (pressure) {
			prediction = null;
			nextPrediction = 0;
			if (state == State.WAIT) {
				state = State.APPROACH;
				cover = null;
				nextPlan = 0;
				// Backdates `started` so the elapsed time passed to `commitApproach` begins at 40
				// instead of 0.
				started = time - 40;
			}
		} else if (state != State.WAIT && time >= nextPrediction) {
			// Velocity is the displacement since the last prediction, about 20 to 24 ticks
			// earlier, not a per-tick speed.
			Vec3 velocity = observedPosition == null ? Vec3.ZERO : candidate.position().subtract(observedPosition);
			prediction = AmbushRoutes.predict(mob, candidate, velocity);
			observedPosition = candidate.position();
			// The id-based offset of 0 to 4 ticks staggers predictions between mobs.
			nextPrediction = time + 20 + Math.floorMod(mob.getId(), 5);
		}

		// Within 6 blocks of the intercept (36 is 6 squared), or no prediction at all.
		boolean nearCorridor = prediction == null || mob.position().distanceToSqr(prediction.intercept()) <= 36;
		if (state == State.WAIT) {
			if (canSee && distance <= 4.5) return commit(time);
			if (time >= nextRouteProbe) {
				nextRouteProbe = time + 20 + Math.floorMod(mob.getId(), 5);
				InfectedPaths.Result observed = InfectedPaths.survivorRoute(
						(ServerLevel) mob.level(), candidate.blockPosition(), waitNode);
				// An unsearched probe proves nothing, so it clears staleness instead of extending
				// it.
				if (!observed.searched()) {
					routeStaleSince = -1L;
				} else {
					double current = InfectedPaths.routeDistance(
							observed, candidate.blockPosition());
					boolean stale = SpecialAiStyle.staleWaitRoute(
							closestWaitRoute, current);
					if (Double.isFinite(current)) {
						closestWaitRoute = Math.min(closestWaitRoute, current);
					}
					if (stale) {
						if (routeStaleSince < 0) routeStaleSince = time;
					} else {
						routeStaleSince = -1L;
					}
				}
			}
			// A stale route for 40 ticks, or an exposed waiting spot, ends the wait by abandoning
			// the ambush.
			if (routeStaleSince >= 0 && time - routeStaleSince
					>= 40L) return abandonWait(time);
			if (SpecialAiStyle.springWait(distance, canSee, (int) (time - waitStarted),
					waitGoal)) return commit(time);
			if (exposureCost(mob.blockPosition()) != 0) return abandonWait(time);
			mob.getNavigation().stop();
			return true;
		}
		// Waiting starts within 1.5 blocks of cover (2.25 squared) while the target is within 18
		// blocks, or 10 without a prediction, and the spot is unexposed.
		if (!pressure && nearCorridor && cover != null && mob.distanceToSqr(cover) < 2.25
				&& distance <= (prediction == null ? 10 : 18)
				&& exposureCost(mob.blockPosition()) == 0) {
			return beginWait(time, distance);
		}
		if (!pressure && nearCorridor && !canSee && distance <= 8
				&& exposureCost(mob.blockPosition()) == 0) return beginWait(time, distance);

		if (SpecialAiStyle.commitApproach(distance, canSee, (int) (time - started), pressure)) return commit(time);
		// Between replans this returns true only while still heading to cover.
		if (time < nextPlan) return state == State.COVER && !mob.getNavigation().isDone();
		nextPlan = time + 30 + Math.floorMod(mob.getId(), 7);

		// Candidates are a 3-block ring of 12 around the intercept, rings of 12 at 4, 7 and 10
		// blocks around the target, and 8 points 5 blocks around the mob. Each is filtered through
		// the cover helper.
		ArrayList<Vec3> candidates = new ArrayList<>();
		if (prediction != null) for (int i = 0; i < 12; i++) {
			Vec3 around = prediction.intercept().add(
					Math.sin(i * Math.PI / 6.0) * 3.0, 0,
					Math.cos(i * Math.PI / 6.0) * 3.0);
			candidate(around, candidates);
		}
		for (double radius : new double[]{4, 7, 10}) for (int i = 0; i < 12; i++) {
			double angle = i * Math.PI / 6.0;
			candidate(candidate.position().add(Math.sin(angle) * radius, 0, Math.cos(angle) * radius), candidates);
		}
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4.0;
			candidate(mob.position().add(Math.sin(angle) * 5, 0, Math.cos(angle) * 5), candidates);
		}
		// Under pressure, only points nearer the target than the mob survive. At distance 6,
		// squared distance must be under 35, about 5.92 blocks.
		if (pressure) candidates.removeIf(position -> position.distanceToSqr(
				candidate.position()) >= distance * distance - 1);
		// Lower is better. Example without a prediction: a point 10 blocks from the mob and 4 from
		// the target scores 0.4 × 10 + |4 − 4| = 4.
		candidates.sort(Comparator.comparingDouble(position -> Math.sqrt(mob.distanceToSqr(position)) * .4
				+ (prediction == null ? Math.abs(position.distanceTo(candidate.position()) - 4)
						: position.distanceTo(prediction.intercept()) * 2)));
		state = State.COVER;
		int attempted = 0;
		for (Vec3 position : candidates) {
			// At most three `createPath` calls per plan; if none reaches, the mob drops back to
			// APPROACH.
			if (++attempted > 3) break;
			Path path = mob.getNavigation().createPath(position.x, position.y, position.z, 0);
			if (path != null && path.canReach()) {
				cover = position;
				mob.getNavigation().moveTo(path, 1);
				return true;
			}
		}
		cover = null;
		state = State.APPROACH;
		return false;
	}

	private boolean beginWait(long time, double targetDistance) {
		state = State.WAIT;
		waitStarted = time;
		// The wait length is seeded from both ids, so one mob and target pair always gets the same
		// goal.
		waitGoal = SpecialAiStyle.ambushWait(mob.getId() * 31
				+ (target == null ? 0 : target.getId()));
		waitNode = prediction == null ? mob.blockPosition() : prediction.node();
		closestWaitRoute = Double.POSITIVE_INFINITY;
		// The first route probe runs immediately, setting the baseline distance.
		nextRouteProbe = time;
		routeStaleSince = -1L;
		mob.getNavigation().stop();
		return true;
	}

	private boolean abandonWait(long time) {
		// Changing the style makes later `tick` calls return false at the first check.
		mob.setAiStyle(SpecialAiStyle.STALKER);
		return true;
	}

	private boolean commit(long time) {
		state = State.COMMIT;
		commitUntil = time + SpecialAiStyle.AMBUSH_COMMIT;
		cover = null;
		mob.getNavigation().stop();
		// Returning false hands the mob back to the caller for the attack.
		return false;
	}

	private void candidate(Vec3 requested, List<Vec3> result) {
		sight.candidate(requested, result);
	}

	/**
	 * Zero means no penalty. It is returned whenever the ambush is inactive, committing,
	 * mid-action, or has no target.
	 */
	public double exposureCost(BlockPos candidate) {
		if (mob.aiStyle() != SpecialAiStyle.AMBUSHER || state == State.COMMIT
				|| mob.action() != 0) return 0;
		if (target == null) return 0;
		return sight.cost(candidate);
	}
}
