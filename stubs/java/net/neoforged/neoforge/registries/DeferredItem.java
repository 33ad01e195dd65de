// Stand-in for NeoForge DeferredItem: only the members this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<? extends Registry<Item>> registryKey, ResourceKey<Item> key) {
        super(registryKey, key);
    }

    public static <T extends Item> DeferredItem<T> createItem(ResourceKey<Item> key) {
        return new DeferredItem<>(Registries.ITEM, key);
    }

    @Override
    public Item asItem() {
        return get();
    }
}
