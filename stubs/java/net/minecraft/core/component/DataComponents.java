// Stand-in for Minecraft DataComponents: only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new Type<>("minecraft:custom_data");
    public static final DataComponentType<Integer> DAMAGE = new Type<>("minecraft:damage");
    public static final DataComponentType<Component> CUSTOM_NAME = new Type<>("minecraft:custom_name");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new Type<>("minecraft:custom_model_data");

    /**
     * In this stub, these component types are not added to any registry, unlike Minecraft, which
     * registers each one in a built-in registry.
     */
    private record Type<T>(String name) implements DataComponentType<T> {
        @Override
        public String toString() {
            return name;
        }
    }
}
