package net.alnolia.left2mine.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The block states of one saved chunk section (data version 2836 and later), unpacked to 4096
 * palette indices in y-z-x order (index = (y * 16 + z) * 16 + x) so single blocks can be read
 * and replaced before the section is packed again.
 */
public final class ModernSection {
    private static final int SIZE = 4096;
    private final CompoundTag section;
    private final List<CompoundTag> palette = new ArrayList<>();
    private final int[] entries = new int[SIZE];

    /** A section without block states (only its Y, say) reads as all air. */
    public ModernSection(CompoundTag section) {
        this.section = section;
        CompoundTag states = section.getCompound("block_states");
        for (Tag entry : states.getList("palette", Tag.TAG_COMPOUND)) palette.add((CompoundTag) entry);
        if (palette.isEmpty()) {
            CompoundTag air = new CompoundTag();
            air.putString("Name", "minecraft:air");
            palette.add(air);
        }
        long[] data = states.getLongArray("data");
        // With one state, or with no data, every entry stays 0, which is the palette's first
        // state.
        if (palette.size() == 1 || data.length == 0) return;
        int bits = bits(palette.size());
        int perLong = 64 / bits;
        // The length must be exactly what packing 4096 entries at perLong per long gives, rounded
        // up; a palette of 17 needs 5 bits, 12 entries per long, so 342 longs.
        if (data.length != (SIZE + perLong - 1) / perLong) {
            throw new IllegalArgumentException("Block state data of section " + section.getByte("Y")
                    + " has " + data.length + " longs for a palette of " + palette.size());
        }
        long mask = (1L << bits) - 1L;
        for (int index = 0; index < SIZE; index++) {
            // Entries sit from the low bits up, and the top 64 % bits bits of each long stay
            // unused.
            int value = (int) (data[index / perLong] >>> (index % perLong * bits) & mask);
            // An index past the palette would be read as air by the game; it is kept as air here.
            entries[index] = value < palette.size() ? value : 0;
        }
    }

    /** Entries never span two longs; a palette of up to 16 states still uses 4 bits each. */
    private static int bits(int size) {
        // The width fits size - 1 but never drops below 4. For example, 5 states need 3 bits and
        // get 4, and 17 states need 5.
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(size - 1));
    }

    /** The state at index as {Name, Properties}. */
    public CompoundTag get(int index) {
        // This is a copy, so callers cannot change a palette entry in place, which would break the
        // content match in set.
        return palette.get(entries[index]).copy();
    }

    public void set(int index, CompoundTag state) {
        // indexOf compares tags by content, so an equal state reuses its entry. The stored copy
        // keeps later edits of the caller's tag out of the palette.
        int id = palette.indexOf(state);
        if (id < 0) {
            id = palette.size();
            palette.add(state.copy());
        }
        entries[index] = id;
    }

    /** Writes block_states back into the section, keeping only the states still in use. */
    public void save() {
        // Ids are renumbered in order of first use, so states no longer used by any block drop
        // out, and block 0's state gets id 0.
        Map<Integer, Integer> remap = new HashMap<>();
        ListTag used = new ListTag();
        int[] packed = new int[SIZE];
        for (int index = 0; index < SIZE; index++) {
            int old = entries[index];
            Integer id = remap.get(old);
            if (id == null) {
                id = used.size();
                remap.put(old, id);
                used.add(palette.get(old).copy());
            }
            packed[index] = id;
        }
        CompoundTag states = new CompoundTag();
        states.put("palette", used);
        // A single state needs no data, as in the game's own saves.
        if (used.size() > 1) {
            int bits = bits(used.size());
            int perLong = 64 / bits;
            long[] data = new long[(SIZE + perLong - 1) / perLong];
            for (int index = 0; index < SIZE; index++) {
                data[index / perLong] |= (long) packed[index] << (index % perLong * bits);
            }
            states.putLongArray("data", data);
        }
        section.put("block_states", states);
    }
}
