/*
 * Hooks the end of Iris's ExtendedShader.apply so each time the shader is applied, a
 * FlashlightUniforms helper uploads to it. The helper is created on the first apply from the
 * ShaderInstance id and reused afterwards.
 */
package net.alnolia.left2mine.mixin.client.iris;

import net.minecraft.client.renderer.ShaderInstance;
import net.alnolia.left2mine.client.FlashlightUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class IrisEntityShaderMixin {
    @Unique
    private FlashlightUniforms left2mine$light;

    @Inject(method = "apply", at = @At("TAIL"))
    private void left2mine$upload(CallbackInfo callback) {
        // Built once per shader instance, so the lookup cost is paid only on the first apply.
        if (left2mine$light == null) {
            left2mine$light = new FlashlightUniforms(
                ((ShaderInstance) (Object) this).getId(),
                "L2MIris",
                false
            );
        }
        left2mine$light.upload();
    }
}
