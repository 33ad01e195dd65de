/*
 * After Iris's include processor returns the lines of a shader pack file, rewrites them through
 * ShaderPackFlashlight when it accepts that file's path. The lines are joined with newlines,
 * patched as one string, and split back into an immutable list only when the patch changed
 * something.
 */
package net.alnolia.left2mine.mixin.client.iris;

import com.google.common.collect.ImmutableList;

import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.alnolia.left2mine.client.compat.ShaderPackFlashlight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.include.IncludeProcessor", remap = false)
public abstract class IrisIncludeMixin {
    @Inject(
        method = "process",
        at = @At("RETURN"),
        cancellable = true
    )
    private void left2mine$lighting(AbsolutePackPath path, CallbackInfoReturnable<ImmutableList<String>> callback) {
        // Null results and paths that ShaderPackFlashlight rejects pass through untouched.
        if (callback.getReturnValue() == null || !ShaderPackFlashlight.accepts(path.getPathString())) {
            return;
        }

        String source = String.join("\n", callback.getReturnValue());
        String patched = ShaderPackFlashlight.patch(path.getPathString(), source);
        // An unchanged result keeps the original list rather than replacing it with a copy.
        if (patched.equals(source)) {
            return;
        }
        callback.setReturnValue(ImmutableList.copyOf(patched.lines().toList()));
    }
}
