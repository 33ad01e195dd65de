/*
 * Stops the local player from dropping anything while the main hand holds a gun whose spec is
 * infinite. Any other main-hand item drops as usual.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.player.LocalPlayer;
import net.alnolia.left2mine.combat.GunItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Infinite pistols cannot be dropped from the main hand. */
@Mixin(LocalPlayer.class)
public abstract class PistolDropMixin {
    /**
     * Setting false at HEAD skips the whole vanilla drop, so no drop action is sent. This applies
     * to both single-item and whole-stack drops.
     */
    @Inject(method = "drop(Z)Z", at = @At("HEAD"), cancellable = true)
    private void left2mine$keepPistol(boolean wholeStack, CallbackInfoReturnable<Boolean> callback) {
        if (((LocalPlayer) (Object) this).getMainHandItem().getItem() instanceof GunItem gun && gun.spec.infinite()) {
            callback.setReturnValue(false);
        }
    }
}
