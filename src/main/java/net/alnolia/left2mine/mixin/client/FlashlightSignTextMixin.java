/*
 * Cancels SignRenderer.renderSignText before it draws anything whenever
 * FlashlightShadows.skipText() returns true. In every other case vanilla sign text rendering runs
 * unchanged.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.alnolia.left2mine.client.FlashlightShadows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips sign text rendering whenever the flashlight shadow pass asks for it.
 */
@Mixin(SignRenderer.class)
abstract class FlashlightSignTextMixin {
    /**
     * The handler takes no method arguments. It needs only the callback in order to cancel.
     */
    @Inject(method = "renderSignText", at = @At("HEAD"), cancellable = true)
    private void left2mine$skipShadowText(CallbackInfo callback) {
        if (FlashlightShadows.skipText()) callback.cancel();
    }
}
