/*
 * While FlashlightShadows reports it is drawing, Iris's pipeline lookup returns null, so callers
 * of getPipelineNullable see no active pipeline during that pass.
 */
package net.alnolia.left2mine.mixin.client.iris;

import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.alnolia.left2mine.client.FlashlightShadows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.PipelineManager", remap = false)
public abstract class IrisPipelineMixin {
    @Inject(method = "getPipelineNullable", at = @At("HEAD"), cancellable = true)
    private void left2mine$depth(CallbackInfoReturnable<WorldRenderingPipeline> callback) {
        // Checked at HEAD and cancelled there, so the real lookup is skipped in that state and
        // runs normally otherwise.
        if (FlashlightShadows.drawing()) {
            callback.setReturnValue(null);
        }
    }
}
