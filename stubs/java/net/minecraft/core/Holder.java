// Stand-in for Minecraft Holder: only the members this mod calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    default boolean is(ResourceLocation location) {
        return unwrapKey().map(key -> key.location().equals(location)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override public Stream<TagKey<T>> tags() {
            return Stream.of();
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * In this stub, a Reference made by register has an empty tag set, so tags() yields an
         * empty stream before bindTags runs; Minecraft instead throws an IllegalStateException
         * when a reference's tags are read before they are bound.
         */
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override public T value() {
            return value;
        }

        @Override public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
