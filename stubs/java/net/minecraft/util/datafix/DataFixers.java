// Stand-in for Minecraft DataFixers: only the members this mod calls.
package net.minecraft.util.datafix;

import com.google.gson.JsonObject;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

public class DataFixers {
    private static final int FLATTENING_VERSION = 1451;
    private static final int COMPONENTS_VERSION = 3837;
    private static final DataFixer DATA_FIXER = new DataFixer() {
        @Override public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            // Only item stacks are rewritten, and only by fixItemStack; every other type comes
            // back unchanged, unlike Minecraft's full chain of fixes.
            if (type != References.ITEM_STACK || version >= newVersion) return input;
            Tag fixed = fixItemStack(input.getOps().convertTo(NbtOps.INSTANCE, input.getValue()), version, newVersion);
            return new Dynamic<>(input.getOps(), NbtOps.INSTANCE.convertTo(input.getOps(), fixed));
        }
    };

    public static DataFixer getDataFixer() {
        return DATA_FIXER;
    }

    private static Tag fixItemStack(Tag value, int version, int newVersion) {
        // Only the move to components is imitated, carrying over id, count, damage, unbreakable,
        // name, lore and the remaining tag data.
        if (!(value instanceof CompoundTag old) || version >= COMPONENTS_VERSION || newVersion < COMPONENTS_VERSION) return value;
        CompoundTag item = new CompoundTag();
        item.putString("id", old.getString("id"));
        item.putInt("count", old.contains("Count", Tag.TAG_ANY_NUMERIC) ? old.getInt("Count") : 1);
        CompoundTag tag = old.getCompound("tag").copy();
        CompoundTag components = new CompoundTag();
        int damage = version < FLATTENING_VERSION ? old.getShort("Damage") : tag.getInt("Damage");
        tag.remove("Damage");
        if (damage > 0) components.putInt("minecraft:damage", damage);
        if (tag.getBoolean("Unbreakable")) components.put("minecraft:unbreakable", new CompoundTag());
        tag.remove("Unbreakable");
        CompoundTag display = tag.getCompound("display");
        if (display.contains("Name", Tag.TAG_STRING)) {
            String name = display.getString("Name");
            components.putString("minecraft:custom_name", version < FLATTENING_VERSION ? text(name) : name);
            display.remove("Name");
        }
        if (display.contains("Lore", Tag.TAG_LIST)) {
            ListTag lore = new ListTag();
            for (Tag line : display.getList("Lore", Tag.TAG_STRING)) {
                lore.add(StringTag.valueOf(version < FLATTENING_VERSION ? text(line.getAsString()) : line.getAsString()));
            }
            components.put("minecraft:lore", lore);
            display.remove("Lore");
        }
        if (tag.contains("display") && display.isEmpty()) tag.remove("display");
        if (!tag.isEmpty()) components.put("minecraft:custom_data", tag);
        if (!components.isEmpty()) item.put("components", components);
        return item;
    }

    private static String text(String plain) {
        JsonObject json = new JsonObject();
        json.addProperty("text", plain);
        return json.toString();
    }
}
