// Stand-in for Minecraft MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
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

// Runs the client half of each action in place, with NeoForge's interaction events; there is no server to tell.
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private int destroyDelay;

    public MultiPlayerGameMode(final Minecraft minecraft, final ClientPacketListener connection) { this.minecraft = minecraft; }

    public void setLocalMode(final GameType type) { localPlayerMode = type; }

    public GameType getPlayerMode() { return localPlayerMode; }

    /** Each client tick (the carried item and the breaking progress reach the server from here in the game). */
    public void tick() {
    }

    // Creative players break a block at once, then one every 5 ticks while the button is held; how long survival
    // breaking takes is not stood in, the block only stays the one being broken.
    public boolean startDestroyBlock(final BlockPos pos, final Direction face) {
        if (localPlayerMode.isCreative()) {
            destroyDelay = 5;
            destroyBlock(pos);
        } else {
            destroyBlockPos = pos;
        }
        return true;
    }

    public boolean continueDestroyBlock(final BlockPos pos, final Direction face) {
        if (destroyDelay > 0) {
            --destroyDelay;
            return true;
        }
        if (localPlayerMode.isCreative()) return startDestroyBlock(pos, face);
        if (!pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        return true;
    }

    public void stopDestroyBlock() { destroyBlockPos = null; }

    public boolean isDestroying() { return destroyBlockPos != null; }

    public boolean destroyBlock(final BlockPos pos) {
        final Level level = minecraft.level;
        final BlockState state = level.getBlockState(pos);
        if (localPlayerMode == GameType.SPECTATOR || state.isAir()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, minecraft.player);
        final boolean removed = level.removeBlock(pos, false);
        if (removed) state.getBlock().destroy(level, pos, state);
        return removed;
    }

    public InteractionResult useItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult result) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.SUCCESS;
        final PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, result.getBlockPos(), result));
        if (event.isCanceled()) return event.getCancellationResult();
        final ItemStack stack = player.getItemInHand(hand);
        final BlockState state = minecraft.level.getBlockState(result.getBlockPos());
        final ItemInteractionResult used = state.useItemOn(stack, minecraft.level, player, hand, result);
        if (used.consumesAction()) return used.result();
        if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            final InteractionResult interaction = state.useWithoutItem(minecraft.level, player, result);
            if (interaction.consumesAction()) return interaction;
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, result));
    }

    public InteractionResult useItem(final Player player, final InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        final ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        final InteractionResultHolder<ItemStack> result = stack.use(minecraft.level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    public void attack(final Player player, final Entity targetEntity) {
        if (localPlayerMode == GameType.SPECTATOR) return;
        targetEntity.hurt(player.damageSources().playerAttack(player), (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public InteractionResult interact(final Player player, final Entity target, final InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        final PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : target.interact(player, hand);
    }

    public InteractionResult interactAt(final Player player, final Entity target, final EntityHitResult ray, final InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        final Vec3 local = ray.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        final PlayerInteractEvent.EntityInteractSpecific event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        return event.isCanceled() ? event.getCancellationResult() : target.interactAt(player, local, hand);
    }

    public void handleInventoryMouseClick(final int containerId, final int slotId, final int mouseButton, final ClickType clickType,
            final Player player) {
        if (containerId == player.containerMenu.containerId) player.containerMenu.clicked(slotId, mouseButton, clickType, player);
    }

    public void releaseUsingItem(final Player player) { player.releaseUsingItem(); }
}
