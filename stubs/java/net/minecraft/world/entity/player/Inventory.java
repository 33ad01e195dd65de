// Stand-in for Minecraft Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SELECTION_SIZE = 9;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(final Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static boolean isHotbarSlot(final int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Merges into matching stacks first (selected, offhand, then the rest), then fills free slots. */
    public boolean add(final ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        final int before = stack.getCount();
        for (final ItemStack existing : preferredStacks()) {
            if (stack.isEmpty()) {
                break;
            }
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable()) {
                final int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            final int free = getFreeSlot();
            if (free < 0) {
                break;
            }
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        // When none of the stack fits, Minecraft empties it and returns true for a creative
        // player; this stub keeps it and returns false.
        return stack.getCount() < before;
    }

    private List<ItemStack> preferredStacks() {
        final java.util.ArrayList<ItemStack> order = new java.util.ArrayList<>();
        order.add(getSelected());
        order.add(offhand.get(0));
        order.addAll(items);
        return order;
    }

    public int countItem(final Item item) {
        int count = 0;
        for (final NonNullList<ItemStack> compartment : compartments) {
            for (final ItemStack stack : compartment) {
                if (stack.is(item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    public void dropAll() {
        for (final NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                final ItemStack stack = compartment.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true, false);
                    compartment.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /** Runs each held stack's inventoryTick. */
    public void tick() {
        for (final NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (!compartment.get(i).isEmpty()) {
                    compartment.get(i).inventoryTick(player.level(), player, i, selected == i);
                }
            }
        }
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (final NonNullList<ItemStack> compartment : compartments) {
            for (final ItemStack stack : compartment) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (final NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return compartment.get(slot);
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, final ItemStack stack) {
        for (final NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    @Override
    public void clearContent() {
        for (final NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                compartment.set(i, ItemStack.EMPTY);
            }
        }
    }

    public ListTag save(final ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            final ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) {
                final int id = slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150;
                final CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) id);
                list.add(stack.save(player.registryAccess(), tag));
            }
        }
        return list;
    }

    public void load(final ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag tag = list.getCompound(i);
            final int id = tag.getByte("Slot") & 255;
            final ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (id < items.size()) {
                items.set(id, stack);
            } else if (id >= 100 && id < 100 + armor.size()) {
                armor.set(id - 100, stack);
            } else if (id >= 150 && id < 150 + offhand.size()) {
                offhand.set(id - 150, stack);
            }
        }
    }
}
