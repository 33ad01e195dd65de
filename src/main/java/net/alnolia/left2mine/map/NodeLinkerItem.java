/*
 * A single-stack tool whose custom data field rgbCustom follows the colour of the player's
 * selected parent node. The server updates it while the item is in the selected slot, and its
 * tooltip lines come from MapTooltips.
 */
package net.alnolia.left2mine.map;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class NodeLinkerItem extends Item {
    public NodeLinkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        MapTooltips.append("nodelinker", lines);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!selected || !(entity instanceof ServerPlayer player)) return;
        int colour = selectionColour(player);
        // Only rewrite the stack's custom data when the stored colour differs.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Avoids replacing the data component on every tick when the colour is unchanged.
        if (tag.getInt("rgbCustom") != colour) {
            tag.putInt("rgbCustom", colour);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    public static int selectionColour(ServerPlayer player) {
        MapBlockEntity parent = MapAuthoring.selected(player);
        // Opaque ARGB, or opaque white with no selection. Example: channels 1.0, 0.5 and 0.0 give
        // 255, 127 and 0, so 0xFFFF7F00.
        return parent == null ? 0xffffffff : 0xff000000
                | channel(parent, "redColour") << 16
                | channel(parent, "greenColour") << 8
                | channel(parent, "blueColour");
    }

    private static int channel(MapBlockEntity parent, String key) {
        float value = parent.colour(key);
        // NaN or infinite channels count as full; others are clamped to 0 to 1, scaled and
        // truncated, so 0.5 gives 127.
        return Float.isFinite(value) ? (int) (Math.clamp(value, 0.0F, 1.0F) * 255.0F) : 255;
    }
}
