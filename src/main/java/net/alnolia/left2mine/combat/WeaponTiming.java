/*
 * Keeps, in the actor's persistent data, the item id and selected slot last seen in the main hand,
 * plus the game tick from which that weapon may be used. Both tick and ready call observe first,
 * so the record follows the current hand before anything is read. A change of item id or slot
 * pushes the ready tick to now plus the deploy delay of a gun's ammo spec or a melee spec. The
 * first observation, including the one after clear, makes the weapon ready at once.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.alnolia.left2mine.bot.SurvivorActor;

/** Tracks weapon deploy delay in the actor's persistent data rather than in item NBT. */
public final class WeaponTiming {
    private static final String ITEM = "left2mineEquippedItem";
    private static final String SLOT = "left2mineEquippedSlot";
    private static final String READY = "left2mineWeaponReadyAt";

    public static void tick(LivingEntity actor) {
        observe(actor, actor.getMainHandItem(), SurvivorActor.selected(actor));
    }

    public static boolean ready(LivingEntity actor) {
        observe(actor, actor.getMainHandItem(), SurvivorActor.selected(actor));
        // Example: switching at tick 100 to a gun whose ammo spec has 20 deploy ticks stores 120,
        // so this is false until tick 120.
        return actor.level().getGameTime() >= actor.getPersistentData().getLong(READY);
    }

    static void observe(LivingEntity actor, ItemStack stack, int slot) {
        CompoundTag data = actor.getPersistentData();
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // With no stored item, nothing counts as a switch, so a fresh or cleared actor gets no
        // deploy delay.
        if (!data.contains(ITEM)) {
            data.putString(ITEM, item);
            data.putInt(SLOT, slot);
            data.putLong(READY, actor.level().getGameTime());
            return;
        }
        // Both slot and item id must match to skip. The same item moved to another slot still
        // restarts the delay.
        if (data.getInt(SLOT) == slot && data.getString(ITEM).equals(item)) return;

        data.putString(ITEM, item);
        data.putInt(SLOT, slot);
        // Items that are neither guns nor melee weapons get zero delay, so they are ready on the
        // current tick.
        int deploy = stack.getItem() instanceof GunItem gun ? gun.spec.ammo.deployTicks()
            : stack.getItem() instanceof MeleeItem melee ? melee.spec.deployTicks() : 0;
        data.putLong(READY, actor.level().getGameTime() + deploy);
    }

    public static long readyAt(LivingEntity actor) { return actor.getPersistentData().getLong(READY); }
    public static void clear(LivingEntity actor) {
        CompoundTag data = actor.getPersistentData();
        data.remove(ITEM); data.remove(SLOT); data.remove(READY);
    }

    private WeaponTiming() {}
}
