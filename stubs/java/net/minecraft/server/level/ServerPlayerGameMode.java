// Stand-in for Minecraft ServerPlayerGameMode: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private int destroyProgressStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public void tick() {
        // Only the tick count advances here. In the game, this tick also moves on any block being
        // dug, sends its crack progress and finishes delayed breaks.
        gameTicks++;
    }

    /** A dig action the client sent: creative breaks at once, survival when the block's digging time has passed. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight,
            int sequence) {
        if (!player.canInteractWithBlock(pos, 1.0D) || pos.getY() >= maxBuildHeight) return;
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (isCreative()) {
                    destroyAndAck(pos);
                    return;
                }
                if (gameModeForPlayer.isBlockPlacingRestricted() && !player.getAbilities().mayBuild) return;
                // In the game, starting to dig in survival first lets the block react to the hit
                // and posts a NeoForge left-click-block event. This stub does neither, and it
                // ignores the face and sequence arguments.
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) return;
                if (state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyAndAck(pos);
                } else {
                    isDestroyingBlock = true;
                    destroyPos = pos.immutable();
                    destroyProgressStart = gameTicks;
                }
            }
            case STOP_DESTROY_BLOCK -> {
                if (isDestroyingBlock && pos.equals(destroyPos)) {
                    isDestroyingBlock = false;
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && state.getDestroyProgress(player, level, pos) * (gameTicks - destroyProgressStart + 1) >= 0.7F)
                        destroyAndAck(pos);
                }
            }
            case ABORT_DESTROY_BLOCK -> isDestroyingBlock = false;
            default -> {
            }
        }
    }

    private void destroyAndAck(BlockPos pos) {
        if (!destroyBlock(pos)) player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
    }

    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!player.getMainHandItem().getItem().canAttackBlock(state, level, pos, player)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        if (gameModeForPlayer.isBlockPlacingRestricted()
                && (gameModeForPlayer == GameType.SPECTATOR || !player.getAbilities().mayBuild)) return false;
        Block block = state.getBlock();
        // Unlike the game, this stub calls neither the held item's mineBlock nor the block's
        // playerDestroy, so a break here never wears the tool or drops the block's items.
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        if (level.removeBlock(pos, false)) block.destroy(level, pos, destroyed);
        return true;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        int damage = stack.getDamageValue();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack used = result.getObject();
        if (used == stack && used.getCount() == count && used.getUseDuration(player) <= 0 && used.getDamageValue() == damage)
            return result.getResult();
        if (result.getResult() == InteractionResult.FAIL && used.getUseDuration(player) > 0 && !player.isUsingItem())
            return result.getResult();
        if (stack != used) player.setItemInHand(hand, used);
        if (used.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Here a spectator always gets PASS. In the game, a spectator clicking a block that
        // provides a menu has that menu opened.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }
}
