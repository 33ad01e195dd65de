// Stand-in for Minecraft LongArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }

    @Override public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override public byte getElementType() {
        return TAG_LONG;
    }

    @Override public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override public int size() {
        return data.length;
    }

    @Override public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override public void add(int index, LongTag tag) {
        long[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsLong();
        data = grown;
    }

    @Override public LongTag remove(int index) {
        long old = data[index];
        long[] shrunk = new long[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return LongTag.valueOf(old);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof LongArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) builder.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return builder.append(']').toString();
    }
}
