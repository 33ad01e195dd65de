// Stand-in for Minecraft TextureManager: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /**
     * The resource provider is ignored, so textures are never loaded from it as the game's manager
     * loads them on register.
     */
    public TextureManager(ResourceProvider resourceManager) {
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        final AbstractTexture previous = byPath.put(path, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            texture = new SimpleTexture(path);
            register(path, texture);
        }
        return texture;
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public void release(ResourceLocation path) {
        final AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
