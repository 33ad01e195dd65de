// Stand-in for Minecraft MappedRegistry: only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();

    /**
     * This stub drops the lifecycle argument, unlike Minecraft, which keeps it as the registry's
     * lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
    }

    synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
        // Only the location is checked here. A value registered twice under two keys is accepted
        // and overwrites its byValue entry, unlike Minecraft, which also rejects a duplicate
        // value.
        if (byLocation.containsKey(key.location())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        byLocation.put(key.location(), holder);
        byValue.put(value, holder);
        byId.add(holder);
        return holder;
    }

    @Override public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override public T get(ResourceLocation location) {
        Holder.Reference<T> holder = location == null ? null : byLocation.get(location);
        return holder == null ? null : holder.value();
    }

    @Override public T get(ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override public int size() {
        return byId.size();
    }

    @Override public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    @Override public boolean containsKey(ResourceKey<T> key) {
        return byLocation.containsKey(key.location());
    }

    @Override public Set<ResourceLocation> keySet() {
        return new LinkedHashSet<>(byLocation.keySet());
    }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId) entries.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        return entries;
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byLocation.get(key.location()));
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        for (Holder.Reference<T> holder : byId) holder.tags.clear();
        tags.forEach((tag, holders) -> {
            for (Holder<T> holder : holders) if (holder instanceof Holder.Reference<T> reference) reference.tags.add(tag);
        });
    }

    @Override public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    @Override public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
