// Stand-in for Minecraft Items: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = registerBlock(Blocks.AIR, "air");
    public static final Item DIRT = registerBlock(Blocks.DIRT, "dirt");
    public static final Item OAK_DOOR = registerBlock(Blocks.OAK_DOOR, "oak_door");
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));

    private static Item registerBlock(final Block block, final String name) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(final String name, final Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
