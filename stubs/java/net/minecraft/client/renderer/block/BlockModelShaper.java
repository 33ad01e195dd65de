// Stand-in for Minecraft BlockModelShaper: only the members this mod calls.
package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private Map<BlockState, BakedModel> modelByStateCache = Map.of();
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        final BakedModel model = modelByStateCache.get(state);
        return model == null ? modelManager.getMissingModel() : model;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void replaceCache(Map<BlockState, BakedModel> modelByStateCache) {
        this.modelByStateCache = modelByStateCache;
    }
}
