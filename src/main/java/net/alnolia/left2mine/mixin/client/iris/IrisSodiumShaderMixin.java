/*
 * At the end of Iris's SodiumShader.setupState, calls upload on a cached FlashlightUniforms
 * helper. The program id is read from GL_CURRENT_PROGRAM on the first call, so it depends on
 * setupState having bound the program.
 */
package net.alnolia.left2mine.mixin.client.iris;

import net.alnolia.left2mine.client.FlashlightUniforms;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.SodiumShader", remap = false)
public abstract class IrisSodiumShaderMixin {
    @Unique
    private FlashlightUniforms left2mine$light;

    @Inject(method = "setupState", at = @At("TAIL"))
    private void left2mine$upload(CallbackInfo callback) {
        if (left2mine$light == null) {
            left2mine$light = new FlashlightUniforms(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), "L2MIris", false);
        }
        left2mine$light.upload();
    }
}
