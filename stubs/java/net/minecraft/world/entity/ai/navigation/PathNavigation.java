// Stand-in for Minecraft PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean hasDelayedRecomputation;
    protected long timeLastRecompute;
    protected NodeEvaluator nodeEvaluator;
    private BlockPos targetPos;
    private int reachRange;
    private final PathFinder pathFinder;
    private boolean isStuck;

    public PathNavigation(final Mob mob, final Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder((int) Math.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract Vec3 getTempMobPos();

    protected abstract boolean canUpdatePath();

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void setSpeedModifier(final double speed) {
        speedModifier = speed;
    }

    public void recomputePath() {
        if (level.getGameTime() - timeLastRecompute > 20L) {
            if (targetPos != null) {
                path = null;
                path = createPath(targetPos, reachRange);
                timeLastRecompute = level.getGameTime();
                hasDelayedRecomputation = false;
            }
        } else {
            hasDelayedRecomputation = true;
        }
    }

    public final Path createPath(final double x, final double y, final double z, final int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(final BlockPos pos, final int accuracy) {
        return createPath(Set.of(pos), 8, false, accuracy);
    }

    public Path createPath(final Entity entity, final int accuracy) {
        return createPath(Set.of(entity.blockPosition()), 16, true, accuracy);
    }

    protected Path createPath(final Set<BlockPos> targets, final int regionOffset, final boolean offsetUpward,
            final int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy,
                (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    protected Path createPath(final Set<BlockPos> targets, final int regionOffset, final boolean offsetUpward,
            final int accuracy, final float followRange) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) {
            return null;
        }
        if (path != null && !path.isDone() && targets.contains(targetPos)) {
            return path;
        }
        final BlockPos from = offsetUpward ? mob.blockPosition().above() : mob.blockPosition();
        final int range = (int) (followRange + regionOffset);
        final PathNavigationRegion region = new PathNavigationRegion(level, from.offset(-range, -range, -range),
                from.offset(range, range, range));
        final Path found = pathFinder.findPath(region, mob, targets, followRange, accuracy, 1.0F);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
        }
        return found;
    }

    public boolean moveTo(final double x, final double y, final double z, final double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(final Entity entity, final double speed) {
        final Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(final Path next, final double speed) {
        if (next == null) {
            path = null;
            return false;
        }
        if (!next.sameAs(path)) {
            path = next;
        }
        // Minecraft trims the path before this node count check; this stub uses the nodes exactly
        // as found.
        if (isDone() || path.getNodeCount() <= 0) {
            return false;
        }
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        return true;
    }

    public Path getPath() {
        return path;
    }

    public void tick() {
        tick++;
        if (hasDelayedRecomputation) {
            recomputePath();
        }
        if (isDone()) {
            return;
        }
        if (canUpdatePath()) {
            followThePath();
        } else if (path != null && !path.isDone()) {
            final Vec3 at = getTempMobPos(), next = path.getNextEntityPos(mob);
            if (at.y > next.y && !mob.onGround() && Math.floor(at.x) == Math.floor(next.x)
                    && Math.floor(at.z) == Math.floor(next.z)) {
                path.advance();
            }
        }
        if (!isDone()) {
            final Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, getGroundY(next), next.z, speedModifier);
        }
    }

    protected double getGroundY(final Vec3 position) {
        final BlockPos pos = BlockPos.containing(position.x, position.y, position.z);
        return level.getBlockState(pos.below()).isAir() ? position.y : WalkNodeEvaluator.getFloorLevel(level, pos);
    }

    protected void followThePath() {
        final Vec3 at = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        final Vec3i next = path.getNextNodePos();
        final double dx = Math.abs(mob.getX() - (next.getX() + 0.5));
        final double dy = Math.abs(mob.getY() - next.getY());
        final double dz = Math.abs(mob.getZ() - (next.getZ() + 0.5));
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0
                || canCutCorner(path.getNextNode()) && shouldTargetNextNodeInDirection(at)) {
            path.advance();
        }
        doStuckDetection(at);
    }

    private boolean canCutCorner(final Node node) {
        return node.type != PathType.DANGER_FIRE
                && node.type != PathType.DANGER_OTHER
                && node.type != PathType.WALKABLE_DOOR;
    }

    private boolean shouldTargetNextNodeInDirection(final Vec3 at) {
        if (path.getNextNodeIndex() + 1 >= path.getNodeCount()) {
            return false;
        }
        final Vec3 next = Vec3.atBottomCenterOf(path.getNextNodePos());
        if (!at.closerThan(next, 2.0)) {
            return false;
        }
        // Minecraft also cuts the corner when the mob can move straight to the next position, and
        // otherwise compares directions from the mob; this stub only asks whether the mob already
        // lies past the next node toward the one after it.
        final Vec3 after = Vec3.atBottomCenterOf(path.getNodePos(path.getNextNodeIndex() + 1));
        final Vec3 toAfter = after.subtract(next), toAt = at.subtract(next);
        return toAfter.dot(toAt) > 0.0;
    }

    /**
     * Minecraft also abandons the path when one node is not reached within a time limit set by
     * distance and speed; only the 100-tick progress check is kept here.
     */
    protected void doStuckDetection(final Vec3 at) {
        if (tick - lastStuckCheck > 100) {
            final float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            final float moved = speed * 100.0F * 0.25F;
            if (at.distanceToSqr(lastStuckCheckPos) < moved * moved) {
                isStuck = true;
                stop();
            } else {
                isStuck = false;
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = at;
        }
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    public boolean isStuck() {
        return isStuck;
    }

    public void setCanFloat(final boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public boolean canFloat() {
        return nodeEvaluator.canFloat();
    }
}
