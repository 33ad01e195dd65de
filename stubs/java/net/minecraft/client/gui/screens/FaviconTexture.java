// Stand-in for Minecraft FaviconTexture: only the members this mod calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.Locale;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class FaviconTexture implements AutoCloseable {
    private final TextureManager textureManager;
    private final ResourceLocation textureLocation;
    private DynamicTexture texture;
    private boolean closed;

    private FaviconTexture(final TextureManager textureManager, final ResourceLocation textureLocation) {
        this.textureManager = textureManager;
        this.textureLocation = textureLocation;
    }

    public static FaviconTexture forWorld(final TextureManager textureManager, final String worldName) {
        // The game's path also carries a hash of the raw world name, so names that differ only in
        // case or replaced characters map to separate locations there but share one here.
        return new FaviconTexture(textureManager, ResourceLocation.withDefaultNamespace("worlds/"
                + worldName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_") + "/icon"));
    }

    public void upload(final NativeImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            image.close();
            throw new IllegalArgumentException("Icon must be 64x64, but was " + image.getWidth() + "x" + image.getHeight());
        }
        if (closed) throw new IllegalStateException("Icon already closed");
        if (texture == null) {
            texture = new DynamicTexture(image);
        } else {
            texture.setPixels(image);
            texture.upload();
        }
        textureManager.register(textureLocation, texture);
    }

    public void clear() {
        if (texture != null) texture.close();
        texture = null;
    }

    public ResourceLocation textureLocation() { return textureLocation; }

    @Override
    public void close() {
        clear();
        closed = true;
    }
}
