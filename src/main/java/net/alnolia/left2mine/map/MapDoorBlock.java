/*
 * A vanilla door extended with a LOCKED state that makes hand use pass without effect. The two
 * saferoom doors are toggled directly on use rather than through the door rules. saferoomdoor also
 * reports each opening or closing to GameSessions and ignores neighbour updates. WithEntity adds
 * the map block entity and the TickingMapBlock ticker for doors that have an entity type.
 */
package net.alnolia.left2mine.map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.alnolia.left2mine.session.GameSessions;

public class MapDoorBlock extends DoorBlock {
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");

    protected final String name;

    public MapDoorBlock(String name, BlockBehaviour.Properties properties) {
        // Vanilla iron doors cannot be opened by hand, so only gamedoor1, on the oak set, works
        // through the inherited use path.
        super(name.equals("gamedoor1") ? BlockSetType.OAK : BlockSetType.IRON, properties);
        this.name = name;
        // LOCKED is added by createBlockStateDefinition during the super constructor, so it
        // already exists here; doors start unlocked.
        registerDefaultState(defaultBlockState().setValue(LOCKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LOCKED);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(LOCKED)) return InteractionResult.PASS;
        if (name.equals("saferoomdoor") || name.equals("gamedoorsaferoom")) {
            // Saferoom doors toggle by hand, ignoring the block set's rules.
            setOpen(player, level, state, pos, !state.getValue(OPEN));
            if (name.equals("saferoomdoor") && level instanceof ServerLevel serverLevel) {
                // The session is told the lower half's position, whichever half was clicked.
                BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
                // state still holds the value from before setOpen, so OPEN true here means the
                // door has just closed.
                if (state.getValue(OPEN)) {
                    GameSessions.entranceClosed(serverLevel, lower);
                } else {
                    GameSessions.exitOpened(serverLevel, lower);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Only gamedoor1 reaches here and opens like an oak door.
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    protected void neighborChanged(
            BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        if (name.equals("saferoomdoor")) return; // ignores redstone
        // The other doors keep vanilla neighbour handling, so redstone still opens and closes
        // them.
        super.neighborChanged(state, level, pos, block, from, moving);
    }

    /**
     * Chosen by MapBlocks for gamedoor1 and gamedoorsaferoom, whose entity type is gamedoor.
     */
    public static final class WithEntity extends MapDoorBlock implements TickingMapBlock {
        public WithEntity(String name, BlockBehaviour.Properties properties) {
            super(name, properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return MapBlocks.newEntity(name, pos, state);
        }
    }
}
