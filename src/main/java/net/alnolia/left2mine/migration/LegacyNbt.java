package net.alnolia.left2mine.migration;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Strict NBT access for imported chunks: a malformed save fails instead of reading as empty. */
public final class LegacyNbt {
    private LegacyNbt() { }

    /**
     * The list stored under key, itself rather than a copy, so entries added to it end up in the
     * tag. A missing list, or an empty one typed for other elements, is replaced by a new stored
     * list; a value that is not a list of compounds is rejected.
     */
    public static ListTag compoundList(CompoundTag tag, String key) throws IOException {
        // Hands back the stored list itself, so entries that callers add are saved with the chunk.
        Tag value = tag.get(key);
        // An empty list of no element type takes compounds too.
        if (value instanceof ListTag list && (list.getElementType() == Tag.TAG_COMPOUND
                || list.getElementType() == Tag.TAG_END)) return list;
        // Any non-list value, or a non-empty list of other elements, throws. Only an empty list
        // typed for something else is replaced.
        if (value != null && !(value instanceof ListTag empty && empty.isEmpty())) {
            throw new IOException("Legacy NBT entry " + key + " is not a list of compounds");
        }
        ListTag list = new ListTag();
        tag.put(key, list);
        return list;
    }
}
