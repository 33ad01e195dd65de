/*
 * Builds and runs walking path searches for infected mobs and survivor bots, using a probe mob
 * placed at the start and a customised WalkNodeEvaluator. The evaluator blocks "nopath" blocks and
 * decides through a supplier whether breakable doors can be passed. In climbing-aware mode it also
 * adds climb steps, ledge edges from InfectedRoutes.geometry and a route to an exposed target.
 * find checks chunk loading and distance, then consults InfectedRoutes' checked results and
 * reusable paths, takes a search slot with acquire and releases it with finished in a finally
 * block before recording the outcome. repair splices a short fresh tail onto an existing route,
 * and routeDistance measures a route that was found.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.session.MapRuntime;

public final class InfectedPaths {
    /**
     * searched is false when no conclusive search happened: unloaded chunks, a target too far
     * away, no free search slot, or a search that ran out of nodes. path may still be null when
     * searched is true.
     */
    public record Result(boolean searched, Path path) {
        /**
         * True only for a non-null path whose canReach flag is set.
         */
        public boolean reaches() {
            return path != null && path.canReach();
        }
    }

    /**
     * Each public overload passes a fresh one-element counter that nobody reads afterwards, so
     * only find observes visit counts.
     */
    public static WalkNodeEvaluator evaluator(BooleanSupplier doors) {
        return evaluator(doors, new int[1], null, false, null);
    }

    public static WalkNodeEvaluator evaluator(BooleanSupplier doors, ToDoubleFunction<BlockPos> extraCost) {
        return evaluator(doors, new int[1], extraCost, false, null);
    }

    /**
     * Climbing-aware variant with no busy-entry penalty.
     */
    public static WalkNodeEvaluator commonEvaluator(BooleanSupplier doors) {
        return commonEvaluator(doors, null);
    }

    public static WalkNodeEvaluator commonEvaluator(BooleanSupplier doors,
                                                    Predicate<CommonClimbing.Entry> busyEntry) {
        return evaluator(doors, new int[1], null, true, busyEntry);
    }

    /**
     * Climbing-aware variant that also applies an extra per-block cost and a busy-entry penalty.
     */
    static WalkNodeEvaluator climbingEvaluator(BooleanSupplier doors,
                                               ToDoubleFunction<BlockPos> extraCost,
                                               Predicate<CommonClimbing.Entry> busyEntry) {
        return evaluator(doors, new int[1], extraCost, true, busyEntry);
    }

    /**
     * visits is a one-element array so the anonymous evaluator can increment it and find can read
     * it after the search; it goes up once per getNeighbors call.
     */
    private static WalkNodeEvaluator evaluator(BooleanSupplier doors,
                                               int[] visits,
                                               ToDoubleFunction<BlockPos> extraCost,
                                               boolean climbingAware,
                                               Predicate<CommonClimbing.Entry> busyEntry) {
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator() {
            // Reset in every prepare call; it stays null outside climbing mode or when
            // CommonClimbing reports no exposed target for the mob.
            private CommonClimbing.ExposedTarget exposedTarget;

            @Override
            public void prepare(PathNavigationRegion level, Mob mob) {
                super.prepare(level, mob);
                exposedTarget = climbingAware ? CommonClimbing.exposedTarget(mob) : null;
            }

            @Override
            protected double getFloorLevel(BlockPos pos) {
                // For survivor bots over a barrier block, the floor is the block's own Y instead
                // of the value the base evaluator computes.
                if (mob instanceof SurvivorBot
                        && currentContext.level().getBlockState(pos.below()).is(Blocks.BARRIER)) {
                    return pos.getY();
                }
                return super.getFloorLevel(pos);
            }

            @Override
            public Node getStart() {
                BlockPos position = mob.blockPosition();
                // In climbing mode, a mob on a climbable block, or one standing on support whose
                // collision rises above one block, starts from its own block position instead of
                // the base start logic.
                if (climbingAware
                        && CommonClimbing.climbableFacing(currentContext.level(), position) != null) {
                    return getStartNode(position);
                }
                if (climbingAware && mob.onGround()) {
                    BlockPos support = position.below();
                    VoxelShape collision = currentContext.level().getBlockState(support)
                            .getCollisionShape(currentContext.level(), support);
                    // A collision top above 1 means the shape reaches past its own block, as with
                    // a fence's 1.5-block box.
                    if (!collision.isEmpty() && collision.max(Direction.Axis.Y) > 1) {
                        return getStartNode(position);
                    }
                }
                return super.getStart();
            }

            @Override
            public int getNeighbors(Node[] next, Node node) {
                visits[0]++;
                // Reaching the exposed target's goal block expands nothing further, so that node
                // becomes a dead end for the search.
                if (exposedTarget != null && exposedTarget.goal().equals(new BlockPos(node.x, node.y, node.z))) {
                    return 0;
                }
                // Base neighbours fill the front of next; every extra neighbour below is appended
                // after count.
                int count = super.getNeighbors(next, node);
                if (climbingAware) {
                    for (int i = 0; i < count; i++) {
                        // Plain ground neighbours carry the mob's own walking malus.
                        if (next[i].type == PathType.WALKABLE) {
                            next[i].costMalus = mob.getPathfindingMalus(PathType.WALKABLE);
                        }
                    }
                }
                if (climbingAware && node.type == PathType.WALKABLE) {
                    BlockPos climbFrom = new BlockPos(node.x, node.y, node.z);
                    // A climbable block allows a one-block step up or down.
                    if (CommonClimbing.climbableFacing(currentContext.level(), climbFrom) != null) {
                        // Tries one block up, then one block down.
                        for (int dy : new int[]{1, -1}) {
                            CommonClimbing.Route route = CommonClimbing.climbableStep(currentContext.level(), mob,
                                    climbFrom, climbFrom.offset(0, dy, 0));
                            if (route == null || getCachedPathType(route.to().getX(), route.to().getY(),
                                    route.to().getZ()) != PathType.WALKABLE) {
                                continue;
                            }
                            Node climbNode = getNode(route.to());
                            // Closed nodes are already settled by the search, so offering them
                            // again would have no effect.
                            if (!climbNode.closed) {
                                climbNode.type = PathType.WALKABLE;
                                // The extra 0.5 makes a climb step slightly dearer than plain
                                // walking.
                                climbNode.costMalus = mob.getPathfindingMalus(PathType.WALKABLE) + 0.5F;
                                next[count++] = climbNode;
                            }
                        }
                    }
                }
                if (climbingAware && node.type == PathType.WALKABLE) {
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        BlockPos approachFrom = new BlockPos(node.x, node.y, node.z);
                        CommonClimbing.Route exposed = CommonClimbing.approachExposedTarget(currentContext.level(),
                                mob, approachFrom, direction, exposedTarget);
                        List<CommonClimbing.Route> edges =
                                InfectedRoutes.geometry(currentContext.level(), mob, approachFrom, direction);
                        // When an exposed-target route exists, edgeIndex starts at -1 so that
                        // route is tried before the geometry edges.
                        for (int edgeIndex = exposed == null ? 0 : -1; edgeIndex < edges.size(); edgeIndex++) {
                            CommonClimbing.Route edge = edgeIndex < 0 ? exposed : edges.get(edgeIndex);
                            BlockPos top = edge.to();
                            // An exposed route counts as walkable without checking the landing
                            // block's path type.
                            PathType type = edge.exposed()
                                    ? PathType.WALKABLE
                                    : getCachedPathType(top.getX(), top.getY(), top.getZ());
                            if (type != PathType.WALKABLE) {
                                continue;
                            }
                            Node landing = getNode(top);
                            if (landing.closed) {
                                continue;
                            }
                            landing.type = type;
                            // Example: walking malus 0 and a landing two blocks up gives 0 + 4 + 2
                            // × 1.5 = 7, or 127 if the entry is busy. A one-block drop gives 4 −
                            // 1.5 = 2.5.
                            float expansionCost =
                                    mob.getPathfindingMalus(type) + 4F + (top.getY() - node.y) * 1.5F
                                            + (busyEntry != null && busyEntry.test(edge.entry()) ? 120 : 0);
                            // Linear scan so that a landing already in next is not added twice; in
                            // that case it keeps the cheaper of the two maluses.
                            boolean alreadyOffered = false;
                            for (int j = 0; j < count; j++) {
                                if (next[j] == landing) {
                                    alreadyOffered = true;
                                    break;
                                }
                            }
                            landing.costMalus = alreadyOffered
                                    ? Math.min(landing.costMalus, expansionCost) : expansionCost;
                            if (!alreadyOffered) {
                                next[count++] = landing;
                            }
                        }
                    }
                }
                // The extra cost only raises a malus. For example, malus 0.5 with preference 3
                // becomes 3, while a preference below the malus changes nothing.
                if (extraCost != null) {
                    for (int i = 0; i < count; i++) {
                        Node alternative = next[i];
                        float alternativePreference = (float) extraCost.applyAsDouble(
                                new BlockPos(alternative.x, alternative.y, alternative.z));
                        alternative.costMalus = Math.max(alternative.costMalus, alternativePreference);
                    }
                }
                return count;
            }

            @Override
            public PathType getPathType(PathfindingContext context, int x, int y, int z) {
                BlockPos position = new BlockPos(x, y, z);
                BlockState state = context.level().getBlockState(position);
                // A "nopath" block at the position or beneath it blocks the position before any
                // other rule applies.
                if (MapRuntime.is(state, "nopath")
                        || MapRuntime.is(context.level().getBlockState(position.below()), "nopath")) {
                    return PathType.BLOCKED;
                }
                // Climbable blocks count as walkable ahead of the door and trapdoor rules.
                if (climbingAware
                        && CommonClimbing.climbableFacing(context.level(), position) != null) {
                    return PathType.WALKABLE;
                }
                // The supplier is read on every call, so the same evaluator can allow or refuse
                // breakable doors per search.
                if (InfectedDoorGoal.breakable(state)) {
                    return doors.getAsBoolean()
                            ? PathType.WALKABLE_DOOR
                            : PathType.BLOCKED;
                }
                // In climbing mode a closed trapdoor is itself impassable.
                if (climbingAware && closedTrapdoor(state)) {
                    return PathType.BLOCKED;
                }
                PathType type = super.getPathType(context, x, y, z);
                // The base evaluator's DANGER_TRAPDOOR becomes walkable when the trapdoor below is
                // closed, since it then acts as a floor.
                if (climbingAware && type == PathType.DANGER_TRAPDOOR
                        && closedTrapdoor(context.level().getBlockState(position.below()))) {
                    return PathType.WALKABLE;
                }
                return type;
            }
        };
        // Every evaluator built here may pass doors and float.
        evaluator.setCanPassDoors(true);
        evaluator.setCanFloat(true);
        return evaluator;
    }

    private static boolean closedTrapdoor(BlockState state) {
        // True only for a trapdoor block whose OPEN property is false.
        return state.getBlock() instanceof TrapDoorBlock
                && !state.getValue(TrapDoorBlock.OPEN);
    }

    public static Result find(ServerLevel level, BlockPos start, BlockPos target) {
        // Default search: range 96, 4096 nodes, breakable doors, no climbing.
        return find(level, start, target, 96, 4096, true, false);
    }

    public static Result findCommon(ServerLevel level,
                                    BlockPos start,
                                    BlockPos target) {
        return find(level, start, target, 96, 4096, true, true);
    }

    public static Result findCommon(ServerLevel level, BlockPos start, Entity target) {
        // Passes the entity through so the probe mob can target it during the search.
        return find(level, start, targetPosition(target), 96, 4096, true, true, target);
    }

    public static Result find(ServerLevel level, BlockPos start, Entity target) {
        // Resolves a goal block from the entity but, unlike findCommon, does not hand the entity
        // to the probe.
        return find(level, start, targetPosition(target));
    }

    // Picks a goal block from the collision the entity actually stands on, falling back to its
    // block position when no support is found.
    public static BlockPos targetPosition(Entity target) {
        BlockPos support = supportPosition(target);
        if (support == null) {
            return target.blockPosition();
        }
        Level level = target.level();
        BlockState supportState = level.getBlockState(support);
        // A pathfindable support level with the feet is itself the goal.
        if (support.getY() == Mth.floor(target.getY())
                && supportState.isPathfindable(PathComputationType.LAND)) {
            return support;
        }
        // Example: feet at y 64.0 on a full block at 63 give support 63. Since floor(64.0) is 64
        // and not 63, the goal is block 64.
        BlockPos goal = support.above();
        BlockState goalState = level.getBlockState(goal);
        // Fences, walls and closed gates are taller than one block, so the goal moves up once more.
        if (goalState.is(BlockTags.FENCES)
                || goalState.is(BlockTags.WALLS)
                || goalState.getBlock() instanceof FenceGateBlock
                && !goalState.getValue(FenceGateBlock.OPEN)) {
            goal = goal.above();
        }
        return goal;
    }

    static BlockPos supportPosition(Entity target) {
        Level level = target.level();
        AABB exact = target.getBoundingBox();
        // The footprint widens only horizontally, by 0.003, so boxes that merely touch the
        // entity's sides still count.
        AABB footprint = exact.inflate(0.003, 0.0, 0.003);
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        CollisionContext context = CollisionContext.of(target);
        // Scan the feet level and two blocks below for collision boxes whose top touches the feet.
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(footprint.minX), Mth.floor(exact.minY) - 2, Mth.floor(footprint.minZ),
                Mth.floor(footprint.maxX), Mth.floor(exact.minY), Mth.floor(footprint.maxZ))) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos, context);
            for (AABB local : shape.toAabbs()) {
                AABB block = local.move(pos);
                // A box is kept only if its top lies within 0.025 of the feet and it overlaps the
                // footprint on both horizontal axes.
                if (Math.abs(block.maxY - exact.minY) > 0.025
                        || block.maxX <= footprint.minX || block.minX >= footprint.maxX
                        || block.maxZ <= footprint.minZ || block.minZ >= footprint.maxZ) {
                    continue;
                }
                // The candidate whose block centre is nearest the entity wins; on ties the first
                // one scanned stays.
                double distance = pos.distToCenterSqr(target.position());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos.immutable();
                }
            }
        }
        // Null when no box met the feet within tolerance, such as while the entity is airborne.
        return best;
    }

    public static Result survivorRoute(ServerLevel level, BlockPos start, BlockPos target) {
        // Needs the chunks 32 blocks out on both horizontal axes loaded. The search then uses
        // range 32 and 1024 nodes, with a survivor probe, no door breaking and no climbing.
        if (!CombatSight.chunksLoaded(level, start.offset(-32, 0, -32).getCenter(),
                start.offset(32, 0, 32).getCenter())) {
            return new Result(false, null);
        }
        return find(level, start, target, 32, 1024, false, false);
    }

    /**
     * Sums straight segments from start through each node. Example: start (0,64,0) with nodes
     * (1,64,0) and (2,65,0) gives 1 + √2 ≈ 2.414. A route that does not reach is infinite.
     */
    public static double routeDistance(Result result, BlockPos start) {
        if (!result.reaches()) {
            return Double.POSITIVE_INFINITY;
        }
        var path = result.path();
        double total = 0;
        int previousX = start.getX();
        int previousY = start.getY();
        int previousZ = start.getZ();
        for (int i = 0; i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            int dx = node.x - previousX;
            int dy = node.y - previousY;
            int dz = node.z - previousZ;
            total += Math.sqrt(dx * dx + dy * dy + dz * dz);
            previousX = node.x;
            previousY = node.y;
            previousZ = node.z;
        }
        return total;
    }

    private static Result find(ServerLevel level,
                               BlockPos start,
                               BlockPos target,
                               int maxDistance,
                               int maxPathNodes,
                               boolean canBreakDoors,
                               boolean climbingAware) {
        return find(level, start, target, maxDistance, maxPathNodes, canBreakDoors, climbingAware, null);
    }

    private static Result find(ServerLevel level,
                               BlockPos start,
                               BlockPos target,
                               int maxDistance,
                               int maxPathNodes,
                               boolean canBreakDoors,
                               boolean climbingAware,
                               Entity exactTarget) {
        // Both start and target chunks must be loaded before any probe is created.
        if (!level.hasChunkAt(start) || !level.hasChunkAt(target)) {
            return new Result(false, null);
        }
        // With maxDistance 96 the limit is 100 blocks, compared as 10000 squared.
        if (start.distSqr(target) > (double) (maxDistance + 4) * (maxDistance + 4)) {
            return new Result(false, null);
        }
        // canBreakDoors also decides the probe type: a common infected when true, a survivor bot
        // otherwise.
        var mob = canBreakDoors
                ? new CommonInfected(CombatContent.COMMON.get(), level)
                : new SurvivorBot(BotContent.SURVIVOR.get(), level);
        mob.setPos(start.getX() + 0.5, start.getY(), start.getZ() + 0.5);
        // Marked on the ground so start-node selection treats the probe as standing.
        mob.setOnGround(true);
        if (exactTarget instanceof LivingEntity living) {
            // The probe carries the live target so the climbing logic can see it.
            mob.setTarget(living);
        }
        // Only searches without an exposed target read or write the checked results and the reuse
        // store.
        boolean independent = CommonClimbing.exposedTarget(mob) == null;
        Result checked = independent
                ? InfectedRoutes.checked(level, start, target, maxDistance, canBreakDoors, climbingAware)
                : null;
        if (checked != null) {
            return checked;
        }
        if (canBreakDoors && independent) {
            Path reused = InfectedRoutes.reuse(mob, start, target, climbingAware, canBreakDoors);
            if (reused != null) {
                return new Result(true, reused);
            }
        }
        // Without a free slot nothing is acquired, so finished is not called and the result stays
        // unsearched.
        if (!InfectedRoutes.acquire(level, true)) {
            return new Result(false, null);
        }
        long startedAt = System.nanoTime();
        // The search region is a cube reaching maxDistance in every direction from the start.
        PathNavigationRegion region = new PathNavigationRegion(level,
                start.offset(-maxDistance, -maxDistance, -maxDistance),
                start.offset(maxDistance, maxDistance, maxDistance));
        Path path;
        int[] evaluatedNodes = new int[1];
        try {
            // In climbing mode the single target is widened into walking goals by CommonClimbing.
            Set<BlockPos> goals = climbingAware
                    ? CommonClimbing.walkingGoals(mob, Set.of(target)) : Set.of(target);
            // withTarget re-aims the found path at the requested target, whichever goal the finder
            // reached.
            path = withTarget(new PathFinder(evaluator(() -> canBreakDoors, evaluatedNodes, null, climbingAware, null),
                    maxPathNodes).findPath(region, mob, goals, maxDistance, 0, 1.0F), target);
        }
        finally {
            InfectedRoutes.finished(level, startedAt);
        }
        // A search that ran out of nodes is inconclusive; one that stopped short of the limit is an answer.
        if (path != null && path.canReach() || evaluatedNodes[0] < maxPathNodes - 2) {
            if (canBreakDoors && independent) {
                // Only door-breaking independent searches are remembered, matching the condition
                // under which reuse is tried.
                InfectedRoutes.remember(mob, path, climbingAware, canBreakDoors);
            }
            if (independent) {
                // The checked store receives a path from InfectedRoutes.copy rather than the
                // instance returned to the caller.
                InfectedRoutes.checked(
                        level, start, target, maxDistance, canBreakDoors, climbingAware,
                        new Result(true, path == null ? null : InfectedRoutes.copy(path)));
            }
            return new Result(true, path);
        }
        Result unresolved = new Result(false, null);
        // Inconclusive outcomes are recorded too, so the same query can be answered from the
        // checked store.
        if (independent) {
            InfectedRoutes.checked(
                    level, start, target, maxDistance, canBreakDoors, climbingAware, unresolved);
        }
        return unresolved;
    }

    // Returns a copy of the path aimed at the given target, or the path itself if it already is.
    static Path withTarget(Path path, BlockPos target) {
        // Returns null paths or a null target unchanged.
        if (path == null || target == null || path.getTarget().equals(target)) {
            return path;
        }
        ArrayList<Node> nodes = new ArrayList<>();
        for (int i = 0; i < path.getNodeCount(); i++) {
            nodes.add(InfectedRoutes.copyNode(path.getNode(i)));
        }
        // The copy keeps the reach flag and the follower's next-node index.
        Path copy = new Path(nodes, target, path.canReach());
        copy.setNextNodeIndex(path.getNextNodeIndex());
        return copy;
    }

    static Path repair(ServerLevel level, Path previous, BlockPos target) {
        // Repair needs a reaching, unfinished route whose target moved at most 8 blocks (64
        // squared).
        if (!previous.canReach() || previous.isDone()
                || previous.getTarget().distSqr(target) > 64) {
            return null;
        }
        // Keep most of the current route and search only a new tail from the attachment point.
        int attachIndex = Math.max(previous.getNextNodeIndex() + 3, previous.getNodeCount() - 6);
        int closest = previous.getNextNodeIndex();
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = closest; i < previous.getNodeCount(); i++) {
            double distance = previous.getNodePos(i).distSqr(target);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = i;
            }
        }
        // The node nearest the new target must lie some way ahead for a repair to be worthwhile.
        if (closest < previous.getNextNodeIndex() + 3) {
            return null;
        }
        // Attaching no later than the closest node keeps the part of the route that approaches the
        // new target.
        attachIndex = Math.min(attachIndex, closest);
        if (attachIndex >= previous.getNodeCount() || !InfectedRoutes.acquire(level, false)) {
            return null;
        }
        BlockPos attach = previous.getNodePos(attachIndex);
        long startedAt = System.nanoTime();
        // The tail search always uses a common infected probe with doors allowed, the
        // climbing-aware evaluator, 256 nodes and range 16.
        CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
        mob.setPos(attach.getBottomCenter());
        mob.setOnGround(true);
        Path tail;
        try {
            PathNavigationRegion region = new PathNavigationRegion(level,
                    attach.offset(-16, -16, -16), attach.offset(16, 16, 16));
            tail = new PathFinder(commonEvaluator(() -> true), 256)
                    .findPath(region, mob, Set.of(target), 16, 0, 1);
        }
        finally {
            InfectedRoutes.finished(level, startedAt);
        }
        // The tail must begin exactly at the attach node for the splice to be continuous.
        if (tail == null || !tail.canReach() || !tail.getNodePos(0).equals(attach)) {
            return null;
        }
        ArrayList<Node> nodes = new ArrayList<>();
        // Nodes before attachIndex come from the old route; the attach node itself comes from the
        // tail's first node.
        for (int i = 0; i < attachIndex; i++) {
            nodes.add(InfectedRoutes.copyNode(previous.getNode(i)));
        }
        for (int i = 0; i < tail.getNodeCount(); i++) {
            nodes.add(InfectedRoutes.copyNode(tail.getNode(i)));
        }
        Path repaired = new Path(nodes, target, true);
        // The next index stays as before and lies below attachIndex, since attachIndex is at least
        // next + 3.
        repaired.setNextNodeIndex(previous.getNextNodeIndex());
        // Reported to InfectedRoutes only after a splice succeeds.
        InfectedRoutes.repaired(level);
        return repaired;
    }

    public static void clear(ServerLevel level) {
        // Drops everything InfectedRoutes holds for this level.
        InfectedRoutes.clear(level);
    }

    /**
     * Only static methods, so no instances.
     */
    private InfectedPaths() { }
}
