// Stand-in for Minecraft ArmorStand: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final NonNullList<ItemStack> slots = NonNullList.withSize(EquipmentSlot.values().length, ItemStack.EMPTY);

    public ArmorStand(final EntityType<? extends ArmorStand> type, final Level level) {
        super(type, level);
    }

    public ArmorStand(final Level level, final double x, final double y, final double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    @Override
    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return slots.get(slot.ordinal());
    }

    @Override
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        // Minecraft also calls onEquipItem here, which can play an equip sound; this stub only
        // stores the stack.
        slots.set(slot.ordinal(), stack);
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
