// Stand-in for Minecraft StairBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
        // Unlike Minecraft, there is no HALF or SHAPE property, so every stair is a bottom
        // straight one, and the base state goes unused.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape bottom = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D);
        VoxelShape step = switch (state.getValue(FACING)) {
            case NORTH -> Block.box(0.0D, 8.0D, 0.0D, 16.0D, 16.0D, 8.0D);
            case SOUTH -> Block.box(0.0D, 8.0D, 8.0D, 16.0D, 16.0D, 16.0D);
            case WEST -> Block.box(0.0D, 8.0D, 0.0D, 8.0D, 16.0D, 16.0D);
            default -> Block.box(8.0D, 8.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        };
        return Shapes.or(bottom, step);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }
}
