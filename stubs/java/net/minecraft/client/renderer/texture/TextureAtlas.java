// Stand-in for Minecraft TextureAtlas: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Sprites are placed on demand in 16 pixel cells, 64 to a row; no image is stitched. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int CELL = 16;
    private static final int ROW = 64;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Unknown names get a new cell here; the game returns the missing sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.computeIfAbsent(name, key -> {
            final int index = texturesByName.size();
            return new TextureAtlasSprite(location, new SpriteContents(key, CELL, CELL), CELL * ROW, CELL * ROW,
                    index % ROW * CELL, index / ROW * CELL);
        });
    }
}
