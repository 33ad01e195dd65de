// Stand-in for Minecraft ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /**
     * The game's stream codec writes a count, the item and a component patch, whereas this one
     * sends the NBT form from saveOptional, so only the components that save keeps survive the
     * trip.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> buffer.writeNbt(stack.saveOptional(buffer.registryAccess())),
            buffer -> parseOptional(buffer.registryAccess(), buffer.readNbt()));
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(final ItemLike item) {
        this(item, 1);
    }

    public ItemStack(final ItemLike item, final int count) {
        this(item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(final Item item, final int count, final Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private ItemStack(final Void empty) {
        this(null, 0, new LinkedHashMap<>());
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void grow(final int amount) {
        setCount(count + amount);
    }

    public void shrink(final int amount) {
        grow(-amount);
    }

    public ItemStack split(final int amount) {
        final int taken = Math.min(amount, getCount());
        final ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(final int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        final ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(final Item other) {
        return getItem() == other;
    }

    public static boolean isSameItem(final ItemStack a, final ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(final ItemStack a, final ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    public static boolean matches(final ItemStack a, final ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(final DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(final DataComponentType<? super T> type, final T value) {
        if (isEmpty()) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public <T> T update(final DataComponentType<T> type, final T fallback, final UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(final DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    // ---- damage

    public int getMaxDamage() {
        return getItem().getMaxDamage(this);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(getMaxDamage(), 0));
    }

    public void setDamageValue(final int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(getMaxDamage(), 0)));
    }

    /**
     * Unlike the game, this does not consult the glint override component.
     */
    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public boolean onEntityItemUpdate(final ItemEntity entity) {
        return getItem().onEntityItemUpdate(this, entity);
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    // ---- names

    public Component getHoverName() {
        final Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Component getDisplayName() {
        // The game styles this name with the rarity colour, italics for custom names and an item
        // hover, but here it is plain text.
        return Component.literal("[" + getHoverName().getString() + "]");
    }

    /** The name line, then the item's own lines, as the inventory screen shows them. */
    public List<Component> getTooltipLines(final Item.TooltipContext context, final Player player,
            final TooltipFlag flag) {
        // The game's tooltip also lists components such as enchantments and attributes, and with
        // advanced flags the durability and id, while this stub gives only these lines.
        final List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ---- use

    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(final UseOnContext context) {
        // Unlike the game, there is no adventure-mode check before use and no use statistic
        // afterwards.
        return getItem().useOn(context);
    }

    public void inventoryTick(final Level level, final Entity entity, final int slot, final boolean selected) {
        getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public int getUseDuration(final LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void onUseTick(final Level level, final LivingEntity entity, final int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public ItemStack finishUsingItem(final Level level, final LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(final Level level, final LivingEntity entity, final int remaining) {
        getItem().releaseUsing(this, level, entity, remaining);
    }

    // ---- saving

    /** {id, count, components}: the components this host knows are written by name. */
    public Tag save(final HolderLookup.Provider registries, final Tag prefix) {
        // The game throws on an empty stack and encodes every component, whereas this stub writes
        // an empty stack with count 0 and keeps only the four components below.
        final CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        final CompoundTag saved = new CompoundTag();
        final CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            saved.put("minecraft:custom_data", data.copyTag());
        }
        final Integer damage = get(DataComponents.DAMAGE);
        if (damage != null) {
            saved.putInt("minecraft:damage", damage);
        }
        final Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            // Only the name's plain text is kept, so its styling is lost, whereas the game stores
            // the full text component.
            saved.putString("minecraft:custom_name", name.getString());
        }
        final CustomModelData model = get(DataComponents.CUSTOM_MODEL_DATA);
        if (model != null) {
            saved.putInt("minecraft:custom_model_data", model.value());
        }
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    public Tag save(final HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag saveOptional(final HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(final HolderLookup.Provider registries, final Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) {
            return Optional.empty();
        }
        final ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        final int count = compound.contains("count", Tag.TAG_ANY_NUMERIC) ? compound.getInt("count") : 1;
        final ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        final CompoundTag saved = compound.getCompound("components");
        if (saved.contains("minecraft:custom_data", Tag.TAG_COMPOUND)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound("minecraft:custom_data")));
        }
        if (saved.contains("minecraft:damage", Tag.TAG_ANY_NUMERIC)) {
            stack.set(DataComponents.DAMAGE, saved.getInt("minecraft:damage"));
        }
        if (saved.contains("minecraft:custom_name", Tag.TAG_STRING)) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString("minecraft:custom_name")));
        }
        if (saved.contains("minecraft:custom_model_data", Tag.TAG_ANY_NUMERIC)) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(saved.getInt("minecraft:custom_model_data")));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(final HolderLookup.Provider registries, final CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
