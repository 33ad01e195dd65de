/*
 * Hooks the end of Iris's Program.use so each bind of the program calls upload on a
 * FlashlightUniforms helper. The helper is built once, lazily on the first bind, from the
 * program's GL id and then cached on the program instance for every later bind.
 */
package net.alnolia.left2mine.mixin.client.iris;

import net.irisshaders.iris.gl.program.Program;
import net.alnolia.left2mine.client.FlashlightUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.Program", remap = false)
public abstract class IrisDeferredProgramMixin {
    @Unique
    private FlashlightUniforms left2mine$light;

    @Inject(method = "use", at = @At("TAIL"))
    private void left2mine$upload(CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a Program subtype at
        // compile time.
        if (left2mine$light == null) {
            left2mine$light = new FlashlightUniforms(
                ((Program) (Object) this).getProgramId(),
                "L2MIris",
                false
            );
        }
        left2mine$light.upload();
    }
}
