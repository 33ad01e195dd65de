/*
 * Allocates a framebuffer whose depth attachment is reallocated as a single-level 24-bit depth
 * texture. It then checks the precision the driver actually granted and that the framebuffer is
 * complete. Texture unit 0's binding and the active unit are restored whichever way construction
 * ends, and GL buffers are freed before any error is rethrown.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/** A spot-shadow render target whose depth texture is allocated with at least 24 bits. */
final class FlashlightShadowTarget extends RenderTarget {
    FlashlightShadowTarget(int width, int height) {
        super(true);
        // Saves the active unit and unit 0's 2D binding, which the restore in the finally block
        // needs.
        int activeTexture = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            resize(width, height, Minecraft.ON_OSX);
            GlStateManager._bindTexture(getDepthTextureId());
            // Passing null data allocates storage only; the shadow pass fills it later.
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, null);
            // Limiting the mip range to level 0 makes the texture usable without further levels.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            // Reads back the depth size actually allocated, since a driver can choose a format
            // other than the one requested.
            int bits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE);
            if (bits < 24) throw new IllegalStateException("Shadow depth precision is only " + bits + " bits");
            bindWrite(false);
            // Rebinding the framebuffer before checking its status validates the reallocated depth
            // attachment.
            checkStatus();
        } catch (RuntimeException throwable) {
            // Frees the framebuffer and its textures so a failed construction does not leave GL
            // objects behind.
            destroyBuffers();
            throw throwable;
        } finally {
            GlStateManager._bindTexture(previousTexture);
            GlStateManager._activeTexture(activeTexture);
        }
    }
}
