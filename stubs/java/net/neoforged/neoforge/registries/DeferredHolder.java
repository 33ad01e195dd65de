// Stand-in for NeoForge DeferredHolder: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return new DeferredHolder<>(registryKey, ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        bind();
        return (T) Objects.requireNonNull(holder, () -> "Trying to access unbound value: " + key).value();
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        bind();
        return holder == null ? Stream.empty() : holder.tags();
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        if (holder != null) return;
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(registryKey.location());
        if (registry != null) holder = registry.getHolder(key).orElse(null);
    }

    /** The registry's own holder once bound (NeoForge's Holder.getDelegate), for code that keys maps by holder. */
    public Holder<R> getDelegate() {
        bind();
        return holder == null ? this : holder;
    }

    // Equal to any holder of the same key, as in NeoForge.
    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof Holder<?> h && h.unwrapKey().filter(key::equals).isPresent();
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
