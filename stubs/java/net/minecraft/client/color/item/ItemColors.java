// Stand-in for Minecraft ItemColors: only the members this mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> itemColors = new HashMap<>();

    /**
     * No tints are registered here, unlike the game, so every item gives -1 until register is
     * called.
     */
    public static ItemColors createDefault(final BlockColors colors) { return new ItemColors(); }

    public int getColor(final ItemStack stack, final int tintIndex) {
        final ItemColor color = itemColors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    public void register(final ItemColor itemColor, final ItemLike... items) {
        for (final ItemLike item : items) itemColors.put(item.asItem(), itemColor);
    }
}
