package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ViewArea;
import net.alnolia.left2mine.client.FlashlightClient;
import net.alnolia.left2mine.client.FlashlightOverlay;
import net.alnolia.left2mine.client.FlashlightShadows;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frames the flashlight around world rendering: its lighting state is set before the first world
 * shader binds, the shadow depth is drawn before the first terrain layer samples it, and the
 * lighting is switched off again before the hand and the GUI.
 */
@Mixin(LevelRenderer.class)
public abstract class FlashlightWorldMixin {
    /**
     * This is handed to the shadow pass. With Sodium the pass draws Sodium's sections instead.
     */
    @Shadow
    private ViewArea viewArea;

    /**
     * HEAD is before any world shader binds in renderLevel, so all of them see the flashlight
     * state.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void left2mine$beginWorld(DeltaTracker delta, boolean outline, Camera camera, GameRenderer renderer,
            LightTexture light, Matrix4f view, Matrix4f projection, CallbackInfo callback) {
        FlashlightClient.beginWorld(delta.getGameTimeDeltaPartialTick(true));
    }

    /**
     * The sections are compiled by now. With Sodium the pass draws Sodium's sections instead of
     * the view area's.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE", ordinal = 0, target =
            "Lnet/minecraft/client/renderer/LevelRenderer;renderSectionLayer(Lnet/minecraft/client/renderer/RenderType;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V"))
    private void left2mine$shadows(DeltaTracker delta, boolean outline, Camera camera, GameRenderer renderer,
            LightTexture light, Matrix4f view, Matrix4f projection, CallbackInfo callback) {
        // ordinal 0 is the first renderSectionLayer call, so the depth exists before any terrain
        // layer samples it.
        FlashlightShadows.render(viewArea, camera, view, projection, delta);
    }

    /**
     * The simple overlay is laid over the finished world while the world projection is still
     * loaded.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void left2mine$endWorld(DeltaTracker delta, boolean outline, Camera camera, GameRenderer renderer,
            LightTexture light, Matrix4f view, Matrix4f projection, CallbackInfo callback) {
        // The overlay must come first, while the state from beginWorld is still set. endWorld then
        // clears it before the hand and the GUI.
        FlashlightOverlay.render();
        FlashlightClient.endWorld();
    }
}
