// Stand-in for Minecraft MobEffect: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(final MobEffectCategory category, final int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean applyEffectTick(final LivingEntity entity, final int amplifier) {
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(final int duration, final int amplifier) {
        return false;
    }

    public void onEffectAdded(final LivingEntity entity, final int amplifier) {
    }

    public MobEffect addAttributeModifier(final Holder<Attribute> attribute, final ResourceLocation id,
            final double amount, final AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    public void removeAttributeModifiers(final AttributeMap attributes) {
        attributeModifiers.forEach((attribute, modifier) -> {
            final AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
            }
        });
    }

    public void addAttributeModifiers(final AttributeMap attributes, final int amplifier) {
        attributeModifiers.forEach((attribute, modifier) -> {
            final AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
                instance.addPermanentModifier(new AttributeModifier(modifier.id(), modifier.amount() * (amplifier + 1),
                        modifier.operation()));
            }
        });
    }
}
