// Stand-in for Minecraft ModelManager: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final TextureManager textureManager;
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    /**
     * Nothing fills this map in the stub, so getModel always returns the missing model; the game
     * fills it by baking models on reload.
     */
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BakedModel missingModel;
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);

    public ModelManager(final TextureManager textureManager) {
        this.textureManager = textureManager;
        final TextureAtlasSprite missing = getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(MissingTextureAtlasSprite.getLocation());
        missingModel = new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(final BlockState state, final Direction direction, final RandomSource random) {
                // The game's missing model is a textured cube; this one has no quads.
                return List.of();
            }

            @Override
            public boolean useAmbientOcclusion() { return true; }

            @Override
            public boolean isCustomRenderer() { return false; }

            @Override
            public TextureAtlasSprite getParticleIcon() { return missing; }

            @Override
            public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
        };
    }

    public BakedModel getModel(final ModelResourceLocation modelLocation) {
        return bakedRegistry.getOrDefault(modelLocation, missingModel);
    }

    public BakedModel getMissingModel() { return missingModel; }

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }

    public TextureAtlas getAtlas(final ResourceLocation location) {
        return atlases.computeIfAbsent(location, key -> {
            final TextureAtlas atlas = new TextureAtlas(key);
            textureManager.register(key, atlas);
            return atlas;
        });
    }
}
