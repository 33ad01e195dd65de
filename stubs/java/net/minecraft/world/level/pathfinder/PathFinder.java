// Stand-in for Minecraft PathFinder: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;
    private final BinaryHeap openSet = new BinaryHeap();

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy,
            float searchDepthMultiplier) {
        openSet.clear();
        nodeEvaluator.prepare(region, mob);
        // This stub calls done() in every case through finally, unlike the game's PathFinder,
        // which calls it only after a search finishes and skips it when there is no start node.
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null) return null;
            Map<Target, BlockPos> goals = new LinkedHashMap<>();
            for (BlockPos pos : targets) goals.put(nodeEvaluator.getTarget(pos.getX(), pos.getY(), pos.getZ()), pos);
            return findPath(start, goals, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path findPath(Node start, Map<Target, BlockPos> goals, float maxRange, int accuracy, float searchDepthMultiplier) {
        Set<Target> targets = goals.keySet();
        start.g = 0.0F;
        start.h = getBestH(start, targets);
        start.f = start.h;
        openSet.clear();
        openSet.insert(start);
        Set<Target> reached = new HashSet<>();
        int visited = 0;
        int limit = (int) (maxVisitedNodes * searchDepthMultiplier);
        while (!openSet.isEmpty()) {
            if (++visited >= limit) break;
            Node node = openSet.pop();
            node.closed = true;
            for (Target target : targets) {
                if (node.distanceManhattan(target) <= accuracy) {
                    target.setReached();
                    reached.add(target);
                }
            }
            if (!reached.isEmpty()) break;
            if (node.distanceTo(start) >= maxRange) continue;
            int count = nodeEvaluator.getNeighbors(neighbors, node);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float step = node.distanceTo(next);
                next.walkedDistance = node.walkedDistance + step;
                float cost = node.g + step + next.costMalus;
                if (next.walkedDistance < maxRange && (!next.inOpenSet() || cost < next.g)) {
                    next.cameFrom = node;
                    next.g = cost;
                    next.h = getBestH(next, targets) * 1.5F;
                    if (next.inOpenSet()) {
                        openSet.changeCost(next, next.g + next.h);
                    } else {
                        next.f = next.g + next.h;
                        openSet.insert(next);
                    }
                }
            }
        }
        Path best = null;
        boolean anyReached = !reached.isEmpty();
        for (Target target : anyReached ? reached : targets) {
            if (target.getBestNode() == null) continue;
            Path path = reconstructPath(target.getBestNode(), goals.get(target), anyReached);
            if (best == null || (anyReached ? path.getNodeCount() < best.getNodeCount()
                    : Comparator.comparingDouble(Path::getDistToTarget).thenComparingInt(Path::getNodeCount).compare(path, best) < 0))
                best = path;
        }
        return best;
    }

    private float getBestH(Node node, Set<Target> targets) {
        float best = Float.MAX_VALUE;
        for (Target target : targets) {
            float distance = node.distanceTo(target);
            target.updateBest(distance, node);
            best = Math.min(distance, best);
        }
        return best;
    }

    private Path reconstructPath(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = node.cameFrom) nodes.add(0, node);
        return new Path(nodes, target, reached);
    }
}
