/*
 * Keeps per-level pathfinding caches and a per-tick search budget for infected mobs, each level's
 * data held in one State found through a weak map keyed by level. Callers ask acquire before a
 * search and report its start time to finished afterwards, which charges the elapsed nanoseconds
 * to the current tick. Three caches share the State: climbing geometry per edge and mob size,
 * recent reachable paths that other mobs with the same shape and options can join partway, and
 * search results per start, target and options. Entries expire after 10 or 30 game ticks, and
 * changed wipes all three at once. Paths handed out of the caches are copies, so a caller can
 * advance its own node index without moving a cached one.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public final class InfectedRoutes {

    /**
     * Weak keys let a level that is no longer referenced elsewhere be collected together with its
     * State.
     */
    private static final Map<Level, State> LEVELS = new WeakHashMap<>();

    /**
     * Used in cache keys so that paths and geometry are only shared between mobs of equal
     * bounding-box size; record equality compares the floats exactly.
     */
    private record Shape(float width, float height) {
        static Shape of(Mob mob) {
            return new Shape(mob.getBbWidth(), mob.getBbHeight());
        }
    }

    private record Edge(BlockPos from, net.minecraft.core.Direction facing, Shape shape) {
    }

    private record Geometry(long expires, List<CommonClimbing.Route> routes) {
    }

    /**
     * A remembered reachable path with the options it was searched under; expires is a game time.
     */
    private record Route(long expires, Shape shape, boolean climbs, boolean doors,
                         net.minecraft.world.level.pathfinder.Path path) {
    }

    /**
     * Cached results are only returned when all five fields match exactly.
     */
    private record Check(BlockPos from, BlockPos target, int range, boolean doors, boolean climbs) {
    }

    private record Checked(long expires, InfectedPaths.Result result) {
    }

    /**
     * The counters searches through geometryMisses accumulate for as long as the state lives,
     * while tick, spent, used and full are reset by acquire whenever the game time moves on.
     */
    private static final class State {
        /**
         * Starts at -1 so the first acquire starts a fresh tick.
         */
        long tick = -1;
        /**
         * Nanoseconds charged by finished during the current tick.
         */
        long spent;
        long searches;
        long deferred;
        long reused;
        long repairs;
        long geometryHits;
        long geometryMisses;
        /**
         * Searches granted this tick, and in full how many of them were full searches.
         */
        int used;
        int full;
        final Map<Edge, Geometry> geometry = new HashMap<>();
        final Deque<Route> routes = new ArrayDeque<>();
        final Map<Check, Checked> checks = new HashMap<>();
    }

    private static State state(Level level) {
        return LEVELS.computeIfAbsent(level, key -> new State());
    }

    /**
     * Returns whether a search may run now and, if so, books it against this tick's budget. The
     * time limit only applies once a search has been granted, so the first call of a tick is
     * granted even if spent is already high. For example, with used=1 and spent=4,500,000 a second
     * call is refused; with used=3 and spent=1,000,000 a fourth call is still granted.
     */
    static boolean acquire(Level level, boolean full) {
        State state = state(level);
        long now = level.getGameTime();
        if (state.tick != now) {
            state.tick = now;
            state.spent = 0;
            state.used = 0;
            state.full = 0;
        }
        // Per tick: at most 4 searches, 2 of them full, within a 4 ms budget once one has run.
        if (state.used >= 4
                || (state.used > 0
                && state.spent >= 4000000L)
                || (full && state.full >= 2)) {
            // A refused call is only counted; nothing is queued, so the caller has to try again
            // later.
            state.deferred++;
            return false;
        }
        state.used++;
        if (full) {
            state.full++;
        }
        state.searches++;
        return true;
    }

    /**
     * started must be a System.nanoTime reading taken before the search. The difference is added
     * to whatever tick is current now, so a search that spans a tick change counts against the new
     * tick.
     */
    static void finished(Level level, long started) {
        state(level).spent += System.nanoTime() - started;
    }

    static void repaired(Level level) {
        state(level).repairs++;
    }

    /**
     * Returns the cached result for exactly this query while it has not expired, otherwise null.
     * The path is copied on every read, so the caller cannot alter the cached one; the searched
     * value is passed through unchanged.
     */
    static InfectedPaths.Result checked(Level level, BlockPos from, BlockPos target,
                                        int range, boolean doors, boolean climbs) {
        Checked cached = state(level).checks.get(new Check(from, target, range, doors, climbs));
        // An entry stored at tick t is served at ticks t to t+9 and treated as absent from t+10
        // on.
        if (cached == null || cached.expires <= level.getGameTime()) {
            return null;
        }
        InfectedPaths.Result result = cached.result;
        return new InfectedPaths.Result(result.searched(),
                result.path() == null ? null : copy(result.path()));
    }

    /**
     * Stores a result for 10 ticks. The positions are made immutable before they become key parts,
     * so a mutable position passed in cannot change the key afterwards. The result is stored as
     * given, and reads copy its path.
     */
    static void checked(Level level, BlockPos from, BlockPos target, int range,
                        boolean doors, boolean climbs, InfectedPaths.Result result) {
        Map<Check, Checked> checks = state(level).checks;
        // At 128 entries the whole map is cleared rather than evicting a single entry, so it never
        // holds more than 128.
        if (checks.size() >= 128) {
            checks.clear();
        }
        checks.put(
                new Check(from.immutable(), target.immutable(), range, doors, climbs),
                new Checked(level.getGameTime() + 10, result));
    }

    /**
     * Returns the climbing routes from the given block toward the given direction. If the block in
     * front is air or has no collision, an empty list is returned before any lookup or counting.
     * Only server levels use the cache; on any other level the routes are computed on every call.
     */
    static List<CommonClimbing.Route> geometry(CollisionGetter world, Mob mob,
                                               BlockPos from, net.minecraft.core.Direction facing) {
        BlockPos front = from.relative(facing);
        BlockState state = world.getBlockState(front);
        if (state.isAir() || state.getCollisionShape(world, front).isEmpty()) {
            return List.of();
        }
        if (!(mob.level() instanceof ServerLevel)) {
            return CommonClimbing.routes(world, mob, from, facing);
        }
        State levelState = state(mob.level());
        long now = mob.level().getGameTime();
        Edge key = new Edge(from.immutable(), facing, Shape.of(mob));
        Geometry cached = levelState.geometry.get(key);
        if (cached != null && cached.expires > now) {
            levelState.geometryHits++;
            // The cached list came from List.copyOf, so it is unmodifiable and can be shared by
            // every caller.
            return cached.routes;
        }
        levelState.geometryMisses++;
        List<CommonClimbing.Route> routes =
                List.copyOf(CommonClimbing.routes(world, mob, from, facing));
        // Same clear-all cap as for checks, but at 8192 entries.
        if (levelState.geometry.size() >= 8192) {
            levelState.geometry.clear();
        }
        levelState.geometry.put(key, new Geometry(now + 10, routes));
        return routes;
    }

    /**
     * Only paths that can reach, have at least two nodes and end exactly on their target are kept.
     * A copy is stored, so later progress along the caller's path does not affect the shared one.
     */
    static void remember(Mob mob, net.minecraft.world.level.pathfinder.Path path,
                         boolean climbs, boolean doors) {
        if (path == null || !path.canReach() || path.getNodeCount() < 2
                || !path.getNodePos(path.getNodeCount() - 1).equals(path.getTarget())) {
            return;
        }
        State state = state(mob.level());
        long now = mob.level().getGameTime();
        // Expired entries go first, then the oldest ones, so at most 64 remain and the newest is
        // always at the tail.
        state.routes.removeIf(route -> route.expires <= now);
        while (state.routes.size() >= 64) {
            state.routes.removeFirst();
        }
        state.routes.addLast(new Route(
                now + 30, Shape.of(mob), climbs, doors, copy(path)));
    }

    /**
     * Scans the remembered paths from newest to oldest, dropping expired ones along the way, and
     * returns a copy of the first matching path cut to begin at start, or null. A match needs the
     * same shape, climb and door options and exactly the same target.
     */
    static net.minecraft.world.level.pathfinder.Path reuse(Mob mob, BlockPos start,
                                                           BlockPos target, boolean climbs, boolean doors) {
        State state = state(mob.level());
        long now = mob.level().getGameTime();
        Shape shape = Shape.of(mob);
        Iterator<Route> it = state.routes.descendingIterator();
        while (it.hasNext()) {
            Route route = it.next();
            if (route.expires <= now) {
                it.remove();
                continue;
            }
            if (!route.shape.equals(shape) || route.climbs != climbs
                    || route.doors != doors
                    || !route.path.getTarget().equals(target)) {
                continue;
            }
            // The last node is skipped, so a returned slice always has at least two nodes.
            for (int i = 0; i < route.path.getNodeCount() - 1; i++) {
                if (route.path.getNodePos(i).equals(start)) {
                    // Looks up to four nodes ahead to make sure joining here still moves toward
                    // the target. For example, with start at index 2 of a 10-node path, ahead is
                    // min(6, 9) = 6. If that node is at squared distance 30 from the target and
                    // start is at 40, then 30 is no more than 41, so the path is sliced from index
                    // 2. If the check fails, break abandons this route and the scan moves on to
                    // older ones.
                    int ahead = Math.min(i + 4, route.path.getNodeCount() - 1);
                    if (route.path.getNodePos(ahead).distSqr(target)
                            > start.distSqr(target) + 1.0) {
                        break;
                    }
                    state.reused++;
                    return slice(route.path, i, route.path.getNodeCount(), target);
                }
            }
        }
        return null;
    }

    /**
     * Deep copy with fresh nodes, the same target and reach flag, and the source's next node
     * index, so the two paths advance independently.
     */
    public static net.minecraft.world.level.pathfinder.Path copy(
            net.minecraft.world.level.pathfinder.Path source) {
        net.minecraft.world.level.pathfinder.Path result =
                slice(source, 0, source.getNodeCount(), source.getTarget());
        result.setNextNodeIndex(source.getNextNodeIndex());
        return result;
    }

    /**
     * Builds a new path from copies of the nodes in the range from inclusive to end exclusive,
     * with the given target and the source's canReach flag. Unlike copy, it does not carry over
     * the next node index.
     */
    static net.minecraft.world.level.pathfinder.Path slice(net.minecraft.world.level.pathfinder.Path source,
                                                           int from, int end, BlockPos target) {
        ArrayList<Node> nodes = new ArrayList<>(end - from);
        for (int i = from; i < end; i++) {
            nodes.add(copyNode(source.getNode(i)));
        }
        return new net.minecraft.world.level.pathfinder.Path(nodes, target, source.canReach());
    }

    /**
     * Copies only the position, type and cost malus; any other Node fields keep the values the
     * constructor gives them.
     */
    static Node copyNode(Node node) {
        Node copy = new Node(node.x, node.y, node.z);
        copy.type = node.type;
        copy.costMalus = node.costMalus;
        return copy;
    }

    /** Drops the cached geometry, shared routes and checks of one level. */
    public static void changed(Level level) {
        // Uses get rather than state, so a level without any cached data is not given an empty
        // State here. The counters are kept.
        State state = LEVELS.get(level);
        if (state != null) {
            state.geometry.clear();
            state.routes.clear();
            state.checks.clear();
        }
    }

    /**
     * Removes the whole State, counters included.
     */
    static void clear(Level level) {
        LEVELS.remove(level);
    }

    /** Immutable copy of the search counters. */
    public record Statistics(long searches, long deferred, long reused,
                             long repairs, long geometryHits, long geometryMisses) {
    }

    /**
     * Goes through state, so a level with no data yet gets a fresh State and reports all zeros.
     */
    public static Statistics snapshot(Level level) {
        State state = state(level);
        return new Statistics(state.searches, state.deferred, state.reused,
                state.repairs, state.geometryHits, state.geometryMisses);
    }

    public static String statistics(Level level) {
        State state = state(level);
        return "searches=" + state.searches + ", deferred=" + state.deferred
                + ", shared routes=" + state.reused + ", repaired ends=" + state.repairs
                + ", geometry reused=" + state.geometryHits
                + ", geometry checked=" + state.geometryMisses;
    }

    private InfectedRoutes() {
    }
}
