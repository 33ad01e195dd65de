/*
 * Lets survivor bots plan routes with vanilla ground pathfinding through ladders and vines, then
 * takes over movement on each path edge that touches a climbable block. evaluator() builds a
 * WalkNodeEvaluator that counts climbable cells as walkable, blocks fire, locked doors, roam
 * limits and team hazards, and keeps only the vertical neighbours that transition() can turn into
 * a route. tick() walks the bot to a route's approach point and stores the route in climb;
 * travel() then moves the bot in steps of at most 0.14 blocks, through a bend point, to the
 * landing. While climbing it returns true; it also returns true while it holds the bot still. Bots
 * going opposite ways on one column coordinate through their trafficGrip, trafficDirection and
 * trafficProgress fields: one steps aside on a detour path, remembers its goal in resumeTarget,
 * and repaths once the lane clears.
 */
package net.alnolia.left2mine.bot;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.map.MapDoorBlock;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Survivor route navigation. The navigation itself drives each ladder/vine segment after vanilla
 * chooses the route. */
final class BotNavigation extends GroundPathNavigation {
    /**
     * Route that travel() is driving; non-null means this navigation owns movement, and tick()
     * returns early. It is cleared by stop(), release(), a differing new path, an unable bot, or
     * reaching the landing.
     */
    private CommonClimbing.Route climb;
    /**
     * Corner of the L-shaped move. Leaving a climb it sits above or below the approach at landing
     * height (vertical first); mounting it sits at approach height over the landing (horizontal
     * first).
     */
    private Vec3 bend;
    /**
     * Starts true for vertical routes, so they head straight for the landing and skip the bend.
     */
    private boolean passedBend;
    /**
     * Game time until which able() is false; release() sets it 20 ticks ahead.
     */
    private long releasedUntil;
    /**
     * Game time of the last climb step; climbingRecently() allows an 80-tick window.
     */
    private long lastClimbProgress;
    /**
     * Ticks spent walking to a route's approach point; above 60 the path is stopped.
     */
    private int alignmentTicks;
    /**
     * Cleared at the start of every tick() and set when traffic holds the bot; travel() freezes a
     * waiting bot that is grounded or on a climb.
     */
    private boolean waiting;
    /**
     * Navigation of the bot this one stepped aside for; while set, moveTo() only records new
     * targets.
     */
    private BotNavigation yieldingTo;
    /**
     * Goal to repath to once yielding ends.
     */
    private BlockPos resumeTarget;
    /**
     * Climbable block whose column this bot last asked to use; occupies() compares only its x and
     * z.
     */
    private BlockPos trafficGrip;
    /**
     * +1 for up, -1 for down, 0 for no request; other bots skip this bot while it is 0 or equal to
     * their own.
     */
    private int trafficDirection;

    /**
     * Game time of this bot's last climb step or yield start; a yielding bot waits on this one
     * only while it is under 200 ticks old.
     */
    private long trafficProgress;

    /**
     * Floating lets the navigation keep working while the bot is in water.
     */
    BotNavigation(SurvivorBot bot, Level level) {
        super(bot, level);
        setCanFloat(true);
    }
    /**
     * mob is the SurvivorBot passed to the constructor, so the cast holds.
     */
    private SurvivorBot bot() {
        return (SurvivorBot) mob;
    }

    /** Ladders, vines and weeping/twisting vines. */
    static boolean climbable(BlockGetter world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // The instanceof checks cover ladder and vine subclasses; the nether vines are matched by
        // block identity for both their head and body blocks.
        return state.getBlock() instanceof LadderBlock || state.getBlock() instanceof VineBlock
                || state.is(Blocks.WEEPING_VINES) || state.is(Blocks.WEEPING_VINES_PLANT)
                || state.is(Blocks.TWISTING_VINES) || state.is(Blocks.TWISTING_VINES_PLANT);
    }

