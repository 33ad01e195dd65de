// Stand-in for Minecraft CrossCollisionBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final float nodeWidth;
    private final float extensionWidth;
    private final float nodeHeight;
    private final float extensionHeight;
    private final float collisionHeight;

    protected CrossCollisionBlock(float nodeWidth, float extensionWidth, float nodeHeight, float extensionHeight,
            float collisionHeight, BlockBehaviour.Properties properties) {
        super(properties);
        this.nodeWidth = nodeWidth;
        this.extensionWidth = extensionWidth;
        this.nodeHeight = nodeHeight;
        this.extensionHeight = extensionHeight;
        this.collisionHeight = collisionHeight;
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    private VoxelShape shape(BlockState state, float postHeight, float armHeight) {
        double n0 = 8.0F - nodeWidth;
        double n1 = 8.0F + nodeWidth;
        double e0 = 8.0F - extensionWidth;
        double e1 = 8.0F + extensionWidth;
        VoxelShape shape = Block.box(n0, 0.0D, n0, n1, postHeight, n1);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Block.box(e0, 0.0D, 0.0D, e1, armHeight, e1));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Block.box(e0, 0.0D, e0, e1, armHeight, 16.0D));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Block.box(0.0D, 0.0D, e0, e1, armHeight, e1));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Block.box(e0, 0.0D, e0, 16.0D, armHeight, e1));
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, nodeHeight, extensionHeight);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, collisionHeight, collisionHeight);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    protected abstract boolean connects(BlockState neighbour, boolean sturdy, Direction direction);

    static BooleanProperty side(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> EAST;
        };
    }

    /**
     * WATERLOGGED is left false on placement and never changed on updates; Minecraft's fences and
     * panes set it from the water at the spot and schedule a water tick.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbourPos = context.getClickedPos().relative(direction);
            BlockState neighbour = context.getLevel().getBlockState(neighbourPos);
            state = state.setValue(side(direction), connects(neighbour,
                    neighbour.isFaceSturdy(context.getLevel(), neighbourPos, direction.getOpposite()), direction.getOpposite()));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        return direction.getAxis().isHorizontal()
                ? state.setValue(side(direction), connects(neighbour,
                        neighbour.isFaceSturdy(level, neighbourPos, direction.getOpposite()), direction.getOpposite()))
                : super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    /**
     * Only rotation is handled; Minecraft's CrossCollisionBlock also overrides mirror to swap
     * opposite sides, which this stub does not.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_180 -> state.setValue(NORTH, state.getValue(SOUTH)).setValue(EAST, state.getValue(WEST))
                    .setValue(SOUTH, state.getValue(NORTH)).setValue(WEST, state.getValue(EAST));
            case COUNTERCLOCKWISE_90 -> state.setValue(NORTH, state.getValue(EAST)).setValue(EAST, state.getValue(SOUTH))
                    .setValue(SOUTH, state.getValue(WEST)).setValue(WEST, state.getValue(NORTH));
            case CLOCKWISE_90 -> state.setValue(NORTH, state.getValue(WEST)).setValue(EAST, state.getValue(NORTH))
                    .setValue(SOUTH, state.getValue(EAST)).setValue(WEST, state.getValue(SOUTH));
            default -> state;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }
}
