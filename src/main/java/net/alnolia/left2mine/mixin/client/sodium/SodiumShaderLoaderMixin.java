/*
 * Rewrites each shader source that Sodium's loader returns by passing it, with its resource name,
 * to SodiumFlashlightShaders.patch; the Pseudo target lets the mixin be declared against a Sodium
 * class that may be absent.
 */
package net.alnolia.left2mine.mixin.client.sodium;

import net.minecraft.resources.ResourceLocation;
import net.alnolia.left2mine.client.compat.SodiumFlashlightShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every Sodium shader source, including the imports it resolves, passes through the flashlight
 * patch as it is loaded.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public abstract class SodiumShaderLoaderMixin {
    /**
     * Injecting at RETURN sees the loader's finished source, and cancellable is needed for
     * setReturnValue to replace it.
     */
    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true)
    private static void left2mine$flashlight(ResourceLocation name, CallbackInfoReturnable<String> callback) {
        // A null source is passed on untouched, so the patch only receives text.
        if (callback.getReturnValue() != null)
            callback.setReturnValue(SodiumFlashlightShaders.patch(name, callback.getReturnValue()));
    }
}
