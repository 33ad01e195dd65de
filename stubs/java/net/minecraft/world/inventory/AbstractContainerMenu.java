// Stand-in for Minecraft AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(final int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(final Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(final int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** Slot changes reach the viewer directly here, so there is nothing to send. */
    public void broadcastChanges() {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(final int slot, final int button, final ClickType click, final Player player) {
        doClick(slot, button, click, player);
    }

    private void doClick(final int slotId, final int button, final ClickType click, final Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if ((click == ClickType.PICKUP || click == ClickType.QUICK_MOVE) && !carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        final Slot slot = slots.get(slotId);
        switch (click) {
            // Quick move runs once here, whereas the game repeats quickMoveStack while it keeps
            // returning the same item, so one shift-click can move less than in the game.
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem()) {
                    player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
                }
            }
            case PICKUP -> {
                final ItemStack held = slot.getItem();
                if (carried.isEmpty()) {
                    carried = held.isEmpty() ? ItemStack.EMPTY : slot.remove(button == 0 ? held.getCount() : (held.getCount() + 1) / 2);
                } else if (held.isEmpty()) {
                    if (slot.mayPlace(carried)) {
                        slot.set(button == 0 ? carried : carried.split(1));
                        if (button == 0) {
                            carried = ItemStack.EMPTY;
                        }
                    }
                } else if (ItemStack.isSameItemSameComponents(held, carried)) {
                    final int moved = Math.min(button == 0 ? carried.getCount() : 1, held.getMaxStackSize() - held.getCount());
                    held.grow(moved);
                    carried.shrink(moved);
                } else if (slot.mayPlace(carried)) {
                    slot.set(carried);
                    carried = held;
                }
            }
            // SWAP, CLONE, QUICK_CRAFT and PICKUP_ALL are ignored here, while the game handles
            // each of them.
            default -> {
            }
        }
    }

    /** Moves as much of the stack as fits into slots [start, end). */
    protected boolean moveItemStackTo(final ItemStack stack, final int start, final int end, final boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                final Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                final ItemStack target = slot.getItem();
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
                    // The game also caps by the slot's own limit and marks the slot changed,
                    // whereas only the item's maximum counts here.
                    final int count = Math.min(stack.getCount(), target.getMaxStackSize() - target.getCount());
                    if (count > 0) {
                        target.grow(count);
                        stack.shrink(count);
                        moved = true;
                    }
                } else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
