// Stand-in for Minecraft VineBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(UP, false).setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    public static BooleanProperty getPropertyForFace(Direction face) {
        return switch (face) {
            case UP -> UP;
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case DOWN -> null;
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.empty();
        if (state.getValue(UP)) shape = Shapes.or(shape, Block.box(0.0D, 15.0D, 0.0D, 16.0D, 16.0D, 16.0D));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Block.box(0.0D, 0.0D, 0.0D, 1.0D, 16.0D, 16.0D));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Block.box(15.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D));
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 1.0D));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Block.box(0.0D, 0.0D, 15.0D, 16.0D, 16.0D, 16.0D));
        // With no face set this gives an empty shape, while Minecraft gives a full block.
        return shape;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH, EAST, SOUTH, WEST);
    }
}
