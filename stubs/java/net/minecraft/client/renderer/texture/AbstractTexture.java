// Stand-in for Minecraft AbstractTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    /**
     * Resets the id only; the game also deletes the GL texture.
     */
    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
