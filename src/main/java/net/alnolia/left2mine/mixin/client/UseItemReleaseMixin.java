/*
 * Keeps item use going when the client would normally release it. There are two cases: holding a
 * medkit, or using an adrenaline healing item from the main hand.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.alnolia.left2mine.client.SupplyControls;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class UseItemReleaseMixin {
    @Inject(method = "releaseUsingItem", at = @At("HEAD"), cancellable = true)
    private void left2mine$continueInjection(Player player, CallbackInfo callback) {
        // Holding a medkit cancels the release regardless of any other state.
        if (SupplyControls.holdingMedkit(player)) {
            callback.cancel();
            return;
        }
        // Every condition must hold to cancel. The use must be active in the main hand, and the
        // used stack must be the same instance as the main-hand stack. The item must be an
        // adrenaline healing item. The player must be alive, not a spectator and not locked. If
        // any check fails, for example after the main-hand stack is swapped, vanilla releases as
        // usual.
        if (player.isUsingItem() && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && player.getUseItem() == player.getMainHandItem()
                && player.getUseItem().getItem() instanceof HealingItem item
                && item.adrenaline() && player.isAlive() && !player.isSpectator()
                && !SurvivorState.locked(player)) callback.cancel();
    }
}
