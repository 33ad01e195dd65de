// Stand-in for Minecraft BlockItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(final Block block, final Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Places the block's placement state at the clicked position, runs setPlacedBy and uses one item. */
    public InteractionResult place(final BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        final BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) {
            return InteractionResult.FAIL;
        }
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        // After placing, the game also applies block entity data and block state from the stack,
        // plays the place sound and emits a game event, and this stub does none of that.
        if (!level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        final Player player = context.getPlayer();
        final ItemStack stack = context.getItemInHand();
        final BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    protected boolean canPlace(final BlockPlaceContext context, final BlockState state) {
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        if (!state.canSurvive(level, pos)) {
            return false;
        }
        final Player player = context.getPlayer();
        final VoxelShape shape = state.getCollisionShape(level, pos,
                player == null ? CollisionContext.empty() : CollisionContext.of(player));
        // Only live, non-spectator living entities block placement here, whereas the game blocks
        // on any entity that blocks building.
        for (final AABB box : shape.toAabbs()) {
            if (!level.getEntitiesOfClass(LivingEntity.class, box.move(pos.getX(), pos.getY(), pos.getZ()),
                    entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
