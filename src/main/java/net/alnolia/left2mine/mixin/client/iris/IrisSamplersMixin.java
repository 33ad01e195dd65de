/*
 * Before an Iris sampler builder builds, binds the sampler named L2MIrisShadowMap to
 * FlashlightShadows' depth texture when the program declares that sampler. The texture comes
 * through a method reference handed to addDynamicSampler rather than a fixed id.
 */
package net.alnolia.left2mine.mixin.client.iris;

import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.alnolia.left2mine.client.FlashlightShadows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramSamplers$Builder", remap = false)
public abstract class IrisSamplersMixin {
    @Unique
    private boolean left2mine$added;

    @Inject(method = "build", at = @At("HEAD"))
    private void left2mine$sampler(CallbackInfoReturnable<ProgramSamplers> callback) {
        SamplerHolder holder = (SamplerHolder) this;
        // The flag stops the sampler being added a second time if build runs again on the same
        // builder; the cast relies on the builder implementing SamplerHolder.
        if (!left2mine$added && holder.hasSampler("L2MIrisShadowMap")) {
            holder.addDynamicSampler(FlashlightShadows::depthTexture, "L2MIrisShadowMap");
            left2mine$added = true;
        }
    }
}
