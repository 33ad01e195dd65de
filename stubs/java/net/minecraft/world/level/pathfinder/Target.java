// Stand-in for Minecraft Target: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class Target extends Node {
    private float bestHeuristic = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;

    public Target(Node node) {
        super(node.x, node.y, node.z);
    }

    public void updateBest(float heuristic, Node node) {
        if (heuristic < bestHeuristic) {
            bestHeuristic = heuristic;
            bestNode = node;
        }
    }

    public Node getBestNode() {
        return bestNode;
    }

    public void setReached() {
        reached = true;
    }

}
