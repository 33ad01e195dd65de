// Stand-in for Minecraft EntityType: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /**
     * These types keep the builder's default tracking range of 5 and update interval of 3, while
     * Minecraft sets its own for each type, for example 32 and 2 for players and 6 and 20 for
     * items.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Cow> COW = register("cow",
            Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;

    public EntityType(final EntityFactory<T> factory, final MobCategory category, final boolean serialize,
            final EntityDimensions dimensions, final int clientTrackingRange, final int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(final String name, final Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, builder.build(name));
    }

    public static ResourceLocation getKey(final EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(final String id) {
        final ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? Optional.empty()
                : Optional.of(BuiltInRegistries.ENTITY_TYPE.get(key));
    }

    public static Optional<EntityType<?>> by(final CompoundTag tag) {
        return byString(tag.getString("id"));
    }

    public static Optional<Entity> create(final CompoundTag tag, final Level level) {
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    public static Entity loadEntityRecursive(final CompoundTag tag, final Level level,
            final Function<Entity, Entity> onLoad) {
        // Minecraft catches a runtime exception thrown while loading the tag, logs it and yields
        // no entity; this stub lets the exception escape to the caller.
        final Entity entity = create(tag, level).map(onLoad).orElse(null);
        if (entity != null && tag.contains("Passengers", Tag.TAG_LIST)) {
            final ListTag passengers = tag.getList("Passengers", Tag.TAG_COMPOUND);
            for (int i = 0; i < passengers.size(); i++) {
                final Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoad);
                if (passenger != null) {
                    // Minecraft mounts with startRiding(entity, true), which forces the ride; this
                    // stub calls the one-argument form.
                    passenger.startRiding(entity);
                }
            }
        }
        return entity;
    }

    public T create(final Level level) {
        // Minecraft returns null when the type's feature flags are not enabled in the level; this
        // stub always calls the factory.
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return serialize;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public String getDescriptionId() {
        final ResourceLocation key = getKey(this);
        return key == null ? "entity.unregistered_sadface" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public T tryCast(final Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(final EntityFactory<T> factory, final MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(final EntityFactory<T> factory, final MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(final MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(final float width, final float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(final float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(final int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(final int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> build(final String id) {
            // The id is ignored in this stub, while Minecraft uses it to look up the data-fixer
            // type for types that are saved.
            return new EntityType<>(factory, category, serialize, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
