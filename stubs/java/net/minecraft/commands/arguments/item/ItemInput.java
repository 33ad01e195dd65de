// Stand-in for Minecraft ItemInput: only the members this mod calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private static final Dynamic2CommandExceptionType ERROR_STACK_TOO_BIG =
            new Dynamic2CommandExceptionType((item, size) -> Component.translatable("arguments.item.overstacked", item, size));
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) {
        this.item = item;
    }

    public Item getItem() {
        return item.value();
    }

    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        // No data components are applied to the stack here, unlike Minecraft, which applies those
        // written after the item id.
        ItemStack stack = new ItemStack(item.value(), count);
        if (allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw ERROR_STACK_TOO_BIG.create(getItemName(), stack.getMaxStackSize());
        }
        return stack;
    }

    public String getItemName() {
        return BuiltInRegistries.ITEM.getKey(item.value()).toString();
    }
}
