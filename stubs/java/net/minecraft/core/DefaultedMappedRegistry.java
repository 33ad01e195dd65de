// Stand-in for Minecraft DefaultedMappedRegistry: only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean intrusive) {
        // The intrusive flag is ignored in this stub, unlike Minecraft, which passes it on to the
        // registry.
        super(key, lifecycle);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override public T get(ResourceLocation location) {
        T value = super.get(location);
        return value != null ? value : super.get(defaultKey);
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation location = super.getKey(value);
        return location != null ? location : defaultKey;
    }

    @Override public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : super.get(defaultKey);
    }
}
