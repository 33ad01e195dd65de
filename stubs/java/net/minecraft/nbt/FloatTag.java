// Stand-in for Minecraft FloatTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import net.minecraft.util.Mth;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        // A new tag is built even for zero here, while Minecraft returns its shared zero instance
        // for 0.0F.
        return new FloatTag(data);
    }

    @Override public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override public byte getId() {
        return TAG_FLOAT;
    }

    @Override public FloatTag copy() {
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
        return data;
    }

    @Override public Number getAsNumber() {
        return data;
    }

    @Override public String toString() {
        return data + "f";
    }
}
