// Stand-in for Minecraft DoubleTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import net.minecraft.util.Mth;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        // A new tag is built even for zero here, while Minecraft returns its shared zero instance
        // for 0.0.
        return new DoubleTag(data);
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override public byte getId() {
        return TAG_DOUBLE;
    }

    @Override public DoubleTag copy() {
        return this;
    }

    @Override public long getAsLong() {
        return (long) data;
    }

    @Override public int getAsInt() {
        return Mth.floor(data);
    }

    @Override public short getAsShort() {
        return (short) (Mth.floor(data));
    }

    @Override public byte getAsByte() {
        return (byte) (Mth.floor(data));
    }

    @Override public double getAsDouble() {
        return data;
    }

    @Override public float getAsFloat() {
        return (float) data;
    }

    @Override public Number getAsNumber() {
        return data;
    }

    @Override public String toString() {
        return data + "d";
    }
}
