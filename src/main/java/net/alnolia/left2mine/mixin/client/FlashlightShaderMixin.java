/*
 * Wires flashlight and shadow data into shader programs. When a shader instance is created, its
 * resource provider is wrapped by FlashlightShaders, unless the system property
 * left2mine.profile.disableFlashlightShaders is true. On each apply, the uniform locations are
 * looked up once per instance and cached in fields. They are then passed to FlashlightClient and
 * FlashlightShadows for upload. A program without the L2MFlashlight uniform caches -1 and skips
 * uploads on every later apply.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.alnolia.left2mine.client.FlashlightClient;
import net.alnolia.left2mine.client.FlashlightShaders;
import net.alnolia.left2mine.client.FlashlightShadows;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds flashlight uniforms to compatible world shaders. */
@Mixin(net.minecraft.client.renderer.ShaderInstance.class)
public abstract class FlashlightShaderMixin {
    /**
     * After lookup this holds -1 when the program lacks the uniform, because glGetUniformLocation
     * returns -1 for a missing name. Otherwise it holds a valid location.
     */
    @Unique private int left2mine$flashlightLocation = -2;
    /**
     * These are looked up only when the flashlight uniform exists. Otherwise they keep their
     * default of 0 and are never read.
     */
    @Unique private int left2mine$origin, left2mine$shadowMatrix, left2mine$shadowSampler,
        left2mine$shadowEnabled, left2mine$shotLight, left2mine$pointShadow;

    /**
     * Replacing the argument at HEAD means every shader file vanilla reads for this instance comes
     * through the wrapped provider.
     */
    @ModifyVariable(method = "getOrCreate", at = @At("HEAD"), argsOnly = true)
    private static ResourceProvider left2mine$materials(ResourceProvider resources) {
        // Boolean.getBoolean is true only when the property is set to the text true, ignoring
        // case.
        if (Boolean.getBoolean("left2mine.profile.disableFlashlightShaders")) return resources;
        return FlashlightShaders.wrap(resources);
    }

    @Inject(method = "apply", at = @At("TAIL"))
    private void left2mine$light(CallbackInfo callback) {
        // -2 marks uniform locations that have not been looked up yet.
        if (left2mine$flashlightLocation == -2) {
            var shader = (net.minecraft.client.renderer.ShaderInstance) (Object) this;
            int program = shader.getId();
            left2mine$flashlightLocation = GL20.glGetUniformLocation(program, "L2MFlashlight");
            if (left2mine$flashlightLocation >= 0) {
                left2mine$origin = GL20.glGetUniformLocation(program, "L2MLightOrigin");
                left2mine$shadowMatrix = GL20.glGetUniformLocation(program, "L2MShadowMatrix[0]");
                left2mine$shotLight = GL20.glGetUniformLocation(program, "L2MShotLight");
                left2mine$pointShadow = GL20.glGetUniformLocation(program, "L2MPointShadow");
                left2mine$shadowSampler = GL20.glGetUniformLocation(program, "L2MShadowMap");
                left2mine$shadowEnabled = GL20.glGetUniformLocation(program, "L2MShadowEnabled");
            }
        }
        // Uploads happen at TAIL, after vanilla apply has bound this program, so the uniform calls
        // target it.
        if (left2mine$flashlightLocation >= 0) {
            FlashlightClient.upload(left2mine$flashlightLocation, left2mine$shotLight);
            FlashlightShadows.upload(left2mine$origin, left2mine$shadowMatrix,
                left2mine$shadowSampler, left2mine$shadowEnabled, left2mine$pointShadow);
        }
    }

}
