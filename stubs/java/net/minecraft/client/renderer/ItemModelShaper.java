// Stand-in for Minecraft ItemModelShaper: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    private final ModelManager modelManager;

    public ItemModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getItemModel(ItemStack stack) {
        return getItemModel(stack.getItem());
    }

    /**
     * Queries the model manager on each call, whereas the game reads a per-item cache rebuilt on
     * reload.
     */
    public BakedModel getItemModel(Item item) {
        return modelManager.getModel(new ModelResourceLocation(BuiltInRegistries.ITEM.getKey(item), "inventory"));
    }

    public ModelManager getModelManager() {
        return modelManager;
    }
}
