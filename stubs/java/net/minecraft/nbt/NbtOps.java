// Stand-in for Minecraft NbtOps: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @SuppressWarnings("unchecked")
    @Override public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        // Target ops other than NbtOps throw here, unlike Minecraft, which converts the tag into
        // that format.
        if (outOps instanceof NbtOps) return (U) input.copy();
        throw new IllegalArgumentException("Only NBT data is known to this host: " + outOps);
    }

    @Override public String toString() {
        return "NBT";
    }
}
