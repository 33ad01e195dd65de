// Stand-in for Minecraft AttributeMap: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(final AttributeSupplier supplier) {
        for (final Holder<Attribute> holder : supplier.holders.values()) {
            // The no-op callback means changes are never tracked here, whereas Minecraft's map
            // records modified instances so they can be synced.
            attributes.put(holder.value(), supplier.create(holder, instance -> {
            }));
        }
    }

    public AttributeInstance getInstance(final Holder<Attribute> attribute) {
        return attributes.get(attribute.value());
    }

    public boolean hasAttribute(final Holder<Attribute> attribute) {
        return getInstance(attribute) != null;
    }

    public double getValue(final Holder<Attribute> attribute) {
        final AttributeInstance instance = getInstance(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        }
        return instance.getValue();
    }

    public double getBaseValue(final Holder<Attribute> attribute) {
        final AttributeInstance instance = getInstance(attribute);
        // A missing attribute falls back to its default here; Minecraft throws
        // IllegalArgumentException.
        return instance == null ? attribute.value().getDefaultValue() : instance.getBaseValue();
    }

    public ListTag save() {
        final ListTag list = new ListTag();
        for (final AttributeInstance instance : attributes.values()) {
            final CompoundTag tag = new CompoundTag();
            // Uses the description id and operation ordinal; Minecraft writes the registry id and
            // operation name.
            tag.putString("id", instance.getAttribute().value().getDescriptionId());
            tag.putDouble("base", instance.getBaseValue());
            final ListTag modifiers = new ListTag();
            for (final AttributeModifier modifier : instance.permanentModifiers().values()) {
                final CompoundTag entry = new CompoundTag();
                entry.putString("id", modifier.id().toString());
                entry.putDouble("amount", modifier.amount());
                entry.putInt("operation", modifier.operation().ordinal());
                modifiers.add(entry);
            }
            tag.put("modifiers", modifiers);
            list.add(tag);
        }
        return list;
    }

    public void load(final ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag tag = list.getCompound(i);
            for (final AttributeInstance instance : attributes.values()) {
                if (!instance.getAttribute().value().getDescriptionId().equals(tag.getString("id"))) {
                    continue;
                }
                instance.setBaseValue(tag.getDouble("base"));
                final ListTag modifiers = tag.getList("modifiers", Tag.TAG_COMPOUND);
                for (int j = 0; j < modifiers.size(); j++) {
                    final CompoundTag entry = modifiers.getCompound(j);
                    final ResourceLocation id = ResourceLocation.parse(entry.getString("id"));
                    instance.removeModifier(id);
                    instance.addPermanentModifier(new AttributeModifier(id, entry.getDouble("amount"),
                            AttributeModifier.Operation.values()[entry.getInt("operation")]));
                }
            }
        }
    }
}
