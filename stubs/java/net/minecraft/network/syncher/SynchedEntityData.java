// Stand-in for Minecraft SynchedEntityData: only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type, EntityDataSerializer<T> serializer) {
        synchronized (ENTITY_ID_POOL) {
            int id = 0;
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                Integer last = ENTITY_ID_POOL.get(c);
                if (last != null) {
                    id = last + 1;
                    break;
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ENTITY_ID_POOL.put(type, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < itemsById.length ? itemsById[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " on " + entity.getClass().getSimpleName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The values set since the last call (copied), or null when none changed. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item == null || !item.dirty) continue;
            item.dirty = false;
            values.add(item.value());
        }
        return values;
    }

    /** The values that differ from their defined defaults (copied), or null when all are defaults. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = null;
        for (DataItem<?> item : itemsById) {
            if (item == null || item.isSetToDefault()) continue;
            if (values == null) values = new ArrayList<>();
            values.add(item.value());
        }
        return values;
    }

    /** Takes values received from the other side, each followed by the holder's update hook, then the whole list. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = value.id() < itemsById.length ? itemsById[value.id()] : null;
            if (item == null) throw new IllegalStateException("Data value id not defined: " + value.id() + " on " + entity.getClass().getSimpleName());
            assignValue(item, value);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assignValue(DataItem<T> item, DataValue<?> value) {
        // This stub does not check that the received value's serializer matches the accessor's,
        // unlike Minecraft, which throws IllegalStateException on a mismatch.
        item.value = item.accessor.serializer().copy((T) value.value());
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = accessor.serializer().copy(value);
            this.value = value;
        }

        boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById = new DataItem<?>[255];

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            // This stub accepts any serializer, unlike Minecraft, which also rejects a serializer
            // that is not registered.
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, accessor.serializer().copy(value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Ids below the highest defined one may stay null here; only trailing empty slots are
            // trimmed. Minecraft instead throws IllegalStateException when any id of the entity's
            // data has not been defined.
            for (int i = 0; i < itemsById.length; i++) if (itemsById[i] != null) size = i + 1;
            DataItem<?>[] items = java.util.Arrays.copyOf(itemsById, size);
            return new SynchedEntityData(entity, items);
        }
    }
}
