// Stand-in for Minecraft Path: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        // The straight-line distance from the last node to the target is stored here, whereas the
        // game's Path uses the Manhattan distance, so PathFinder may rank partial paths
        // differently.
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceTo(target);
        this.reached = reached;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public void truncateNodes(int length) {
        if (nodes.size() > length) nodes.subList(length, nodes.size()).clear();
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5D;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index).asBlockPos();
    }

    public Vec3 getNextEntityPos(Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(other.nodes.get(i))) return false;
        return true;
    }

    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public float getDistToTarget() {
        return distToTarget;
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ")";
    }
}
