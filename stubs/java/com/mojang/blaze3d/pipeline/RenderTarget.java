// Stand-in for Mojang RenderTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        depthBufferId = -1;
        colorTextureId = -1;
        frameBufferId = -1;
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        // Ids come from the stub's counter and no GL framebuffer or texture is made, unlike
        // Minecraft, which creates them through OpenGL.
        frameBufferId = GlStateManager._genTexture();
        colorTextureId = GlStateManager._genTexture();
        if (useDepth) depthBufferId = GlStateManager._genTexture();
    }

    public void checkStatus() {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