    /** Walk evaluator that treats climbable blocks as walkable and blocks fire, locked doors and hazards. */
    private WalkNodeEvaluator evaluator() {
        // A new evaluator is built on every call, so the normal finder and the retry in createPath
        // each get their own instance.
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator() {
            @Override protected double getFloorLevel(BlockPos pos) {
                CollisionGetter world = currentContext.level();
                // A barrier below is taken as a full block, so the floor is the cell's own bottom.
                double floor = world.getBlockState(pos.below()).is(Blocks.BARRIER)
                        ? pos.getY() : super.getFloorLevel(pos);
                //- Low surfaces such as bottom slabs raise the floor.
                VoxelShape shape = world.getBlockState(pos).getCollisionShape(world, pos);
                if (!shape.isEmpty() && shape.min(Direction.Axis.Y) == 0.0D
                        && shape.max(Direction.Axis.Y) <= 0.5D) {
                    // A bottom slab at y=64 (collision 0 to 0.5) gives a floor of 64.5; a shape
                    // reaching above 0.5 is left to the vanilla floor.
                    floor = Math.max(floor, pos.getY() + shape.max(Direction.Axis.Y));
                }
                return floor;
            }

            // A search begun while on a climb starts from the mob's own cell, so it can begin
            // mid-ladder.
            @Override public Node getStart() {
                BlockPos pos = mob.blockPosition();
                if (climbable(currentContext.level(), pos)) {
                    return getStartNode(pos);
                }
                Node best = super.getStart();
                if (mob.isInLiquid()) {
                    return best;
                }
                BlockPos vanilla = new BlockPos(best.x, best.y, best.z);
                // The vanilla start is kept when it is not blocked and the mob can reach its floor
                // centre without hitting blocks.
                if (best.type != PathType.BLOCKED && startClear(new Vec3(best.x + 0.5,
                        getFloorLevel(vanilla), best.z + 0.5))) {
                    return best;
                }
                BlockPos found = null;
                double foundDistance = Double.MAX_VALUE;
                // Otherwise the 27 cells around the mob are scanned for the nearest walkable one
                // it can reach; if none qualifies, the vanilla start is used anyway.
                for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                    if (getCachedPathType(scan.getX(), scan.getY(), scan.getZ()) != PathType.WALKABLE) {
                        continue;
                    }
                    Vec3 candidate = new Vec3(scan.getX() + 0.5, getFloorLevel(scan), scan.getZ() + 0.5);
                    double distance = candidate.distanceToSqr(mob.position());
                    if (distance < foundDistance && startClear(candidate)) {
                        found = scan.immutable();
                        foundDistance = distance;
                    }
                }
                return found == null ? best : getStartNode(found);
            }

            private boolean startClear(Vec3 candidate) {
                //- L-shaped move from the mob to the candidate: vertical first when rising,
                // horizontal first when dropping.
                Vec3 from = mob.position();
                // Starts more than 1.125 blocks above or below the mob are rejected; a mob at 64.0
                // cannot start at a floor of 65.5.
                if (Math.abs(candidate.y - from.y) > 1.125D) {
                    return false;
                }
                Vec3 bend = candidate.y > from.y
                        ? new Vec3(from.x, candidate.y, from.z) : new Vec3(candidate.x, from.y, candidate.z);
                return startSegmentClear(from, bend) && startSegmentClear(bend, candidate);
            }

            private boolean startSegmentClear(Vec3 from, Vec3 to) {
                // The mob's box is moved to from, shrunk by 0.001 vertically so resting on a floor
                // or touching a ceiling does not count, then stretched toward to; any block
                // collision fails.
                AABB box = mob.getBoundingBox().move(from.subtract(mob.position()))
                        .deflate(0.0D, 0.001D, 0.0D).expandTowards(to.subtract(from));
                return !currentContext.level().getBlockCollisions(mob, box).iterator().hasNext();
            }

            @Override public PathType getPathTypeOfMob(PathfindingContext ctx,
                    int x, int y, int z, Mob mob) {
                // For walkable non-climbable cells, checks that the mob's body fits above the
                // computed floor. With a floor of 64.5 and height 1.8 the box reaches 66.299, so a
                // solid block at y=66 makes the cell BLOCKED.
                PathType type = super.getPathTypeOfMob(ctx, x, y, z, mob);
                BlockPos pos = new BlockPos(x, y, z);
                if (type == PathType.WALKABLE && !climbable(ctx.level(), pos)) {
                    double floor = getFloorLevel(pos);
                    double half = mob.getBbWidth() / 2.0D;
                    AABB body = new AABB(x + 0.5 - half, floor + 0.001D, z + 0.5 - half,
                            x + 0.5 + half, floor + mob.getBbHeight() - 0.001D, z + 0.5 + half);
                    if (ctx.level().getBlockCollisions(mob, body).iterator().hasNext()) return PathType.BLOCKED;
                }
                return type;
            }

            /** Keeps only vertical steps that are a valid climb or dismount, then adds explicit
             * up/down climb steps and horizontal steps onto or off climbable blocks. */
            @Override public int getNeighbors(Node[] neighbors, Node node) {
                // A neighbour survives the filter if it is level, neither cell is climbable,
                // transition() finds a route, or it is a downward drop onto a non-climbable cell
                // from a climb's lowest block.
                int raw = super.getNeighbors(neighbors, node);
                BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
                boolean nodeClimb = climbable(currentContext.level(), nodePos);
                int count = 0;
                for (int i = 0; i < raw; i++) {
                    Node neighbor = neighbors[i];
                    BlockPos pos = new BlockPos(neighbor.x, neighbor.y, neighbor.z);
                    boolean neighborClimb = climbable(currentContext.level(), pos);
                    if (neighbor.y == node.y || (!nodeClimb && !neighborClimb)
                            || transition(nodePos, pos)
                            != null || (nodeClimb && !neighborClimb && neighbor.y < node.y
                            && !climbable(currentContext.level(), nodePos.below()))) {
                        neighbors[count++] = neighbor;
                    }
                }
                raw = count;
                // On a walkable climbable node, the climbable cells directly above and below are
                // added when climbableStep() finds a route; they cost 0.5 more than walking.
                if (node.type == PathType.WALKABLE && climbable(currentContext.level(), nodePos)) {
                    for (int dy : new int[] {1, -1}) {
                        BlockPos next = nodePos.offset(0, dy, 0);
                        if (climbable(currentContext.level(), next)
                                && getCachedPathType(next.getX(), next.getY(), next.getZ()) == PathType.WALKABLE
                                && CommonClimbing.climbableStep(currentContext.level(), mob, nodePos, next) != null) {
                            Node neighbor = getNode(next);
                            // Closed nodes are already settled by the search and must not be
                            // offered again.
                            if (!neighbor.closed) {
                                neighbor.type = PathType.WALKABLE;
                                neighbor.costMalus = mob.getPathfindingMalus(PathType.WALKABLE) + 0.5F;
                                neighbors[raw++] = neighbor;
                            }
                        }
                    }
                }
                //- Horizontal steps onto or off a climbable block.
                if (node.type == PathType.WALKABLE) {
                    // Adds diagonal-height steps (dy 0, +1, -1) to each horizontal side where
                    // exactly one of the two cells is climbable and transition() finds a route.
                    for (Direction facing : Direction.Plane.HORIZONTAL) {
                        for (int dy : new int[] {0, 1, -1}) {
                            BlockPos next = nodePos.relative(facing).offset(0, dy, 0);
                            if (climbable(currentContext.level(), nodePos) !=
                                    climbable(currentContext.level(), next)
                                    && getCachedPathType(next.getX(), next.getY(), next.getZ()) == PathType.WALKABLE
                                    && transition(nodePos, next) != null) {
                                Node neighbor = getNode(next);
                                boolean listed = false;
                                // Prevents a node the vanilla pass already listed from appearing
                                // twice in the array.
                                for (int i = 0; i < raw; i++) listed |= neighbors[i] == neighbor;
                                if (!neighbor.closed && !listed) {
                                    neighbor.type = PathType.WALKABLE;
                                    neighbor.costMalus = mob.getPathfindingMalus(PathType.WALKABLE) + 0.5F;
                                    neighbors[raw++] = neighbor;
                                }
                            }
                        }
                    }
                }
                return raw;
            }

            @Override public PathType getPathType(PathfindingContext ctx,
                    int x, int y, int z) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = ctx.level().getBlockState(pos);
                Vec3 cell = new Vec3(x + 0.5, y, z + 0.5);
                // Checks run in order: roam limits, molotovfire, locked doors, team hazards, and
                // only then climbable. A ladder inside a hazard is therefore still blocked.
                if (!bot().roam.pathAllows(cell)) return PathType.BLOCKED;
                if (MapRuntime.is(state, "molotovfire")) return PathType.BLOCKED;
                // Locked map doors are impassable.
                if (state.hasProperty(MapDoorBlock.LOCKED) && (boolean)
                        state.getValue(MapDoorBlock.LOCKED)) return PathType.BLOCKED;
                // Avoid hazards known to the bot team.
                if (BotNavigation.this.level instanceof ServerLevel server && BotTeam.get(server)
                        .hazard(new Vec3(x + 0.5, y, z + 0.5), 0.5, bot())) return PathType.BLOCKED;
                // Climbable cells are reported as walkable before vanilla classification runs on
                // them.
                if (climbable(ctx.level(), pos)) return PathType.WALKABLE;
                return super.getPathType(ctx, x, y, z);
            }
        };
        // Doors are allowed; locked map doors are already blocked in getPathType.
        evaluator.setCanOpenDoors(true);
        evaluator.setCanPassDoors(true);
        evaluator.setCanFloat(true);
        return evaluator;
    }

    /** A barrier below counts as a full floor. */
    @Override protected double getGroundY(Vec3 position) {
        // Matches the evaluator's floor rule, so path following and planning agree on barrier
        // floors.
        BlockPos pos = BlockPos.containing(position);
        return level.getBlockState(pos.below()).is(Blocks.BARRIER)
                ? pos.getY() : super.getGroundY(position);
    }

    @Override protected PathFinder createPathFinder(int maxNodes) {
        // The custom evaluator is stored in the navigation's own field, so path following uses the
        // same rules as the search; a request for 3000 nodes becomes 2048.
        nodeEvaluator = evaluator();
        // Cap the search at 2048 nodes.
        return new PathFinder(nodeEvaluator, Math.min(maxNodes, 2048));
    }

    @Override protected Path createPath(Set<BlockPos> goals, int regionOffset, boolean sizeChanged,
            int accuracy) {
        Path vanilla = super.createPath(goals, regionOffset, sizeChanged, accuracy);
        // The retry runs only on the server, for a single goal, when the vanilla result is missing
        // or does not reach it.
        if ((vanilla == null || !vanilla.canReach()) && level instanceof ServerLevel
                && goals.size() == 1) {
            BlockPos goal = goals.iterator().next();
            BlockPos start = mob.blockPosition();
            // The region is the start-goal box padded by 16 on every side: start (0,64,0) and goal
            // (30,70,-10) give (-16,48,-26) to (46,86,16).
            int regionMargin = 16;
            int searchRadius = 48;
            //- When the normal search fails, retry once with a larger node budget inside a bounded region.
            BlockPos from = new BlockPos(
                    Math.min(start.getX(), goal.getX()) - regionMargin,
                    Math.min(start.getY(), goal.getY()) - regionMargin,
                    Math.min(start.getZ(), goal.getZ()) - regionMargin);
            BlockPos to = new BlockPos(
                    Math.max(start.getX(), goal.getX()) + regionMargin,
                    Math.max(start.getY(), goal.getY()) + regionMargin,
                    Math.max(start.getZ(), goal.getZ()) + regionMargin);
            // The goal must be within 52 blocks (squared distance 2704) and the region's chunks
            // loaded; that example's squared distance is 1036, so it qualifies.
            if (start.distSqr(goal) <= (searchRadius + 4) * (searchRadius + 4)
                    && CombatSight.chunksLoaded(level,
                    from.getCenter(), to.getCenter())) {
                PathNavigationRegion region =
                        new PathNavigationRegion(level, from, to);
                // A fresh evaluator with 4096 nodes and a 48-block search radius. Only a reaching
                // result replaces the vanilla one; otherwise the vanilla path, which may be null
                // or partial, is returned.
                Path retried = new PathFinder(evaluator(), 4096)
                        .findPath(region, mob, goals, searchRadius, accuracy, 1.0F);
                if (retried != null && retried.canReach()) return retried;
            }
        }
        return vanilla;
    }

    @Override public Path createPath(Entity target, int accuracy) {
        // Entity targets are reduced to a block position by InfectedPaths, then go through the
        // block overload below.
        return createPath(InfectedPaths.targetPosition(target), accuracy);
    }

    /** A climbable target is searched as an exact goal. */
    @Override public Path createPath(BlockPos pos, int accuracy) {
        // Accuracy 0 means the path must end on the climbable block itself; other targets use the
        // vanilla overload.
        return climbable(level, pos) ? createPath(Set.of(pos), 8, false, 0)
                : super.createPath(pos, accuracy);
    }

    /** Also allows repathing while on a climbable block. */
    @Override protected boolean canUpdatePath() {
        // Lets the path be recomputed while the bot hangs on a climbable block.
        return super.canUpdatePath() || climbable(level, mob.blockPosition());
    }

    @Override public boolean moveTo(Path next, double speed) {
        //- While yielding, only remember the new goal to resume afterwards.
        if (yieldingTo != null) {
            if (next != null) resumeTarget = next.getTarget();
            return true;
        }
        // An active climb survives when the same path is issued again; any different or null path
        // drops it.
        if (next != path && (next == null || path == null || !next.sameAs(path))) climb = null;
        return super.moveTo(next, speed);
    }

    @Override public void stop() {
        // Clears all climb and yield state before the vanilla stop.
        climb = null; waiting = false; alignmentTicks = 0; yieldingTo = null; resumeTarget = null;
        super.stop();
    }
    /** Stops and suspends navigation for 20 ticks. */
    private void release() {
        // Stops the path and makes able() false for the next 20 ticks, so neither tick() nor
        // travel() resumes climbing at once.
        stop();
        releasedUntil = level.getGameTime() + 20L;
    }

    void knockback() {
        // Only a bot that is climbing, waiting, or inside a climbable block is released; a walking
        // bot keeps its path.
        if (climb != null || waiting || climbable(level, mob.blockPosition())) release();
    }

    private boolean able() {
        // Any failing condition makes tick() fall back to vanilla and travel() return false;
        // recoveryTicks comes from the survivor data.
        return level.getGameTime() >= releasedUntil && SurvivorActor.able(bot())
                && !mob.isNoAi() && !mob.isPassenger() && !mob.isInWater()
                && SurvivorState.data(mob).getInt("recoveryTicks") == 0;
    }
    private CommonClimbing.Route transition(BlockPos from, BlockPos to) {
        // Between two climbable cells the route comes entirely from CommonClimbing.
        if (climbable(level, from) && climbable(level, to)) {
            return CommonClimbing.climbableStep(level, mob, from, to);
        }
        //- Mounting or dismounting needs a solid floor next to the grip, at most 1.125 above it.
        boolean fromClimb = climbable(level, from);
        boolean toClimb = climbable(level, to);
        int dx = Math.abs(to.getX() - from.getX());
        int dz = Math.abs(to.getZ() - from.getZ());
        // Exactly one end must be climbable, one block or less apart on each horizontal axis and
        // vertically, and not the same column.
        if (fromClimb == toClimb || dx > 1 || dz > 1 || dx + dz == 0
                || Math.abs(to.getY() - from.getY()) > 1) return null;
        BlockPos landing = fromClimb ? to : from;
        BlockPos support = landing.below();
        VoxelShape shape = level.getBlockState(support).getCollisionShape(level, support,
                CollisionContext.of(mob));
        // The non-climbable end needs something solid beneath it to stand on.
        if (shape.isEmpty()) return null;
        BlockPos climbPos = fromClimb ? from : to;
        Direction facing = CommonClimbing.climbableFacing(level, climbPos);
        if (facing == null) return null;
        Vec3 climbPos3 = CommonClimbing.climbablePosition(level, mob, climbPos, facing);
        Vec3 landingPos = new Vec3(landing.getX() + 0.5, support.getY() + shape.max(Direction.Axis.Y),
                landing.getZ() + 0.5);
        // A full block support at y=63 gives a landing at 64.0; a climb position at 63.5 passes
        // (0.5 rise), but one at 62.5 fails (1.5 rise), as does any landing below the grip.
        if (landingPos.y < climbPos3.y || landingPos.y - climbPos3.y > 1.125D) return null;
        Vec3 upper = new Vec3(climbPos3.x, landingPos.y, climbPos3.z);
        // Both legs of the L move, vertical along the climb, then horizontal to the floor, must be
        // free of blocks.
        if (!CommonClimbing.clear(level, mob, climbPos3, upper)
                || !CommonClimbing.clear(level, mob, upper, landingPos)) return null;
        // The route is ordered by travel direction: approach is where the bot starts, landing is
        // where it ends.
        return new CommonClimbing.Route(from, to, fromClimb ? climbPos3 : landingPos,
                fromClimb ? landingPos : climbPos3, facing);
    }

    @Override public void tick() {
        // waiting is recomputed every tick, so a bot no longer held by traffic stops waiting on
        // its own.
        waiting = false;
        if (!able()) {
            climb = null;
            super.tick();
            return;
        }
        //- After the detour, wait while the other bot still holds the lane and keeps moving.
        if (yieldingTo != null && super.isDone()) {
            // The wait lasts only while the other bot is on the grip column and has made progress
            // within 200 ticks; after that, yield state is cleared and the saved goal is repathed.
            if (yieldingTo.occupies(trafficGrip)
                    && level.getGameTime() - yieldingTo.trafficProgress < 200L) {
                waiting = true;
                hold();
                return;
            }
            BlockPos goal = resumeTarget;
            yieldingTo = null;
            resumeTarget = null;
            trafficGrip = null;
            if (goal != null) super.moveTo(createPath(goal, 0), speedModifier);
        }
        // While a route is active, travel() does the moving; vanilla path following must not fight
        // it.
        if (climb != null) return;
        //- Path edges touching a climbable block are aligned to and then handed to travel().
        if (path != null && !path.isDone() && path.getNextNodeIndex() > 0) {
            int next = path.getNextNodeIndex();
            BlockPos from = path.getNodePos(next - 1);
            BlockPos to = path.getNodePos(next);
            if (climbable(level, from) || climbable(level, to)) {
                CommonClimbing.Route route = transition(from, to);
                if (route == null) {
                    //- Level steps and plain drops off a climb's lowest block are walked normally;
                    // any other edge without a route abandons the path.
                    if (from.getY() != to.getY() &&
                            (climbable(level, to) || to.getY() >= from.getY() ||
                            climbable(level, from.below()))) {
                        stop();
                        return;
                    }
                    super.tick();
                    return;
                }
                //- Give way to bots climbing the other direction.
                if (yieldingTo == null && !trafficFree(route)) return;
                Vec3 offset = mob.position().subtract(route.approach());
                // The bot must be within about 0.16 blocks horizontally (squared 0.025) and 1.1
                // vertically of the approach point before the climb starts.
                if (offset.horizontalDistanceSqr() > 0.025D || Math.abs(offset.y) > 1.1D) {
                    if (++alignmentTicks > 60) {
                        stop();
                        return;
                    }
                    // The bot walks at its current height toward the approach point; vertical
                    // offset is left to the climb itself.
                    mob.getMoveControl().setWantedPosition(route.approach().x, mob.getY(),
                            route.approach().z, speedModifier);
                    return;
                }
                // Probes a 0.14-block move in the edge's vertical direction; a teammate there or
                // on the landing makes the bot hold and wait.
                Vec3 firstStep = mob.position().add(0.0,
                        to.getY() >= mob.getY() ? 0.14D : -0.14D, 0.0);
                if (!clearOfTeam(firstStep, true) || !entryFree(route)) { waiting = true; hold(); return; }
                climb = route;
                passedBend = route.vertical();
                bend = climbable(level, from)
                        ? new Vec3(route.approach().x, route.landing().y, route.approach().z)
                        : new Vec3(route.landing().x, route.approach().y, route.landing().z);
                alignmentTicks = 0;
                // Holding this tick keeps vanilla movement from stepping the bot away before
                // travel() takes over.
                hold();
                return;
            }
        }
        // No climb edge is next, so alignment restarts from zero next time.
        alignmentTicks = 0;
        super.tick();
    }

    /** Whether the segment is free of a bot climbing the other way on the same column. */
    private boolean trafficFree(CommonClimbing.Route route) {
        // The grip is the climbable end of the route; the request is +1 up, -1 down, or 0 for a
        // level step.
        BlockPos grip = climbable(level, route.from()) ? route.from() : route.to();
        int request = Integer.signum(route.to().getY() - route.from().getY());
        //- A horizontal entry takes its direction from the next height change along the path.
        if (request == 0 && path != null)
            for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
                // Entering horizontally at a grip, with the path rising two nodes later, gives +1.
                request = Integer.signum(path.getNodePos(i).getY() - grip.getY());
                if (request != 0) break;
            }
        // A route with no vertical intent cannot conflict, and traffic fields are left unchanged.
        if (request == 0) return true;
        trafficGrip = grip;
        trafficDirection = request;
        BlockPos low = grip;
        BlockPos high = grip;
        // The lane runs the full contiguous climbable column, bounded by build height, then two
        // blocks above its top, widened by 2 on every side.
        while (low.getY() > level.getMinBuildHeight() && climbable(level, low.below())) {
            low = low.below();
        }
        while (high.getY() < level.getMaxBuildHeight() - 1 && climbable(level, high.above())) {
            high = high.above();
        }
        AABB lane = new AABB(low.getBottomCenter(), high.above(2).getCenter()).inflate(2.0D);
        for (SurvivorBot other : level.getEntitiesOfClass(SurvivorBot.class, lane)) {
            if (other == mob || !other.isAlive() || !(other.getNavigation() instanceof BotNavigation nav)
                    || nav.trafficDirection == 0 || nav.trafficDirection == request
                    || !nav.occupies(grip)
                    || occupies(grip) && request < 0 && nav.yieldingTo == null) continue;
            // The bot waits whether or not a detour was found; without one it is held still in
            // place.
            if (!yieldTo(nav, grip, low, high)) hold();
            waiting = true;
            return false;
        }
        return true;
    }

    /** Whether this bot is on the column of the given grip. */
    private boolean occupies(BlockPos grip) {
        // Both this bot's requested column and the asked grip must share x and z; the y values do
        // not matter.
        if (grip == null || trafficGrip == null || !mob.isAlive() || !SurvivorActor.able(bot())) return false;
        if (trafficGrip.getX() != grip.getX() || trafficGrip.getZ() != grip.getZ()) return false;
        // On the column means climbing, inside a climbable block, or airborne just above one.
        return climb != null || climbable(level, mob.blockPosition())
                || climbable(level, mob.blockPosition().below()) && !mob.onGround();
    }

    /** Steps aside from the column to let the other bot pass, keeping the goal to resume later. */
    private boolean yieldTo(BotNavigation other, BlockPos grip, BlockPos low, BlockPos high) {
        // Without a current target there is nothing to resume, so yielding is refused.
        BlockPos goal = path == null ? null : path.getTarget();
        if (goal == null) return false;
        boolean busy = occupies(grip);
        double y = busy ? low.getY() : mob.getY();
        Direction facing = CommonClimbing.climbableFacing(level, grip);
        if (facing == null) return false;
        // side is perpendicular to away. For facing north (step z -1), away is (0,0,1) and side is
        // (-1,0,0).
        Vec3 away = new Vec3(-facing.getStepX(), 0, -facing.getStepZ());
        Vec3 side = new Vec3(-away.z, 0, away.x);
        Vec3 bottom = busy ? low.getBottomCenter() : mob.position();
        // Tries offsets of 2 then 3 blocks, each to one side, the other side, then straight away.
        // A bot on the column is first moved to the column bottom and 1.5 blocks out.
        for (double distance : new double[] {2.0D, 3.0D}) {
            for (double sign : new double[] {1.0D, -1.0D, 0.0D}) {
                Vec3 step = bottom.add(away.scale(busy ? 1.5D : 0.0D)).add(side.scale(distance * sign));
                if (sign == 0.0D) step = bottom.add(away.scale(distance));
                Vec3 target = new Vec3(step.x, y, step.z);
                // Candidates must be safe and free of danger for the bot's legs and have a path
                // that reaches them.
                if (!bot().brain.legs.safe(target) || bot().brain.legs.danger(target)) continue;
                Path detour = createPath(BlockPos.containing(target), 0);
                if (detour == null || !detour.canReach()) continue;
                yieldingTo = other;
                resumeTarget = goal;
                climb = null;
                waiting = false;
                alignmentTicks = 0;
                // A bot that was on the column marks itself as descending, because its detour
                // starts from the column bottom.
                trafficDirection = busy ? -1 : trafficDirection;
                trafficProgress = level.getGameTime();
                // super.moveTo is used because this class's moveTo would only record the target
                // now that yieldingTo is set; speed is at least 0.8.
                super.moveTo(detour, Math.max(0.8D, speedModifier));
                return true;
            }
        }
        return false;
    }

    private void hold() {
        // Zeroes every movement input for this tick; momentum is cleared separately where needed.
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0D);
        mob.setSpeed(0.0F);
        mob.setJumping(false);
        mob.setXxa(0.0F);
        mob.setZza(0.0F);
    }

    /** A horizontal entry onto a climb must not land on a climbing bot or where one is heading. */
    private boolean entryFree(CommonClimbing.Route route) {
        // Only horizontal steps onto a climbable cell are checked. The box is the bot's body at
        // the landing, slightly inflated.
        if (route.vertical() || !climbable(level, route.to())) return true;
        AABB standing = mob.getBoundingBox().move(route.landing().subtract(mob.position()))
                .inflate(0.05D, 0.1D, 0.05D);
        return level.getEntitiesOfClass(SurvivorBot.class, standing.inflate(2.0D), bot -> {
            if (bot == mob || !bot.isAlive() || !(bot.getNavigation() instanceof BotNavigation nav)
                    || nav.climb == null) return false;
            AABB own = bot.getBoundingBox().move(nav.climb.landing().subtract(bot.position()));
            // A climbing bot blocks if either its current body or its body placed at its own
            // landing overlaps that box.
            return standing.intersects(bot.getBoundingBox()) || standing.intersects(own);
        }).isEmpty();
    }

    /** Whether the swept move to next is free of survivors ahead in the climb direction. */
    private boolean clearOfTeam(Vec3 next, boolean entering) {
        // The sweep covers the bot's box moved toward next, padded by 0.04 sideways and 0.1
        // vertically.
        AABB swept = mob.getBoundingBox().expandTowards(next.subtract(mob.position()))
                .inflate(0.04D, 0.1D, 0.04D);
        // Direction comes from the active route when there is one, otherwise from next's height.
        boolean upward = climb == null ? next.y >= mob.getY() : climb.landing().y >= climb.approach().y;
        return level.getEntitiesOfClass(LivingEntity.class, swept, living -> {
            if (living == mob || !SurvivorActor.valid(living)) return false;
            //- On entry, a climbing bot at about the same height blocks too.
            if (entering && Math.abs(living.getY() - mob.getY()) < 0.5D
                    && living instanceof SurvivorBot bot && bot.getNavigation() instanceof BotNavigation nav
                    && nav.climb != null) return true;
            // Only survivors ahead block: more than 0.05 above when going up, more than 0.05 below
            // when going down.
            return upward ? living.getY() > mob.getY() + 0.05D : living.getY() < mob.getY() - 0.05D;
        }).isEmpty();
    }

    boolean travel() {
        // Returns false when it is not handling movement, and true when it moved or froze the bot
        // this tick.
        if (!able()) {
            climb = null;
            return false;
        }
        if (climb == null) {
            //- Hold before stepping onto a climb that a teammate is using.
            if (path != null && !path.isDone() && climbable(level, path.getNextNodePos())) {
                // Probes 0.2 blocks toward the bottom centre of the next climbable node.
                Vec3 approach = path.getNextNodePos().getBottomCenter().subtract(mob.position());
                Vec3 next = mob.position().add(approach.normalize().scale(0.2D));
                if (!clearOfTeam(next, true)) { hold(); mob.setDeltaMovement(Vec3.ZERO); mob.fallDistance = 0.0F; return true; }
            }
            //- Waiting bots and bots that finished on a climb stay in place.
            if ((waiting && (mob.onGround() || climbable(level, mob.blockPosition())
                    || climbable(level, mob.blockPosition().below())))
                    || (isDone() && climbable(level, mob.blockPosition()))) {
                hold();
                mob.setDeltaMovement(Vec3.ZERO);
                mob.fallDistance = 0.0F;
                return true;
            }
            return false;
        }
        //- Re-check traffic each step, since another bot may have entered the column meanwhile.
        if (yieldingTo == null && !trafficFree(climb)) { mob.setDeltaMovement(Vec3.ZERO); return true; }
        // The segment is re-validated every step, because blocks may have changed since it was
        // chosen.
        CommonClimbing.Route step = transition(climb.from(), climb.to());
        //- Drop the climb if the segment is no longer valid or its landing is dangerous.
        if (step == null || bot().brain.legs.danger(climb.landing())) { release(); return false; }
        hold();
        // The bend counts as reached within 0.001 blocks (squared 1e-6).
        if (!passedBend && mob.position().distanceToSqr(bend) < 1e-6D) passedBend = true;
        Vec3 target = passedBend ? climb.landing() : bend;
        Vec3 delta = target.subtract(mob.position());
        // Each step is 0.14 blocks or the remaining distance: 0.5 left scales by 0.28 to 0.14,
        // while 0.1 left caps at 1 and lands exactly. The 0.001 floor avoids dividing by zero.
        Vec3 next = mob.position().add(delta.scale(Math.min(1.0D, 0.14D / Math.max(0.001D, delta.length()))));
        // Colliding with terrain ends the climb and suspends navigation for 20 ticks.
        if (!CommonClimbing.clear(level, mob, mob.position(), next)) { release(); return false; }
        //- Pause while a teammate is in the way.
        if (!clearOfTeam(next, false)) { mob.setDeltaMovement(Vec3.ZERO); return true; }
        // Body, head and yaw all face the climb's facing while moving.
        float facing = climb.facing().toYRot();
        mob.setYRot(facing);
        mob.setYBodyRot(facing);
        mob.setYHeadRot(facing);
        mob.setDeltaMovement(Vec3.ZERO);
        // Velocity is cleared first, so only this step moves the bot; a SELF move still applies
        // block collisions.
        mob.move(MoverType.SELF, next.subtract(mob.position()));
        mob.fallDistance = 0;
        lastClimbProgress = level.getGameTime();
        trafficProgress = lastClimbProgress;
        if (mob.position().distanceToSqr(climb.landing()) < 1e-6D) {
            // Landing off a climb counts as grounded at once; a landing on another climbable cell
            // does not.
            if (!climbable(level, climb.to())) {
                mob.setOnGround(true);
            }
            climb = null;
            if (path != null && !path.isDone()) {
                // Advances past the edge just completed, so tick() looks at the following edge.
                path.advance();
            }
            // Resetting the stuck check keeps the climb's slow progress from being judged as
            // stuck.
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
        return true;
    }

    boolean climbingRecently() {
        // True while yielding to a bot that progressed within 200 ticks, or while climbing with a
        // step within 80 ticks; && binds tighter than ||.
        return yieldingTo != null && level.getGameTime() - yieldingTo.trafficProgress < 200L
                || climb != null
                && level.getGameTime() - lastClimbProgress < 80L;
    }

    boolean leavingClimb() {
        // True only for an active route that is not vertical, that is a horizontal mount or
        // dismount step.
        return climb != null && !climb.vertical();
    }
}
