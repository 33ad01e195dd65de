// Stand-in for Minecraft AttributeSupplier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    final Map<Attribute, Holder<Attribute>> holders;
    private final Map<Attribute, Double> values;

    AttributeSupplier(final Map<Attribute, Holder<Attribute>> holders, final Map<Attribute, Double> values) {
        this.holders = new LinkedHashMap<>(holders);
        this.values = new LinkedHashMap<>(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(final Holder<Attribute> attribute) {
        return values.containsKey(attribute.value());
    }

    /** A fresh instance holding the supplied base value, or null when the attribute is not supplied. */
    AttributeInstance create(final Holder<Attribute> attribute, final java.util.function.Consumer<AttributeInstance> onDirty) {
        final Double base = values.get(attribute.value());
        if (base == null) {
            return null;
        }
        final AttributeInstance instance = new AttributeInstance(holders.get(attribute.value()), onDirty);
        instance.setBaseValue(base);
        return instance;
    }

    public static class Builder {
        private final Map<Attribute, Holder<Attribute>> holders = new LinkedHashMap<>();
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(final Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(final Holder<Attribute> attribute, final double value) {
            holders.put(attribute.value(), attribute);
            values.put(attribute.value(), value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(holders, values);
        }
    }
}
