// Stand-in for NeoForge NeoForgeRegistries: only the members this mod calls.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = root(new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types")),
            Lifecycle.stable()));

    // NeoForge's own registries sit in the root registry beside the vanilla ones.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> root(Registry<T> registry) {
        Registry.register((Registry) BuiltInRegistries.REGISTRY, registry.key().location(), registry);
        return registry;
    }

    private NeoForgeRegistries() {
    }
}
