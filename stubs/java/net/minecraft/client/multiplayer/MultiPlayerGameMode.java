// Stand-in for Minecraft MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The player's actions: each is told to the server, which does the real work; where the game predicts the
 * outcome (placing, breaking in creative, using an item, hitting), the client does it at once too.
 */
public class MultiPlayerGameMode {
    /**
     * Keeps the last hotbar slot sent, the block being dug, a creative break delay and a rising
     * sequence number that each use packet takes; most actions first send the slot, then send
     * their packet and, outside spectator, also act on the client.
     */
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private int destroyDelay;
    private int carriedIndex;
    private int sequence;

    public MultiPlayerGameMode(final Minecraft minecraft, final ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(final GameType type) {
        localPlayerMode = type;
        if (minecraft.player != null) type.updatePlayerAbilities(minecraft.player.getAbilities());
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    /** Once a client tick: the selected hotbar slot reaches the server if it changed. */
    public void tick() { ensureHasSentCarriedItem(); }

    private void ensureHasSentCarriedItem() {
        final int selected = minecraft.player.getInventory().selected;
        if (selected != carriedIndex) {
            carriedIndex = selected;
            connection.send(new ServerboundSetCarriedItemPacket(carriedIndex));
        }
    }

    // ---- breaking

    /**
     * A left click on a block: creative breaks it at once, survival starts digging (a block that breaks at
     * once breaks). Digging on while the key is held (the game's continueDestroyBlock) is not stood in.
     */
    public boolean startDestroyBlock(final BlockPos pos, final Direction face) {
        if (localPlayerMode == GameType.SPECTATOR) return false;
        ensureHasSentCarriedItem();
        final Level level = minecraft.level;
        final BlockState state = level.getBlockState(pos);
        if (localPlayerMode.isCreative()) destroyDelay = 5;
        else destroyBlockPos = pos;
        if (localPlayerMode.isCreative() || !state.isAir() && state.getDestroyProgress(minecraft.player, level, pos) >= 1.0F) destroyBlock(pos);
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
        return true;
    }

    // While the button is held: creative breaks the next block every 5 ticks; how long survival digging takes is
    // not stood in, the block only stays the one being dug.
    public boolean continueDestroyBlock(final BlockPos pos, final Direction face) {
        if (destroyDelay > 0) {
            --destroyDelay;
            return true;
        }
        if (localPlayerMode.isCreative() || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        return true;
    }

    /**
     * Only clears the position in this stub; the game also sends an abort-digging packet to the
     * server and resets the digging progress.
     */
    public void stopDestroyBlock() { destroyBlockPos = null; }

    public boolean isDestroying() { return destroyBlockPos != null; }

    /** The client's own breaking (its prediction of what the server does). */
    public boolean destroyBlock(final BlockPos pos) {
        // Fewer checks than the game makes: no adventure-mode block-action restriction and no
        // permission check for game-master blocks.
        final Level level = minecraft.level;
        final BlockState state = level.getBlockState(pos);
        if (localPlayerMode == GameType.SPECTATOR || state.isAir()) return false;
        if (!minecraft.player.getMainHandItem().getItem().canAttackBlock(state, level, pos, minecraft.player)) return false;
        state.getBlock().playerWillDestroy(level, pos, state, minecraft.player);
        final boolean removed = level.removeBlock(pos, false);
        if (removed) state.getBlock().destroy(level, pos, state);
        return removed;
    }

    // ---- using

    public InteractionResult useItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult result) {
        ensureHasSentCarriedItem();
        if (localPlayerMode == GameType.SPECTATOR) {
            connection.send(new ServerboundUseItemOnPacket(hand, result, ++sequence));
            return InteractionResult.SUCCESS;
        }
        final InteractionResult predicted = performUseItemOn(player, hand, result);
        connection.send(new ServerboundUseItemOnPacket(hand, result, ++sequence));
        return predicted;
    }

    private InteractionResult performUseItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult result) {
        final PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, result.getBlockPos(), result));
        if (event.isCanceled()) return event.getCancellationResult();
        final ItemStack stack = player.getItemInHand(hand);
        final boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            final BlockState state = minecraft.level.getBlockState(result.getBlockPos());
            final ItemInteractionResult used = state.useItemOn(stack, minecraft.level, player, hand, result);
            if (used.consumesAction()) return used.result();
            if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                final InteractionResult interaction = state.useWithoutItem(minecraft.level, player, result);
                if (interaction.consumesAction()) return interaction;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        final UseOnContext context = new UseOnContext(player, hand, result);
        if (localPlayerMode.isCreative()) {
            final int count = stack.getCount();
            final InteractionResult used = stack.useOn(context);
            stack.setCount(count);
            return used;
        }
        return stack.useOn(context);
    }

    /**
     * No NeoForge right-click-item event is posted here, unlike the game, where a cancelled event
     * ends the use with its result.
     */
    public InteractionResult useItem(final Player player, final InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ensureHasSentCarriedItem();
        final ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = InteractionResult.PASS;
        if (!player.getCooldowns().isOnCooldown(stack.getItem())) {
            final InteractionResultHolder<ItemStack> used = stack.use(minecraft.level, player, hand);
            if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
            result = used.getResult();
        }
        connection.send(new ServerboundUseItemPacket(hand, ++sequence, player.getYRot(), player.getXRot()));
        return result;
    }

    public void releaseUsingItem(final Player player) {
        ensureHasSentCarriedItem();
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.ZERO, Direction.DOWN));
        player.releaseUsingItem();
    }

    // ---- entities

    public void attack(final Player player, final Entity targetEntity) {
        ensureHasSentCarriedItem();
        connection.send(ServerboundInteractPacket.createAttackPacket(targetEntity, player.isShiftKeyDown()));
        // The game also resets the player's attack-strength ticker after the hit; this stub does
        // not.
        if (localPlayerMode != GameType.SPECTATOR) player.attack(targetEntity);
    }

    public InteractionResult interact(final Player player, final Entity target, final InteractionHand hand) {
        ensureHasSentCarriedItem();
        connection.send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand));
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        final PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : player.interactOn(target, hand);
    }

    public InteractionResult interactAt(final Player player, final Entity target, final EntityHitResult ray, final InteractionHand hand) {
        ensureHasSentCarriedItem();
        final Vec3 local = ray.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        connection.send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand, local));
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        final PlayerInteractEvent.EntityInteractSpecific event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        return event.isCanceled() ? event.getCancellationResult() : target.interactAt(player, local, hand);
    }

    // ---- containers

    public void handleInventoryMouseClick(final int containerId, final int slotId, final int mouseButton, final ClickType clickType,
            final Player player) {
        if (containerId != player.containerMenu.containerId) return;
        player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        // The state id is fixed at 0, and no changed slots or carried item go along, where the
        // game sends the menu's state id with both.
        connection.send(new ServerboundContainerClickPacket(containerId, 0, slotId, mouseButton, clickType));
    }
}
