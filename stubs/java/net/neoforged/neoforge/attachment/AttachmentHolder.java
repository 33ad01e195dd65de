// Stand-in for NeoForge AttachmentHolder: only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Base of the host's attachment holders (entities, chunks, levels); serialized under ATTACHMENTS_NBT_KEY. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";
    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentHolder.class);
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValueSupplier.get());
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }

    /** The serializable attachments, or null when there are none. */
    protected final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> write(tag, type, value));
        return tag.isEmpty() ? null : tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> void write(CompoundTag tag, AttachmentType<T> type, Object value) {
        ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (type.codec != null && id != null) tag.put(id.toString(), type.codec.encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow());
    }

    protected final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.codec == null) LOGGER.error("Unknown or unserializable attachment type {}, skipping it", key);
            else read(type, tag.get(key));
        }
    }

    private <T> void read(AttachmentType<T> type, Tag tag) {
        attachments.put(type, type.codec.parse(NbtOps.INSTANCE, tag).getOrThrow());
    }
}
