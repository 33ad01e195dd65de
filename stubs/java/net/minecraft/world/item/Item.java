// Stand-in for Minecraft Item: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize;
    private final int maxDamage;

    public Item(final Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public static Item byBlock(final Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The durability from Properties.durability, 0 for items that cannot be damaged. */
    public int getMaxDamage(final ItemStack stack) {
        return maxDamage;
    }

    public String getDescriptionId() {
        final ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public String getDescriptionId(final ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(final ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    /**
     * Food components are ignored here: use always passes, getUseDuration gives 0, the animation
     * is NONE and finishUsingItem returns the stack untouched, whereas the game lets food be
     * eaten.
     */
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(final UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(final ItemStack stack, final Level level, final Entity entity, final int slot,
            final boolean selected) {
    }

    public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
    }

    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        return 0;
    }

    public UseAnim getUseAnimation(final ItemStack stack) {
        return UseAnim.NONE;
    }

    public void onUseTick(final Level level, final LivingEntity entity, final ItemStack stack, final int remaining) {
    }

    public ItemStack finishUsingItem(final ItemStack stack, final Level level, final LivingEntity entity) {
        return stack;
    }

    public void releaseUsing(final ItemStack stack, final Level level, final LivingEntity entity, final int remaining) {
    }

    public void onStopUsing(final ItemStack stack, final LivingEntity entity, final int remaining) {
    }

    public boolean canAttackBlock(final BlockState state, final Level level, final BlockPos pos, final Player player) {
        return true;
    }

    public boolean isBarVisible(final ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(final ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public boolean isEnchantable(final ItemStack stack) {
        return stack.getMaxStackSize() == 1 && stack.isDamageableItem();
    }

    public boolean isValidRepairItem(final ItemStack stack, final ItemStack repair) {
        return false;
    }

    /**
     * In the game, enchanted stacks glint by default, but here no stack ever glints through this
     * method.
     */
    public boolean isFoil(final ItemStack stack) {
        return false;
    }

    public boolean onEntityItemUpdate(final ItemStack stack, final ItemEntity entity) {
        return false;
    }

    public boolean hasCustomEntity(final ItemStack stack) {
        return false;
    }

    public Entity createEntity(final Level level, final Entity original, final ItemStack stack) {
        return null;
    }

    public boolean onDroppedByPlayer(final ItemStack stack, final Player player) {
        return true;
    }

    public boolean onLeftClickEntity(final ItemStack stack, final Player player, final Entity entity) {
        return false;
    }

    public boolean shouldCauseReequipAnimation(final ItemStack oldStack, final ItemStack newStack,
            final boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    @Override
    public String toString() {
        final ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(final int size) {
            maxStackSize = size;
            return this;
        }

        public Properties durability(final int durability) {
            maxDamage = durability;
            maxStackSize = 1;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(final Level level) {
            return level == null ? EMPTY : level::registryAccess;
        }
    }
}
