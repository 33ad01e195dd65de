/*
 * Draws the flashlight texture as a camera-relative quad aimed along the flashlight direction, and
 * blends it so it multiplies the scene already drawn. Its strength follows how dark the player's
 * block is, eased over time, and a second pass is added as darkness grows. Any render state
 * changed for the draw is restored in a finally block.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlashlightOverlay {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("left2mine", "textures/gui/flashlight.png");
    /** 0 is blinding daylight and 15 is torch-dark; eased toward the player's current light level. */
    private static float darkness;
    /**
     * Zero means no eased value exists yet; resetting it while the overlay is off makes the next
     * activation snap straight to the target darkness.
     */
    private static long previousFrame;

    @SuppressWarnings("deprecation")
    public static void render() {
        if (!FlashlightClient.overlayActive()) {
            previousFrame = 0L;
            return;
        }
        var minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        // A block light of 11, for example, gives a target darkness of 4.
        float target = 15 - minecraft.level.getMaxLocalRawBrightness(minecraft.player.blockPosition());
        if (previousFrame == 0L) darkness = target;
        else darkness = Mth.approach(darkness, target, Math.min(0.1f, (now - previousFrame) / 1_000_000_000f) * 3.6f);
        previousFrame = now;
        // Ranges from 0.25 at darkness 0 up to 1.0 at darkness 15.
        float alpha = 0.25f + darkness * 0.05f;
        // Turns the quad's forward axis (-Z) toward the flashlight direction.
        var rotation = new Quaternionf().rotationTo(new Vector3f(0f, 0f, -1f), FlashlightClient.direction());
        var modelView = RenderSystem.getModelViewStack();
        var previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        modelView.pushMatrix();
        try {
            // With an identity model-view, only the projection places the quad, so it stays fixed
            // to the camera.
            modelView.identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            // Output colour = scene * (texture colour + alpha); the destination alpha is kept.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, TEXTURE);
            // The first pass is scaled by darkness and disappears in daylight; at darkness 6, for
            // example, alpha is 0.55 and the first pass draws at 0.22.
            draw(rotation, alpha * darkness / 15f);
            draw(rotation, alpha);
        } finally {
            // Runs even if drawing throws, so later rendering never inherits this blend, depth or
            // shader state.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.setShader(() -> previousShader);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void draw(Quaternionf rotation, float alpha) {
        // A zero-alpha pass would leave the scene unchanged, so it is skipped.
        if (alpha <= 0f) return;
        var builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // A square 1.3 units wide at depth 1, with v flipped so the texture's top row is at the
        // top of the quad.
        vertex(builder, rotation, -0.65f, -0.65f, 0f, 1f, alpha);
        vertex(builder, rotation, 0.65f, -0.65f, 1f, 1f, alpha);
        vertex(builder, rotation, 0.65f, 0.65f, 1f, 0f, alpha);
        vertex(builder, rotation, -0.65f, 0.65f, 0f, 0f, alpha);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void vertex(BufferBuilder builder, Quaternionf rotation,
                               float x, float y, float u, float v, float alpha) {
        var point = new Vector3f(x, y, -1f).rotate(rotation);
        builder.addVertex(point.x, point.y, point.z).setUv(u, v).setColor(1f, 1f, 1f, alpha);
    }

    private FlashlightOverlay() {}
}
