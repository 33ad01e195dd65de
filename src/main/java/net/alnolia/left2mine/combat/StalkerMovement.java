/*
 * Drives a special infected with the STALKER AI style through four states: follow the victim, move
 * to cover, hold in cover, or commit to an attack. Each tick gathers the nearest visible
 * survivor's distance, whether the group around the victim has an opening, and whether the mob was
 * recently hurt, then asks StalkerRules.commit whether to attack. If it doesn't attack, it holds
 * when already hidden at middle range. Otherwise it replans every 30 to 36 ticks by sampling ring
 * points and pathing to the first of up to three that ends with zero exposure. tick returns false
 * whenever the caller should run its own attack or movement, and attackStarted must be called so
 * the next tick falls back to FOLLOW.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;

public final class StalkerMovement {

    public enum State { FOLLOW, COVER, HOLD, COMMIT }

    private final SpecialInfected mob;
    private final InfectedCover sight;
    private LivingEntity target;
    private State state = State.FOLLOW;
    /**
     * started marks when the current state or plan began and bounds how long HOLD may last;
     * nextPlan is the earliest game tick for the next cover search, and 0 forces one now;
     * commitUntil ends the commit window.
     */
    private long started, nextPlan, commitUntil;
    /**
     * -1 means the condition is not active; otherwise this holds the game tick when it began.
     */
    private long openingSince = -1, exposedSince = -1;
    private boolean attacked;
    private BlockPos plannedCover;
    /**
     * Reads a JVM system property once; when true, each plan writes its candidates and path
     * results into planDebug.
     */
    private static final boolean VERIFY

            = Boolean.getBoolean("left2mine.stalkerOnly");
    private String planDebug = "";

    public String planDebug() {
        return planDebug;
    }

    public StalkerMovement(SpecialInfected mob) {
        this.mob = mob;
        this.sight = new InfectedCover(mob);
    }

    public State state() {
        return state;
    }

    public boolean mayAttack() {
        return state == State.COMMIT;
    }

    /**
     * Clears the target and state but leaves started, nextPlan and commitUntil for the caller to
     * set.
     */
    public void reset() {
        target = null;
        plannedCover = null;
        state = State.FOLLOW;
        exposedSince = -1;
        openingSince = -1;
        attacked = false;
        sight.reset();
    }

    public void attackStarted() {
        attacked = true;
    }

    /**
     * Returns the cover cost only while stalking a target, not committed and with no action
     * running; in every other case it returns 0, so position choice ignores being seen.
     */
    public double exposureCost(BlockPos pos) {
        return mob.aiStyle() == SpecialAiStyle.STALKER && target != null
                && state != State.COMMIT && mob.action() == 0
                ? sight.cost(pos) : 0;
    }

    public boolean tick(LivingEntity victim, double distance, boolean ready) {
        if (mob.aiStyle() != SpecialAiStyle.STALKER) return false;
        long now = mob.level().getGameTime();
        // A new victim restarts everything and stops the current path so old cover plans are not
        // reused.
        if (target != victim) {
            reset();
            target = victim;
            started = now;
            nextPlan = 0;
            mob.getNavigation().stop();
        }
        // While an action runs, nothing here changes and true is returned.
        if (mob.action() != 0) return true;
        // The flag set by attackStarted is used once: after an attack the mob returns to FOLLOW
        // and replans at once.
        if (attacked) {
            attacked = false;
            state = State.FOLLOW;
            started = now;
            exposedSince = openingSince = -1;
            nextPlan = 0;
            mob.getNavigation().stop();
        }
        sight.refresh(now);
        // While committed, hand control back to the caller until the commit
        // window ends.
        if (state == State.COMMIT && ready && now < commitUntil) return false;
        // The window has expired or the mob is not ready, so it drops back to FOLLOW and replans
        // on this tick.
        if (state == State.COMMIT) {
            state = State.FOLLOW;
            started = now;
            exposedSince = openingSince = -1;
            nextPlan = 0;
            mob.getNavigation().stop();
        }

        ServerLevel world = (ServerLevel) mob.level();
        // Nearest distance among the first eight valid survivors that can see the mob, or infinity
        // when none can.
        double observed = SurvivorActor.team(world).stream()
                .filter(SurvivorActor::valid).limit(8).filter(mob::visibleTo)
                .mapToDouble(mob::distanceTo).min()
                .orElse(Double.POSITIVE_INFINITY);
        boolean exposed = Double.isFinite(observed);
        if (exposed) {
            if (exposedSince < 0) {
                exposedSince = now;
                // Becoming visible forces an immediate replan rather than waiting out the timer.
                nextPlan = 0;
            }
        } else {
            exposedSince = -1;
        }
        boolean opening = SurvivorPressure.around(world, victim).opening();
        if (opening) {
            if (openingSince < 0) openingSince = now;
        } else {
            openingSince = -1;
        }
        boolean hurt = SurvivorActor.valid(mob.getLastHurtByMob()) &&
                mob.tickCount - mob.getLastHurtByMobTimestamp() <= 40;
        // Ticks the opening has lasted, less a per-mob offset of 0 to 10 so stalkers don't all
        // strike together; for id 25 the offset is 3, so an 18-tick opening gives 15 and meets
        // REACTION.
        int reaction = openingSince < 0 ? 0
                : (int) (now - openingSince) - Math.floorMod(mob.getId(), 11);
        // Commits when ready and any of these holds: a survivor sees it within 12 blocks or has
        // seen it for 40 ticks, the victim is within 8, it was hurt by a survivor in the last 40
        // ticks, or the staggered opening reached 15.
        if (StalkerRules.commit(ready, StalkerRules.exposedAttack(observed,
                exposedSince < 0 ? 0 : (int) (now - exposedSince)),
                distance, hurt, reaction)) return commit(victim, now);

        // Holds while hidden 6 to 14 blocks away and under 100 ticks since started, unless still
        // walking to planned cover; started isn't refreshed here, so holding ends after 100 ticks
        // and a new plan follows.
        boolean hidden = sight.cost(mob.blockPosition()) == 0;
        if (hidden && distance >= 6 && distance <= 14
                && now - started < StalkerRules.REPOSITION && (state !=
                State.COVER || mob.getNavigation().isDone())) {
            state = State.HOLD;
            mob.getNavigation().stop();
            return true;
        } else if (state == State.HOLD) {
            state = State.FOLLOW;
            nextPlan = 0;
        }
        // Keeps walking to planned cover while that spot is still hidden.
        if (state == State.COVER && plannedCover != null
                && !mob.getNavigation().isDone()
                && sight.cost(plannedCover) == 0) return true;
        if (!mob.onGround() && !mob.isInWater()) return true;
        if (now < nextPlan) return true;
        // 30 plus an id-based 0 to 6 ticks, so nearby stalkers spread out their path searches.
        nextPlan = now + 30 + Math.floorMod(mob.getId(), 7);

        // Offers 36 points on rings of 8, 12 and 16 blocks around the victim at 30 degree steps,
        // plus 8 points 5 blocks around the mob; sight.candidate decides which reach the list.
        ArrayList<Vec3> choices = new ArrayList<>();
        for (double radius : new double[]{8, 12, 16})
            for (int i = 0; i < 12; i++)
                sight.candidate(victim.position().add(
                        Math.sin(i * Math.PI / 6) * radius, 0,
                        Math.cos(i * Math.PI / 6) * radius), choices);
        for (int i = 0; i < 8; i++)
            sight.candidate(mob.position().add(
                    Math.sin(i * Math.PI / 4) * 5, 0,
                    Math.cos(i * Math.PI / 4) * 5), choices);
        // When hidden but far, only points nearer the victim than the mob now is are kept, so each
        // plan closes distance.
        if (!exposed && distance > 18)
            choices.removeIf(p -> p.distanceToSqr(victim.position())
                    >= distance * distance);
        if (exposed) choices.removeIf(
                p -> mob.distanceToSqr(p) > StalkerRules.MAX_ESCAPE_PATH * StalkerRules.MAX_ESCAPE_PATH);
        // Score is distance from the mob, doubled when exposed and times 0.4 when hidden, plus the
        // gap from 10 blocks to the victim; hidden, a point 10 away and 10 from the victim scores
        // 4, beating one 5 away and 16 from the victim at 8.
        choices.sort(Comparator.comparingDouble(p -> mob.position()
                .distanceTo(p) * (exposed ? 2 : .4) + Math.abs(p.distanceTo(
                victim.position()) - 10)));
        if (VERIFY) {
            planDebug = "candidates=" + choices.size()
                    + ", observerDistance=" + observed;
        }

        // Only the three best points are pathfound, to limit search cost.
        int attempts = 0;
        for (Vec3 pos : choices) {
            if (++attempts > 3) break;
            Path path = mob.getNavigation().createPath(pos.x, pos.y,
                    pos.z, 0);
            if (VERIFY) {
                planDebug += "; destination=" + pos.subtract(mob.position())
                        + ", path=" + (path == null ? "null" : path
                        .getNodeCount() + " nodes, reaches=" + path.canReach());
            }
            if (path == null || !path.canReach() || path.getEndNode() == null)
                continue;
            Node endpoint = path.getEndNode();
            BlockPos destination = new BlockPos(endpoint.x, endpoint.y,
                    endpoint.z);
            double endpointCost = sight.cost(destination);
            if (VERIFY) planDebug += ", endpointExposure=" + endpointCost;
            // Only accept paths that end in cover.
            if (endpointCost > 0) continue;

            if (exposed) {
                // Path length is summed from the mob through each node centre; an exposed mob
                // rejects escapes longer than 8 blocks.
                double length = 0;
                Vec3 previous = mob.position();
                for (int node = 0; node < path.getNodeCount(); node++) {
                    Node step = path.getNode(node);
                    Vec3 point = new Vec3(step.x + .5, step.y, step.z + .5);
                    length += previous.distanceTo(point);
                    previous = point;
                }
                if (VERIFY) planDebug += ", length=" + length;
                if (length > StalkerRules.MAX_ESCAPE_PATH) continue;
            }

            state = State.COVER;
            plannedCover = destination;
            started = now;
            mob.getNavigation().moveTo(path, 1);
            return true;
        }
        // No cover within reach: attack if ready and seen, otherwise follow when beyond 20 blocks
        // or wait in place.
        if (ready && exposed) return commit(victim, now);
        state = State.FOLLOW;
        plannedCover = null;
        started = now;
        if (distance > 20) mob.getNavigation().moveTo(victim, 1);
        else mob.getNavigation().stop();
        return true;
    }

    /**
     * Opens a 160-tick attack window and heads for the victim; returning false passes control to
     * the caller.
     */
    private boolean commit(LivingEntity victim, long now) {
        state = State.COMMIT;
        plannedCover = null;
        commitUntil = now + StalkerRules.COMMIT;
        mob.getNavigation().stop();
        mob.getNavigation().moveTo(victim, 1);
        return false;
    }
}
