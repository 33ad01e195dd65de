/*
 * Extends ground path navigation for infected mobs. It adds throttled and shared path searches, a
 * straight-line approach to nearby players, and climbing or mantling wherever a path segment rises
 * or uses a climbable cell. createPath decides whether to keep the current path, take a direct
 * approach, reuse or repair a shared route, or run a rate-limited search. tick spots segments that
 * need a climb and starts a route, and travel then drives the mob along it each tick until it
 * finishes or cancel runs. While climb is non-null, tick does nothing, createPath returns the
 * current path and stop is ignored. Climbers coordinate through each other's climb state and
 * landing claims.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.session.MapRuntime;

final class InfectedNavigation extends GroundPathNavigation {
    /**
     * Game-tick deadlines: nextPathRefresh lets a barely moved player goal keep the current path,
     * retryAfter blocks new climbs after a cancel, and nextCrowdSearch paces tryFreeLanding.
     */
    private long nextPathRefresh, retryAfter, nextCrowdSearch;
    private BlockPos lastPathTarget;
    /**
     * Non-null exactly while a climb, mantle or attack climb is in progress; other climbing
     * infected read it through their own navigation when checking space and landing claims.
     */
    private CommonClimbing.Route climb;
    /**
     * Position where the horizontal mantle slide began; cleared when a climb starts so the first
     * mantle frame records it.
     */
    private Vec3 mantleStart;
    private int climbTicks, mantleTicks, approachTicks, waitingTicks;
    /**
     * Only filled during tryFreeLanding's search, so the node evaluator's predicate sees the
     * entries other climbers hold; empty at all other times.
     */
    private Set<CommonClimbing.Entry> busyLandings = Set.of();
    private long nextSearch;
    /**
     * blockedRoute makes the current path invalid for reuse in createPath; waitingOnClimb is reset
     * at every tick start and set only while held for room to climb; landingClaim marks that this
     * mob has reserved its landing volume.
     */
    private boolean blockedRoute, waitingOnClimb, landingClaim;
    InfectedNavigation(Mob mob, Level level) { super(mob, level); setCanFloat(true); }

    /**
     * The evaluator's lambdas read mob state and busyLandings when called, not when built, so
     * later changes to these fields affect searches. Exposure cost is the sum of the ambush and
     * stalker costs, each 0 when absent, and applies only to SpecialInfected.
     */
    @Override protected PathFinder createPathFinder(int range) {
        nodeEvaluator = InfectedPaths.climbingEvaluator(() -> mob.getTarget() != null,
                mob instanceof SpecialInfected special ? p -> (special.ambush == null ? 0.0 : special.ambush.exposureCost(p))
                        + (special.stalker == null ? 0.0 : special.stalker.exposureCost(p)) : null,
                pos -> busyLandings != null && busyLandings.contains(pos));
        return new PathFinder(nodeEvaluator, range);
    }
    /**
     * Entity targets become a single block via targetPosition and go through the custom set-based
     * search with reach 8.
     */
    @Override public Path createPath(Entity target, int regionOffset) {
        return createPath(Set.of(InfectedPaths.targetPosition(target)), 8, false, 0);
    }
    /**
     * Ordinary cells use ground navigation's own handling of the goal block. Climbable cells and
     * barriers skip it, so the goal stays exactly at the given block.
     */
    @Override public Path createPath(BlockPos pos, int regionOffset) {
        if (CommonClimbing.climbableFacing(level, pos) == null && !level.getBlockState(pos).is(Blocks.BARRIER))
            return super.createPath(pos, regionOffset);
        return createPath(Set.of(pos), 8, false, regionOffset);
    }
    @Override protected Path createPath(Set<BlockPos> targets, int reachRange, boolean inaccurate,
                                        int regionOffset, float followRange) {
        // A route is never swapped out mid-climb.
        if (climb != null) return path;
        // Multi-target requests leave wanted null, which turns off all player-goal handling below.
        BlockPos wanted = targets.size() == 1 ? targets.iterator().next() : null;
        long now = level.getGameTime();
        boolean playerGoal = wanted != null && mob.getTarget() != null
                && wanted.equals(InfectedPaths.targetPosition(mob.getTarget()));
        // Contact means within 12 blocks in 3D (144 = 12²) or within 8 blocks horizontally (64 =
        // 8²). A player 10 blocks up and 5 across has 3D 125 < 144, so it counts.
        boolean contact = playerGoal && (mob.distanceToSqr(mob.getTarget()) < 144.0
                || mob.position().subtract(mob.getTarget().position()).horizontalDistanceSqr() < 64.0);
        // Only common infected try the straight approach, and only when the search throttle has
        // passed.
        if (playerGoal && contact && mob instanceof CommonInfected && now >= nextSearch) {
            Path direct = directApproach(wanted);
            if (direct != null) {
                refreshed(wanted); blockedRoute = false; return direct;
            }
        }
        boolean valid = path != null && !path.isDone() && !blockedRoute && !isStuck();
        if (wanted != null && valid && path.getTarget().equals(wanted)) return path;
        // If the player has moved at most 2 blocks (distSqr ≤ 4) since the last refresh and the
        // refresh time hasn't come, the old path is kept.
        if (playerGoal && valid && lastPathTarget != null && wanted.distSqr(lastPathTarget) <= 4.0
                && now < nextPathRefresh) return path;
        // A still-valid path ending within 8 blocks of the new goal serves as the fallback while
        // searches are throttled or the search budget is denied.
        Path fallback = playerGoal && valid && path.getTarget().distSqr(wanted) <= 64.0 ? path : null;
        if (playerGoal && now < nextSearch) return fallback;
        // Route sharing is only for distant player goals with no exposed target, and for common
        // infected or direct/ranged specials.
        boolean shared = playerGoal && !contact && CommonClimbing.exposedTarget(mob) == null
                && (mob instanceof CommonInfected
                || (mob instanceof SpecialInfected special) && (special.aiStyle() == SpecialAiStyle.DIRECT
                || special.aiStyle() == SpecialAiStyle.RANGED));
        if (shared && !blockedRoute && !isStuck()) {
            // First tries a route already stored for this goal, then repairs the mob's own valid
            // path. A repaired route is stored for others.
            Path route = InfectedRoutes.reuse(mob, InfectedPaths.targetPosition(mob), wanted, true, true);
            if (route != null) {
                refreshed(wanted); return route;
            }
            if (valid && level instanceof ServerLevel server) {
                route = InfectedPaths.repair(server, path, wanted);
                if (route != null) {
                    refreshed(wanted); InfectedRoutes.remember(mob, route, true, true); return route;
                }
            }
        }
        // The search budget is shared per level. When it is refused, the next try is 2 to 5 ticks
        // later, staggered by entity id so a crowd doesn't retry together.
        if (!InfectedRoutes.acquire(level, false)) {
            nextSearch = now + 2 + Math.floorMod(mob.getId(), 4);
            return fallback;
        }
        // finished runs in the finally block, so every granted acquire is matched even if the
        // search throws.
        long searchStart = System.nanoTime();
        Path saved = path;
        Path result;
        try {
            // With path null, the base search cannot hand back the current path for an unchanged
            // target and must do a real search. The finally block restores the old path.
            path = null;
            // Player goals search toward the cells from walkingGoals, and withTarget makes the
            // result report wanted as its target.
            result = InfectedPaths.withTarget(super.createPath(playerGoal ? CommonClimbing.walkingGoals(mob,
                    targets) : targets, reachRange, inaccurate, regionOffset, followRange), wanted);
        } finally { path = saved; InfectedRoutes.finished(level, searchStart); }
        // Timers are refreshed even when the search failed, so a failing mob still waits before
        // searching again.
        blockedRoute = false;
        refreshed(wanted);
        // If no reachable path was found, findCommon is tried toward the target entity for player
        // goals and toward the block otherwise. Its path is used only when it reaches.
        if ((result == null || !result.canReach()) && mob.getTarget() != null
                && level instanceof ServerLevel server && wanted != null) {
            InfectedPaths.Result ladder = playerGoal
                    ? InfectedPaths.findCommon(server, mob.blockPosition(), mob.getTarget())
                    : InfectedPaths.findCommon(server, mob.blockPosition(), wanted);
            if (ladder.reaches()) result = ladder.path();
        }
        // Shared goals store the result, whatever it is, for other mobs to reuse.
        if (shared) InfectedRoutes.remember(mob, result, true, true);
        return result;
    }
    /**
     * Staggers by entity id. Id 23 gives a refresh after 20 + 3 = 23 ticks and the next search
     * after 8 + 3 = 11 ticks.
     */
    private void refreshed(BlockPos wanted) {
        lastPathTarget = wanted;
        nextPathRefresh = level.getGameTime() + 20 + Math.floorMod(mob.getId(), 10);
        nextSearch = level.getGameTime() + 8 + Math.floorMod(mob.getId(), 5);
    }

    /**
     * A one-node path marked as reached whose only position is an exact vector, such as the
     * player's feet, rather than a block centre. sameAs also compares destinations, so moveTo sees
     * a new destination as a new path.
     */
    private static final class DirectApproachPath extends Path {
        private final Vec3 destination;
        DirectApproachPath(BlockPos target, Vec3 destination) {
            super(new ArrayList<>(List.of(new Node(target.getX(), target.getY(), target.getZ()))), target, true);
            this.destination = destination;
        }
        @Override public Vec3 getEntityPosAtNode(Entity entity, int node) { return destination; }
        @Override public boolean sameAs(Path other) {
            return other instanceof DirectApproachPath direct && destination.equals(direct.destination)
                    && super.sameAs(other);
        }
    }
    /**
     * Used only on the ground, for a target within 8 blocks (distSqr ≤ 64) and within 0.05 of the
     * mob's height, so it covers flat runs only.
     */
    private Path directApproach(BlockPos target) {
        if (!mob.onGround() || target.distSqr(mob.blockPosition()) > 64.0
                || Math.abs(target.getY() - mob.getY()) > 0.05) return null;
        LivingEntity player = mob.getTarget();
        // The exact player position is used only when the target block is the player's own block;
        // otherwise the block's bottom centre.
        Vec3 destination = player != null && target.equals(player.blockPosition())
                ? player.position() : target.getBottomCenter();
        Vec3 start = mob.position();
        if (Math.abs(destination.y - start.y) > 0.05) return null;
        // Samples every quarter block. A 5.1-block run gives ceil(20.4) = 21 steps, so 22 points
        // with both ends included.
        int samples = Math.max(1, (int) Math.ceil(start.distanceTo(destination) * 4));
        BlockPos previous = null;
        for (int i = 0; i <= samples; i++) {
            BlockPos at = BlockPos.containing(start.lerp(destination, i / (double) samples));
            // An unloaded chunk on the line cancels the direct approach instead of letting it read
            // blocks there.
            if (!level.hasChunkAt(at)) return null;
            BlockPos floor = at.below();
            BlockState ground = level.getBlockState(floor);
            // Every sample needs a full-block floor not tagged "nopath", even when it stays in the
            // same cell as the one before.
            if (!ground.isCollisionShapeFullBlock(level, floor) || MapRuntime.is(ground, "nopath")) return null;
            // The cell checks below run once per new cell, since consecutive samples often fall in
            // the same block.
            if (at.equals(previous)) continue;
            previous = at;
            // Each cell must be plain walkable, with no fluid at foot or head height.
            if (WalkNodeEvaluator.getPathTypeStatic(mob, at) != PathType.WALKABLE
                    || !level.getFluidState(at).isEmpty()
                    || !level.getFluidState(at.above()).isEmpty()) return null;
        }
        // A final clearance test along the whole line decides whether the direct path is built.
        return CommonClimbing.clear(level, mob, start, destination)
                ? new DirectApproachPath(target, destination) : null;
    }
    /**
     * Falls back to the last goal when no path is held, so recomputePath can still rebuild after
     * the path was dropped.
     */
    @Override public BlockPos getTargetPos() { return path != null ? path.getTarget() : lastPathTarget; }
    /**
     * At most one recompute every 20 ticks and none during a climb; otherwise it is deferred with
     * hasDelayedRecomputation.
     */
    @Override public void recomputePath() {
        if (climb == null && level.getGameTime() - timeLastRecompute > 20L) {
            BlockPos pos = getTargetPos();
            if (pos == null) hasDelayedRecomputation = false;
            else {
                // blockedRoute and a zero nextSearch make createPath skip its reuse shortcuts and
                // throttles and search again.
                blockedRoute = true;
                nextSearch = 0;
                Path result = mob.getTarget() != null && pos.equals(InfectedPaths.targetPosition(mob.getTarget()))
                        ? createPath(mob.getTarget(), 0) : createPath(pos, 0);
                // super.stop is called directly, bypassing this class's stop override.
                if (result != null) moveTo(result, speedModifier);
                else super.stop();
                timeLastRecompute = level.getGameTime();
                // A failed rebuild leaves the delayed flag set, so it is retried later.
                hasDelayedRecomputation = result == null;
            }
        } else hasDelayedRecomputation = true;
    }
    /**
     * A route that differs from the current one refreshes the timers.
     */
    @Override public boolean moveTo(Path route, double speed) {
        if (route != null && route != path && (path == null || !route.sameAs(path)))
            refreshed(route.getTarget());
        // The base move keeps the current path object for an equivalent path. Swapping it here
        // lets the new object, with its own target, take over, and the copied next-node index
        // keeps the progress.
        if (route != null && path != null && route != path && route.sameAs(path)) {
            if (!path.isDone()) route.setNextNodeIndex(path.getNextNodeIndex());
            path = route; lastPathTarget = route.getTarget();
        }
        return super.moveTo(route, speed);
    }
    /**
     * Non-special mobs may always climb. Specials may climb only with no victim (victimId < 0) and
     * action 0, or as a witch with action 2.
     */
    private boolean mayClimb() {
        return !(mob instanceof SpecialInfected special) || special.victimId() < 0
                && (special.action() == 0
                || special.kind == SpecialKind.WITCH
                && special.action() == 2);
    }
    /**
     * Standing in a climbable cell also allows path updates.
     */
    @Override protected boolean canUpdatePath() {
        return super.canUpdatePath() || mayClimb() && CommonClimbing.climbableFacing(level, mob.blockPosition()) != null;
    }
    /**
     * Once climb is set, movement belongs to travel, so tick returns at once.
     */
    @Override public void tick() {
        waitingOnClimb = false;
        if (climb != null) return;
        // A fence-melee spot overrides path following. Within 0.05 blocks of it (0.0025 = 0.05²)
        // the mob holds still.
        Vec3 fenceTarget = mayClimb() ? FenceMelee.approach(mob) : null;
        if (fenceTarget != null) {
            if (mob.position().distanceToSqr(fenceTarget) < 0.0025) hold();
            else mob.getMoveControl().setWantedPosition(fenceTarget.x, fenceTarget.y, fenceTarget.z,
                    Math.max(1.0, speedModifier));
            return;
        }
        // Looks at the segment from the node just passed to the next node, which needs a next
        // index of at least 1.
        if (path != null && !path.isDone() && path.getNextNodeIndex() > 0) {
            int nodeIndex = path.getNextNodeIndex();
            BlockPos from = path.getNodePos(nodeIndex - 1), to = path.getNodePos(nodeIndex);
            // Horizontal step length in blocks along x plus z. A value of 0 with a one-block rise
            // is a straight ladder step.
            int horizontal = Math.abs(to.getX() - from.getX()) + Math.abs(to.getZ() - from.getZ());
            boolean exactVerticalStep = horizontal == 0 && Math.abs(to.getY() - from.getY()) == 1;
            CommonClimbing.Route exit = horizontal > 0 && horizontal <= 2
                    ? CommonClimbing.climbableExit(level, mob, from, to) : null;
            CommonClimbing.Route exposed = null;
            // For rises over one block, an exposed target whose goal is this node can supply the
            // route, trying the horizontal faces in order.
            if (!exactVerticalStep && to.getY() > from.getY() + 1) {
                CommonClimbing.ExposedTarget target = CommonClimbing.exposedTarget(mob);
                if (target != null && target.goal().equals(to))
                    for (Direction face : Direction.Plane.HORIZONTAL) {
                        exposed = CommonClimbing.approachExposedTarget(level, mob, from, face, target);
                        if (exposed != null) break;
                    }
            }
            // A one-block horizontal step upward needs a landing when it starts from a climbable
            // cell, rises over one block, or its floor heights differ by more than 1.125.
            boolean neededLanding = horizontal == 1 && to.getY() > from.getY() && (CommonClimbing.climbableFacing(level, from) != null
                    || to.getY() - from.getY() > 1
                    || WalkNodeEvaluator.getFloorLevel(level, to) - WalkNodeEvaluator.getFloorLevel(level, from) > 1.125);
            if (exactVerticalStep || neededLanding || exit != null || exposed != null) {
                // During the cooldown after a cancel, the mob waits in place instead of starting a
                // climb.
                if (level.getGameTime() < retryAfter) { hold(); return; }
                Direction moveFace = Direction.fromDelta(to.getX() - from.getX(), 0, to.getZ() - from.getZ());
                // Routes are tried in this order: climbable exit, then vertical step, then ledge
                // geometry, then an exposed-target route. The exposed route is never used for
                // straight vertical steps.
                CommonClimbing.Route route = exit != null ? exit : exactVerticalStep
                        ? CommonClimbing.climbableStep(level, mob, from, to) : ledgeRoute(from, to);
                if (route == null && !exactVerticalStep) route = exposed != null ? exposed
                        : CommonClimbing.approachExposedTarget(level, mob, from, moveFace, CommonClimbing.exposedTarget(mob));
                // A route that is missing or lands anywhere but the next node stops the path
                // instead of climbing somewhere else.
                if (route == null || !route.to().equals(to)) { super.stop(); return; }
                Vec3 approach = route.approach();
                boolean climbing = CommonClimbing.climbableFacing(level, mob.blockPosition()) != null;
                Vec3 offset = mob.position().subtract(approach);
                // The mob must stand within about 0.16 blocks horizontally (0.025 squared) and
                // 0.15 vertically of the approach point. On a climbable cell the vertical limit is
                // 1.1 and the wanted Y is its own, so it only shifts sideways.
                if (offset.horizontalDistanceSqr() > 0.025 || Math.abs(offset.y) > (climbing ? 1.1 : 0.15)) {
                    // After 60 ticks of failed alignment the path is dropped.
                    if (++approachTicks > 60) { approachTicks = 0; super.stop(); return; }
                    mob.getMoveControl().setWantedPosition(approach.x, climbing ? mob.getY() : approach.y,
                            approach.z, speedModifier);
                    return;
                }
                if ((!mob.onGround() && !climbing) || mob.isOnFire() || !mayClimb()) return;
                // A mob already at or above the landing height on a climbable cell tests a first
                // step of 0.14 outward toward the landing. Otherwise it tests 0.14 up or down at
                // the approach point.
                boolean descendingOntoLanding = !route.vertical() && !route.attack() && climbing
                        && mob.getY() >= route.landing().y - 0.002;
                Vec3 outward = route.landing().subtract(mob.position()).multiply(1, 0, 1).normalize().scale(0.14);
                Vec3 firstTarget = descendingOntoLanding ? mob.position().add(outward) : new Vec3(approach.x,
                        mob.getY() + (route.landing().y >= mob.getY() ? 0.14 : -0.14), approach.z);
                // If another infected blocks the first step, the mob waits. After 20 waiting ticks
                // it may look for another landing, paced by nextCrowdSearch.
                if (!spaceForClimb(firstTarget, route)) {
                    hold(); waitingOnClimb = true;
                    if (++waitingTicks >= 20 && level.getGameTime() >= nextCrowdSearch) tryFreeLanding();
                    return;
                }
                // All climb counters start at zero so mantle frames, retries and waits begin fresh
                // for this route.
                climb = route; mantleStart = null; landingClaim = false; climbTicks = mantleTicks = approachTicks = waitingTicks = 0;
                climbPose(1);
                hold();
                return;
            }
        }
        // Reached only when not aligning to a climb, which resets the approach timeout.
        approachTicks = 0;
        super.tick();
    }
    /**
     * Pacing: a refused budget retries in 3 to 7 ticks, and a granted one blocks further tries for
     * 20 to 29 ticks.
     */
    private void tryFreeLanding() {
        if (!InfectedRoutes.acquire(level, false)) {
            nextCrowdSearch = level.getGameTime() + 3 + Math.floorMod(mob.getId(), 5);
            return;
        }
        nextCrowdSearch = level.getGameTime() + 20 + Math.floorMod(mob.getId(), 10);
        Path original = path;
        // Collects the entries held by other climbing infected within 12 blocks horizontally and
        // 64 vertically.
        Set<CommonClimbing.Entry> claimed = level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(12, 64, 12),
                other -> other != mob && other.isAlive() && other.getNavigation() instanceof InfectedNavigation n
                        && n.climbing()).stream().map(other -> ((InfectedNavigation) other.getNavigation()).entry())
                .collect(Collectors.toSet());
        busyLandings = claimed;
        long searchStart = System.nanoTime();
        Path alternate;
        // The base search is called with path cleared, so it cannot return the current path, and
        // with busyLandings set, so the evaluator sees the claims.
        try { path = null; alternate = super.createPath(Set.of(original.getTarget()), 8, false, 0,
                (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE)); }
        finally { path = original; InfectedRoutes.finished(level, searchStart); }
        boolean usable = alternate != null && alternate.canReach();
        // Only the first rise of more than one block is checked; the alternate is refused if that
        // entry is claimed.
        if (usable) for (int i = 1; i < alternate.getNodeCount(); i++) {
            if (alternate.getNode(i).y - alternate.getNode(i - 1).y <= 1) continue;
            BlockPos from = alternate.getNodePos(i - 1), to = alternate.getNodePos(i);
            Direction face = Direction.fromDelta(to.getX() - from.getX(), 0, to.getZ() - from.getZ());
            usable = !claimed.contains(new CommonClimbing.Entry(to, face));
            break;
        }
        busyLandings = Set.of();
        // The alternate is taken only if its remaining cost is at most 12 above the current
        // path's. nextPathRefresh is then set to a flat 20 ticks, replacing the staggered value
        // from moveTo.
        if (usable && remainingCost(alternate) <= remainingCost(original) + 12) {
            moveTo(alternate, speedModifier);
            approachTicks = 0; waitingTicks = 0; nextPathRefresh = level.getGameTime() + 20L;
        }
    }
    /**
     * Sums node distances from the next node on, adding 4 + 1.5 × rise for rises over one block. A
     * 3-block vertical hop costs 3 + 4 + 4.5 = 11.5; a 1-block rise costs only its distance.
     */
    private static double remainingCost(Path p) {
        double cost = 0;
        for (int i = Math.max(1, p.getNextNodeIndex()); i < p.getNodeCount(); i++) {
            Node a = p.getNode(i - 1), b = p.getNode(i);
            int rise = b.y - a.y; cost += a.distanceTo(b) + (rise > 1 ? 4 + rise * 1.5 : 0);
        }
        return cost;
    }
    /**
     * Checks ledge geometry on every horizontal face and returns the first route whose end block
     * matches.
     */
    private CommonClimbing.Route ledgeRoute(BlockPos from, BlockPos to) {
        for (Direction face : Direction.Plane.HORIZONTAL)
            for (CommonClimbing.Route route : InfectedRoutes.geometry(level, mob, from, face))
                if (route.to().equals(to)) return route;
        return null;
    }
    /**
     * Aims the move control at the current spot with zero speed and stops jumping, so the mob
     * doesn't drift while waiting or climbing.
     */
    private void hold() {
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
        mob.setSpeed(0);
        mob.setJumping(false);
    }
    /**
     * Applies only to non-vertical climbs, once the next position is within body height plus 0.3
     * below the landing. Once granted, the claim lasts until the climb ends or is cancelled.
     */
    private boolean claimLanding(Vec3 next) {
        if (!climb.vertical() && next.y > climb.landing().y - mob.getBbHeight() - 0.3) {
            if (landingClaim) return true;
            AABB claim = landingVolume(mob, climb.landing());
            // The search box is enlarged so that any claimed volume that could touch this one is
            // found.
            if (!level.getEntitiesOfClass(Mob.class, claim.inflate(1, mob.getBbHeight() + 1, 1), other ->
                    other != mob && other.isAlive() && other.getNavigation() instanceof InfectedNavigation n
                            && n.climb != null && n.landingClaim && claim.intersects(landingVolume(other, n.climb.landing()))).isEmpty()) return false;
            landingClaim = true;
        }
        return true;
    }
    /**
     * Body-sized box standing on the landing, 0.05 wider on each side.
     */
    private static AABB landingVolume(Mob mob, Vec3 feet) {
        double half = mob.getBbWidth() / 2 + 0.05;
        return new AABB(feet.x - half, feet.y, feet.z - half, feet.x + half,
                        feet.y + mob.getBbHeight(), feet.z + half);
    }
    private boolean spaceForClimb(Vec3 next) { return spaceForClimb(next, climb); }
    private boolean spaceForClimb(Vec3 next, CommonClimbing.Route route) {
        // Sweeps the bounding box toward the next position, with slight padding, to find mobs in
        // the way.
        AABB area = mob.getBoundingBox().expandTowards(next.subtract(mob.position())).inflate(0.05, 0.12, 0.05);
        // Without a route, the direction comes from the move itself and the entrance is the mob's
        // current height.
        double entranceY = route == null ? mob.getY() : route.approach().y;
        boolean climbingUp = route == null ? next.y >= mob.getY() : route.landing().y >= route.approach().y;
        return level.getEntitiesOfClass(Mob.class, area, other -> {
            if (other == mob || !other.isAlive() || !(other instanceof CommonInfected
                    || other instanceof SpecialInfected)) return false;
            boolean otherClimbing = other instanceof CommonInfected common ? common.climbing() : ((SpecialInfected) other).climbing();
            // A mob ahead in the climb direction on a shared ladder column is left out, so
            // climbers in a line don't block each other.
            if (pullingClearOfLadderCrowd(other, next, climbingUp, route)) return false;
            // A same-direction climber still short of its landing, near this step's column, blocks
            // only if a vertically trimmed swept box touches its trimmed body. This lets climbers
            // follow closely on the same ladder.
            if (other.getNavigation() instanceof InfectedNavigation n && n.climb != null && !n.climb.attack()
                    && n.climb.landing().y >= n.climb.approach().y == climbingUp
                    && (!n.climb.vertical() || n.hasNextVerticalStep(climbingUp))
                    && (next.y - mob.getY()) * (climbingUp ? 1 : -1) > 0.0
                    && Math.abs(other.getY() - n.climb.landing().y) > 0.02
                    && Math.abs(next.x - n.climb.approach().x) < 0.35
                    && Math.abs(next.z - n.climb.approach().z) < 0.35) {
                AABB shortStep = mob.getBoundingBox().deflate(0, 0.15, 0).expandTowards(next.subtract(mob.position()))
                        .inflate(0.05, 0.04, 0.05);
                if (!shortStep.intersects(other.getBoundingBox().deflate(0, 0.15, 0))) return false;
            }
            // Otherwise an infected blocks if it is climbing, or stands more than half a block
            // past the entrance in the climb direction.
            return otherClimbing || (climbingUp ? other.getY() > entranceY + 0.5 : other.getY() < entranceY - 0.5);
        }).isEmpty();
    }
    /**
     * True when the node after the next is in the climb's end column and further along the climb
     * direction, so this climber keeps going past its current step.
     */
    private boolean hasNextVerticalStep(boolean climbingUp) {
        if (path == null || path.getNextNodeIndex() + 1 >= path.getNodeCount()) return false;
        BlockPos next = path.getNodePos(path.getNextNodeIndex() + 1);
        return next.getX() == climb.to().getX() && next.getZ() == climb.to().getZ()
                && (next.getY() - climb.to().getY()) * (climbingUp ? 1 : -1) > 0;
    }
    /**
     * Decides whether this mob is ahead of other and moving away along a shared climbable column,
     * so other can be ignored. Mobs on mantles or climbing the other way are never ignored.
     */
    private boolean pullingClearOfLadderCrowd(Mob other, Vec3 next, boolean climbingUp,
                                              CommonClimbing.Route route) {
        int direction = climbingUp ? 1 : -1;
        // A horizontal exit is this mob at the top of a mantle stepping outward along the route's
        // facing. It counts from the route's start column and needs a lead over half a block.
        boolean horizontalExit = climbingUp && route != null && !route.vertical() && !route.attack()
                && mob.getY() >= route.landing().y - 0.002 && next.y >= mob.getY() - 0.002
                && (next.x - mob.getX()) * route.facing().getStepX()
                        + (next.z - mob.getZ()) * route.facing().getStepZ() > 0.0;
        if (!horizontalExit && (next.y - mob.getY()) * direction <= 0.0) return false;
        BlockPos occupied = horizontalExit ? route.from() : mob.blockPosition();
        BlockPos otherColumn = other.blockPosition();
        if (occupied.getX() != otherColumn.getX() || occupied.getZ() != otherColumn.getZ()
                || CommonClimbing.climbableFacing(level, occupied) == null) return false;
        if (!(other.getNavigation() instanceof InfectedNavigation n)) return false;
        if (n.climb != null && (!n.climb.vertical()
                || n.climb.landing().y >= n.climb.approach().y != climbingUp)) return false;
        double lead = (mob.getY() - other.getY()) * direction;
        // On the ladder any positive lead counts. Equal heights are broken by the lower entity id,
        // so exactly one of two level mobs goes first.
        return horizontalExit ? lead > 0.5
                : lead > 1.0E-5 || Math.abs(lead) <= 1.0E-5 && mob.getId() < other.getId();
    }
    boolean climbing() { return climb != null; }
    /**
     * Returns BlockPos.ZERO when not climbing.
     */
    BlockPos destination() { return climb == null ? BlockPos.ZERO : climb.to(); }
    CommonClimbing.Entry entry() { return climb == null ? null : climb.entry(); }
    /**
     * Returns true when it has handled the mob's movement this tick, and false to leave it alone.
     */
    boolean travel() {
        if (climb == null) {
            // A mob that isn't climbing but waits for room, or sits within 2 blocks of its target
            // at a finished path, is pinned on its climbable cell with no velocity or fall
            // distance instead of sliding off.
            if (level.getGameTime() >= retryAfter && mob.isAlive() && !mob.isNoAi() && mayClimb() && !mob.isPassenger()
                    && !mob.isOnFire() && !mob.isInWater()
                    && (waitingOnClimb || mob.getTarget() != null && path != null && path.isDone()
                            && mob.distanceToSqr(mob.getTarget()) < 4.0)
                    && CommonClimbing.climbableFacing(level, mob.blockPosition()) != null) {
                hold(); mob.setDeltaMovement(Vec3.ZERO); mob.fallDistance = 0;
                return true;
            }
            return false;
        }
        // Anything that makes climbing illegal ends the climb through cancel, which also starts
        // the 20-tick cooldown.
        if (!mob.isAlive() || mob.isNoAi() || mob.isOnFire() || mob.isPassenger() || mob.isInWater() || !mayClimb()) {
            cancel(); return false;
        }
        hold(); ++climbTicks;
        // Every 5 ticks the route is rebuilt with the same helper that made it, with all routes
        // from the start face as a fallback for mantles. The climb ends if no route still lands on
        // the same block.
        if (climbTicks % 5 == 0) {
            CommonClimbing.Route current = climb.exposed()
                    ? CommonClimbing.approachExposedTarget(level, mob, climb.from(), climb.facing(), CommonClimbing.exposedTarget(mob))
                    : climb.vertical() ? CommonClimbing.climbableStep(level, mob, climb.from(), climb.to())
                    : CommonClimbing.climbableExit(level, mob, climb.from(), climb.to());
            if (current == null && !climb.exposed() && !climb.vertical())
                for (CommonClimbing.Route route : CommonClimbing.routes(level, mob, climb.from(), climb.facing()))
                    if (route.to().equals(climb.to())) { current = route; break; }
            if (current == null || !current.to().equals(climb.to())) { cancel(); return false; }
            // Attack climbs also end when the target has left punch reach of the landing.
            if (climb.attack() && (mob.getTarget() == null || climb.landing().subtract(mob.getTarget().position())
                    .horizontalDistanceSqr() > CommonInfected.punchReachSqr(mob.getTarget()))) { cancel(); return false; }
        }
        float rotation = climb.facing().toYRot();
        // On sideways mantles the body turns from the wall toward the free side as the landing
        // gets near. With the landing 2.75 above, the blend is (3.5 − 2.75) / 1.5 = 0.5; it is
        // fully turned within 2 blocks.
        if (!climb.exposed() && !climb.vertical()) {
            Direction freeSide = Direction.fromDelta(climb.to().getX() - climb.from().getX(), 0,
                    climb.to().getZ() - climb.from().getZ());
            if (freeSide != null && freeSide.getAxis() != climb.facing().getAxis()) {
                float side = freeSide.toYRot();
                float blend = (float) Math.clamp((3.5 - (climb.landing().y - mob.getY())) / 1.5, 0.0, 1.0);
                rotation = Mth.rotLerp(blend, rotation, side);
            }
        }
        mob.setYRot(rotation); mob.setYBodyRot(rotation); mob.setYHeadRot(rotation);
        // Attack climbs move 0.14 per tick straight toward the landing and switch to pose 3 within
        // about 0.07 blocks of it (0.005 squared).
        if (climb.attack()) {
            Vec3 remaining = climb.landing().subtract(mob.position());
            Vec3 next = mob.position().add(remaining.scale(Math.min(1.0, 0.14 / Math.max(0.001, remaining.length()))));
            if (!CommonClimbing.clear(level, mob, mob.position(), next)) { cancel(); return false; }
            mob.setDeltaMovement(Vec3.ZERO);
            // Being blocked still returns true, so the mob stays held in place this tick.
            if (!spaceForClimb(next)) return true;
            mob.move(MoverType.SELF, next.subtract(mob.position())); mob.fallDistance = 0;
            climbPose(mob.position().distanceToSqr(climb.landing()) < 0.005 ? 3 : 1);
            climbCrouch(0);
            return true;
        }
        // Vertical steps also move 0.14 per tick. They finish within 0.001 of the landing, then
        // advance the path one node and reset stuck detection, so time on the ladder isn't counted
        // as being stuck.
        if (climb.vertical()) {
            Vec3 remaining = climb.landing().subtract(mob.position());
            Vec3 next = mob.position().add(remaining.scale(Math.min(1.0, 0.14 / Math.max(0.001, remaining.length()))));
            if (!CommonClimbing.clear(level, mob, mob.position(), next)) { cancel(); return false; }
            if (!spaceForClimb(next)) { mob.setDeltaMovement(Vec3.ZERO); return true; }
            mob.setDeltaMovement(Vec3.ZERO);
            mob.move(MoverType.SELF, next.subtract(mob.position())); mob.fallDistance = 0;
            if (mob.position().distanceToSqr(climb.landing()) < 1.0E-6) {
                climb = null; landingClaim = false; climbPose(0); climbCrouch(0);
                if (path != null && !path.isDone()) path.advance();
                lastStuckCheck = tick; lastStuckCheckPos = mob.position();
            }
            return true;
        }
        // Mantles run in two parts. Below the landing the mob rises 0.14 per tick at the approach
        // point, crouching more over the last 2 blocks. Above it, an 8-tick smoothstep slides it
        // from mantleStart to the landing's x and z, after which it settles down 0.14 per tick.
        int phase = mantleTicks;
        Vec3 next;
        double supportY = climb.landing().y;
        if (mob.getY() < supportY - 0.002) {
            next = new Vec3(climb.approach().x, Math.min(supportY, mob.getY() + 0.14), climb.approach().z);
            climbCrouch((float) Math.clamp(1.0 - (supportY - next.y) / 2.0, 0.0, 1.0));
        } else {
            climbPose(2); ++phase;
            double frame = Math.min(1.0, phase / 8.0);
            // Smoothstep easing: phase 2 gives 0.25, eased to 0.15625, and phase 4 gives 0.5
            // either way.
            frame = frame * frame * (3 - 2 * frame);
            climbCrouch((float) (1.0 - frame));
            if (mantleStart == null) mantleStart = mob.position();
            next = phase <= 8 ? mantleStart.lerp(new Vec3(climb.landing().x, mantleStart.y,
                    climb.landing().z), frame) : new Vec3(climb.landing().x,
                    Math.max(supportY, mob.getY() - 0.14), climb.landing().z);
        }
        if (!CommonClimbing.clear(level, mob, mob.position(), next)) { cancel(); return false; }
        // Both checks happen before mantleTicks is saved, so the animation doesn't advance while
        // the mob is held.
        if (!claimLanding(next)) { mob.setDeltaMovement(Vec3.ZERO); return true; }
        if (!spaceForClimb(next)) { mob.setDeltaMovement(Vec3.ZERO); return true; }
        mantleTicks = phase;
        mob.setDeltaMovement(Vec3.ZERO);
        mob.move(MoverType.SELF, next.subtract(mob.position())); mob.fallDistance = 0;
        // Done once the slide has run 8 frames and the feet are within 0.002 of the support
        // height.
        if (mantleTicks >= 8 && Math.abs(mob.getY() - supportY) < 0.002) {
            CommonClimbing.Route completed = climb; climb = null; landingClaim = false; climbPose(0); climbCrouch(0); mob.setOnGround(true);
            if (path != null && !path.isDone()) path.advance();
            BlockState topState = level.getBlockState(completed.to());
            // If the path ended with this climb and the top block is solid, pathable floor at the
            // support height, a direct path to that block's bottom centre replaces it.
            if (path != null && path.isDone() && !completed.exposed() && topState.isPathfindable(PathComputationType.LAND)
                    && !topState.getCollisionShape(level, completed.to()).isEmpty()
                    && Math.abs(supportY - WalkNodeEvaluator.getFloorLevel(level, completed.to())) < 0.002) {
                path = new DirectApproachPath(path.getTarget(), completed.to().getBottomCenter());
            }
            lastStuckCheck = tick; lastStuckCheckPos = mob.position();
        }
        return true;
    }
    /**
     * Pose and crouch reach only the two infected classes; other mob types are left unchanged.
     */
    private void climbPose(int pose) {
        if (mob instanceof CommonInfected common) common.climbPose(pose);
        else if (mob instanceof SpecialInfected special) special.climbPose(pose);
    }
    private void climbCrouch(float amount) {
        if (mob instanceof CommonInfected common) common.climbCrouch(amount);
        else if (mob instanceof SpecialInfected special) special.climbCrouch(amount);
    }
    /**
     * Clears all climb state and blocks new climbs for 20 ticks through retryAfter. It calls
     * super.stop directly because the override ignores stops during a climb.
     */
    void cancel() { climb = null; landingClaim = false; waitingOnClimb = false; climbPose(0); climbCrouch(0); retryAfter = level.getGameTime() + 20; super.stop(); }
    /**
     * Outside stop requests can't break off a climb; only cancel ends one early.
     */
    @Override public void stop() { if (climb == null) super.stop(); }
}
