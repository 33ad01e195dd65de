/*
 * After a Sodium GlProgram is bound, uploads the flashlight uniforms and sets the L2MDepthPass
 * float to 1 while FlashlightShadows is drawing and 0 otherwise. The helper and the uniform
 * location are looked up on the first bind and cached on the program instance.
 */
package net.alnolia.left2mine.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.alnolia.left2mine.client.FlashlightShadows;
import net.alnolia.left2mine.client.FlashlightUniforms;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.GlProgram", remap = false)
public abstract class SodiumProgramMixin {
    @Unique
    private FlashlightUniforms left2mine$light;

    /**
     * Location of L2MDepthPass, which glGetUniformLocation reports as -1 when the shader has no
     * active uniform by that name.
     */
    @Unique
    private int left2mine$depth;

    @Inject(method = "bind", at = @At("TAIL"))
    private void left2mine$upload(CallbackInfo callback) {
        if (left2mine$light == null) {
            int program = ((GlProgram) (Object) this).handle();
            left2mine$light = new FlashlightUniforms(program);
            left2mine$depth = GL20.glGetUniformLocation(program, "L2MDepthPass");
        }
        left2mine$light.upload();
        // Written after bind because glUniform targets the current program; a negative location
        // skips the write.
        if (left2mine$depth >= 0) {
            GL20.glUniform1f(left2mine$depth, FlashlightShadows.drawing() ? 1F : 0F);
        }
    }
}
