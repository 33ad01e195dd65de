// Stand-in for Mojang GlStateManager: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

public class GlStateManager {
    private static int activeTexture;
    private static int nextName = 1;

    /**
     * Hands out 1, 2, 3 and onward from one counter shared with glCreateProgram, where Minecraft
     * asks OpenGL for new names.
     */
    public static int _genTexture() {
        return nextName++;
    }

    public static int glCreateProgram() {
        return nextName++;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture - 33984;
    }

    public static int _getActiveTexture() {
        return activeTexture + 33984;
    }

    public static void _bindTexture(int texture) {
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, IntBuffer pixels) {
    }

    public static void _texParameter(int target, int parameter, int value) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA,
        SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }
}
