// Stand-in for Minecraft WalkNodeEvaluator: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator extends NodeEvaluator {
    private final Long2ObjectMap<PathType> pathTypesByPosCacheByMob = new Long2ObjectOpenHashMap<>();
    private final Object2BooleanMap<AABB> collisionCache = new Object2BooleanOpenHashMap<>();
    private final Node[] reusableNeighbors = new Node[4];

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
    }

    @Override
    public void done() {
        pathTypesByPosCacheByMob.clear();
        collisionCache.clear();
        super.done();
    }

    @Override
    public Node getStart() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = mob.getBlockY();
        BlockState state = currentContext.getBlockState(pos.set(mob.getX(), y, mob.getZ()));
        if (canFloat() && mob.isInWater()) {
            while (state.getFluidState().is(Fluids.WATER)) state = currentContext.getBlockState(pos.set(mob.getX(), ++y, mob.getZ()));
            y--;
        } else if (mob.onGround()) {
            y = (int) Math.floor(mob.getY() + 0.5D);
        } else {
            pos.set(mob.getX(), mob.getY() + 1.0D, mob.getZ());
            while (pos.getY() > currentContext.level().getMinBuildHeight()) {
                y = pos.getY();
                pos.setY(pos.getY() - 1);
                BlockState below = currentContext.getBlockState(pos);
                if (!below.isAir() && !below.isPathfindable(PathComputationType.LAND)) break;
            }
        }
        BlockPos feet = mob.blockPosition();
        if (!canStartAt(pos.set(feet.getX(), y, feet.getZ()))) {
            AABB box = mob.getBoundingBox();
            if (canStartAt(pos.set(box.minX, y, box.minZ)) || canStartAt(pos.set(box.minX, y, box.maxZ))
                    || canStartAt(pos.set(box.maxX, y, box.minZ)) || canStartAt(pos.set(box.maxX, y, box.maxZ)))
                return getStartNode(pos.immutable());
        }
        return getStartNode(new BlockPos(feet.getX(), y, feet.getZ()));
    }

    protected Node getStartNode(BlockPos pos) {
        Node node = getNode(pos);
        node.type = getCachedPathType(node.x, node.y, node.z);
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    protected boolean canStartAt(BlockPos pos) {
        PathType type = getCachedPathType(pos.getX(), pos.getY(), pos.getZ());
        return type != PathType.OPEN && mob.getPathfindingMalus(type) >= 0.0F;
    }

    @Override
    public Target getTarget(double x, double y, double z) {
        return getTargetNodeAt(x, y, z);
    }

    @Override
    public int getNeighbors(Node[] neighbors, Node node) {
        int count = 0;
        int step = 0;
        PathType above = getCachedPathType(node.x, node.y + 1, node.z);
        PathType here = getCachedPathType(node.x, node.y, node.z);
        if (mob.getPathfindingMalus(above) >= 0.0F) step = (int) Math.floor(Math.max(1.0F, mob.maxUpStep()));
        double floor = getFloorLevel(new BlockPos(node.x, node.y, node.z));
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            Node next = findAcceptedNode(node.x + direction.getStepX(), node.y, node.z + direction.getStepZ(), step, floor, direction, here);
            reusableNeighbors[direction.ordinal() - 2] = next;
            if (isNeighborValid(next, node)) neighbors[count++] = next;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            Direction side = direction.getClockWise();
            if (isDiagonalValid(node, reusableNeighbors[direction.ordinal() - 2], reusableNeighbors[side.ordinal() - 2])) {
                Node next = findAcceptedNode(node.x + direction.getStepX() + side.getStepX(), node.y,
                        node.z + direction.getStepZ() + side.getStepZ(), step, floor, direction, here);
                if (isDiagonalValid(next)) neighbors[count++] = next;
            }
        }
        return count;
    }

    protected boolean isNeighborValid(Node neighbor, Node node) {
        return neighbor != null && !neighbor.closed && (neighbor.costMalus >= 0.0F || node.costMalus < 0.0F);
    }

    protected boolean isDiagonalValid(Node root, Node xNode, Node zNode) {
        if (zNode == null || xNode == null || zNode.y > root.y || xNode.y > root.y) return false;
        if (xNode.type == PathType.WALKABLE_DOOR || zNode.type == PathType.WALKABLE_DOOR) return false;
        boolean thinFence = zNode.type == PathType.FENCE && xNode.type == PathType.FENCE && mob.getBbWidth() < 0.5D;
        return (zNode.y < root.y || zNode.costMalus >= 0.0F || thinFence) && (xNode.y < root.y || xNode.costMalus >= 0.0F || thinFence);
    }

    protected boolean isDiagonalValid(Node node) {
        return node != null && !node.closed && node.type != PathType.WALKABLE_DOOR && node.costMalus >= 0.0F;
    }

    private static boolean doesBlockHavePartialCollision(PathType type) {
        return type == PathType.FENCE || type == PathType.DOOR_WOOD_CLOSED || type == PathType.DOOR_IRON_CLOSED;
    }

    private boolean canReachWithoutCollision(Node node) {
        AABB box = mob.getBoundingBox();
        Vec3 offset = new Vec3(node.x - mob.getX() + box.getXsize() / 2.0D, node.y - mob.getY() + box.getYsize() / 2.0D,
                node.z - mob.getZ() + box.getZsize() / 2.0D);
        int steps = (int) Math.ceil(offset.length() / box.getSize());
        offset = offset.scale(1.0F / steps);
        for (int i = 1; i <= steps; i++) {
            box = box.move(offset);
            if (hasCollisions(box)) return false;
        }
        return true;
    }

    protected double getFloorLevel(BlockPos pos) {
        BlockGetter level = currentContext.level();
        return canFloat() && level.getFluidState(pos).is(Fluids.WATER) ? pos.getY() + 0.5D : getFloorLevel(level, pos);
    }

    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (shape.isEmpty() ? 0.0D : shape.max(Direction.Axis.Y));
    }

    protected Node findAcceptedNode(int x, int y, int z, int verticalDeltaLimit, double nodeFloorLevel, Direction direction,
            PathType nodeType) {
        Node node = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double floor = getFloorLevel(pos.set(x, y, z));
        if (floor - nodeFloorLevel > Math.max(1.125D, mob.maxUpStep())) return null;
        PathType type = getCachedPathType(x, y, z);
        float malus = mob.getPathfindingMalus(type);
        if (malus >= 0.0F) node = getNodeAndUpdateCostToMax(x, y, z, type, malus);
        if (doesBlockHavePartialCollision(nodeType) && node != null && node.costMalus >= 0.0F && !canReachWithoutCollision(node))
            node = null;
        if (type == PathType.WALKABLE) return node;
        if ((node == null || node.costMalus < 0.0F) && verticalDeltaLimit > 0 && (type != PathType.FENCE || canWalkOverFences())
                && type != PathType.TRAPDOOR) {
            node = tryJumpOn(x, y, z, verticalDeltaLimit, nodeFloorLevel, direction, nodeType, pos);
        } else if (type == PathType.WATER && !canFloat()) {
            node = tryFindFirstNonWaterBelow(x, y, z, node);
        } else if (type == PathType.OPEN) {
            node = tryFindFirstGroundNodeBelow(x, y, z);
        } else if (doesBlockHavePartialCollision(type) && node == null) {
            node = getNode(x, y, z);
            node.closed = true;
            node.type = type;
            node.costMalus = type.getMalus();
        }
        return node;
    }

    private Node getNodeAndUpdateCostToMax(int x, int y, int z, PathType type, float malus) {
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        return node;
    }

    private Node getBlockedNode(int x, int y, int z) {
        Node node = getNode(x, y, z);
        node.type = PathType.BLOCKED;
        node.costMalus = -1.0F;
        return node;
    }

    private Node tryJumpOn(int x, int y, int z, int limit, double floor, Direction direction, PathType nodeType,
            BlockPos.MutableBlockPos pos) {
        Node node = findAcceptedNode(x, y + 1, z, limit - 1, floor, direction, nodeType);
        if (node == null || mob.getBbWidth() >= 1.0F || node.type != PathType.OPEN && node.type != PathType.WALKABLE) return node;
        double cx = x - direction.getStepX() + 0.5D;
        double cz = z - direction.getStepZ() + 0.5D;
        double half = mob.getBbWidth() / 2.0D;
        AABB box = new AABB(cx - half, getFloorLevel(pos.set(cx, y + 1, cz)) + 0.001D, cz - half, cx + half,
                mob.getBbHeight() + getFloorLevel(pos.set(node.x, node.y, node.z)) - 0.002D, cz + half);
        return hasCollisions(box) ? null : node;
    }

    private Node tryFindFirstNonWaterBelow(int x, int y, int z, Node node) {
        for (y--; y > mob.level().getMinBuildHeight(); y--) {
            PathType type = getCachedPathType(x, y, z);
            if (type != PathType.WATER) return node;
            node = getNodeAndUpdateCostToMax(x, y, z, type, mob.getPathfindingMalus(type));
        }
        return node;
    }

    private Node tryFindFirstGroundNodeBelow(int x, int y, int z) {
        for (int below = y - 1; below >= mob.level().getMinBuildHeight(); below--) {
            if (y - below > mob.getMaxFallDistance()) return getBlockedNode(x, below, z);
            PathType type = getCachedPathType(x, below, z);
            float malus = mob.getPathfindingMalus(type);
            if (type != PathType.OPEN) return malus >= 0.0F ? getNodeAndUpdateCostToMax(x, below, z, type, malus) : getBlockedNode(x, below, z);
        }
        return getBlockedNode(x, y, z);
    }

    private boolean hasCollisions(AABB box) {
        return collisionCache.computeIfAbsent(box, key -> !currentContext.level().noCollision(mob, box));
    }

    protected PathType getCachedPathType(int x, int y, int z) {
        return pathTypesByPosCacheByMob.computeIfAbsent(BlockPos.asLong(x, y, z),
                key -> getPathTypeOfMob(currentContext, x, y, z, mob));
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        Set<PathType> types = EnumSet.noneOf(PathType.class);
        for (int dx = 0; dx < entityWidth; dx++)
            for (int dy = 0; dy < entityHeight; dy++)
                for (int dz = 0; dz < entityDepth; dz++) {
                    PathType type = getPathType(context, x + dx, y + dy, z + dz);
                    if (type == PathType.DOOR_WOOD_CLOSED && canOpenDoors() && canPassDoors()) type = PathType.WALKABLE_DOOR;
                    if (type == PathType.DOOR_OPEN && !canPassDoors()) type = PathType.BLOCKED;
                    types.add(type);
                }
        if (types.contains(PathType.FENCE)) return PathType.FENCE;
        PathType result = PathType.BLOCKED;
        for (PathType type : types) {
            if (mob.getPathfindingMalus(type) < 0.0F) return type;
            if (mob.getPathfindingMalus(type) >= mob.getPathfindingMalus(result)) result = type;
        }
        return entityWidth <= 1 && result != PathType.OPEN && mob.getPathfindingMalus(result) == 0.0F && types.size() == 1
                ? types.iterator().next() : result;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, new BlockPos.MutableBlockPos(x, y, z));
    }

    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return getPathTypeStatic(new PathfindingContext(mob.level(), mob), pos.mutable());
    }

    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type != PathType.OPEN || y < context.level().getMinBuildHeight() + 1) return type;
        return switch (context.getPathTypeFromState(x, y - 1, z)) {
            case OPEN, WATER, LAVA, WALKABLE -> PathType.OPEN;
            case DAMAGE_FIRE -> PathType.DAMAGE_FIRE;
            case DAMAGE_OTHER -> PathType.DAMAGE_OTHER;
            case TRAPDOOR -> PathType.DANGER_TRAPDOOR;
            default -> checkNeighbourBlocks(context, x, y, z, PathType.WALKABLE);
        };
    }

    public static PathType checkNeighbourBlocks(PathfindingContext context, int x, int y, int z, PathType fallback) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    PathType type = context.getPathTypeFromState(x + dx, y + dy, z + dz);
                    if (type == PathType.DAMAGE_OTHER) return PathType.DANGER_OTHER;
                    if (type == PathType.DAMAGE_FIRE || type == PathType.LAVA) return PathType.DANGER_FIRE;
                    if (type == PathType.WATER) return PathType.WATER_BORDER;
                }
        return fallback;
    }

    /**
     * Only air, trapdoors, lava, fire, soul fire, magma, doors, fences, walls and closed fence
     * gates get their own type here. The game's version also maps lily pads and big dripleaf to
     * TRAPDOOR, lit campfires and lava cauldrons to DAMAGE_FIRE, and cactus and sweet berry bushes
     * to DAMAGE_OTHER. It also types powder snow, honey, cocoa, rails, leaves, wither roses and
     * pointed dripstone, which in this stub fall through to the last checks.
     */
    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        if (state.getBlock() instanceof TrapDoorBlock) return PathType.TRAPDOOR;
        FluidState fluid = state.getFluidState();
        if (fluid.is(Fluids.LAVA)) return PathType.LAVA;
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.MAGMA_BLOCK)) return PathType.DAMAGE_FIRE;
        if (state.getBlock() instanceof DoorBlock door) {
            if (state.getValue(DoorBlock.OPEN)) return PathType.DOOR_OPEN;
            return door.type().canOpenByHand() ? PathType.DOOR_WOOD_CLOSED : PathType.DOOR_IRON_CLOSED;
        }
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
                || state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) return PathType.FENCE;
        if (!state.isPathfindable(PathComputationType.LAND)) return PathType.BLOCKED;
        return fluid.is(Fluids.WATER) ? PathType.WATER : PathType.OPEN;
    }
}
