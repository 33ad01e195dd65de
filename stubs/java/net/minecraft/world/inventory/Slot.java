// Stand-in for Minecraft Slot: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /**
     * Unlike the game's Slot.set, this does not call setChanged afterwards.
     */
    public void set(final ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean mayPlace(final ItemStack stack) {
        return true;
    }

    public ItemStack remove(final int amount) {
        final ItemStack taken = getItem().split(amount);
        if (getItem().isEmpty()) {
            set(ItemStack.EMPTY);
        }
        return taken;
    }
}
