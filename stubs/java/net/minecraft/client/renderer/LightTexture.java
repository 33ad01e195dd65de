// Stand-in for Minecraft LightTexture: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    private final DynamicTexture lightTexture;
    private final NativeImage lightPixels;

    /**
     * Both arguments are ignored here, whereas the game uses them to register the light map and to
     * read the light settings.
     */
    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
        lightTexture = new DynamicTexture(16, 16, false);
        lightPixels = lightTexture.getPixels();
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    @Override
    public void close() {
        lightTexture.close();
    }
}
