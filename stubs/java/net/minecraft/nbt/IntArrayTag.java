// Stand-in for Minecraft IntArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) output.writeInt(value);
    }

    @Override public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override public byte getElementType() {
        return TAG_INT;
    }

    @Override public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override public int size() {
        return data.length;
    }

    @Override public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override public void add(int index, IntTag tag) {
        int[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        grown[index] = tag.getAsInt();
        data = grown;
    }

    @Override public IntTag remove(int index) {
        int old = data[index];
        int[] shrunk = new int[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return IntTag.valueOf(old);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) builder.append(i == 0 ? "" : ",").append(data[i]).append("");
        return builder.append(']').toString();
    }
}
