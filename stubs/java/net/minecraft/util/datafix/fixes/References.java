// Stand-in for Minecraft References: only the members this mod calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";
}
