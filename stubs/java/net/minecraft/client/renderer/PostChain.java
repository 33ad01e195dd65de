// Stand-in for Minecraft PostChain: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** The chain's passes are not read: nothing is drawn, so only its name is kept. */
public class PostChain implements AutoCloseable {
    private final String name;

    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget,
            ResourceLocation name) throws IOException {
        // Nothing is read, so a missing chain never throws, unlike Minecraft.
        this.name = name.toString();
    }

    public final String getName() {
        return name;
    }

    public void resize(int width, int height) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
