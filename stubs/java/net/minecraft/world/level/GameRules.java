// Stand-in for Minecraft GameRules: only the members this mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", () -> new IntegerValue(3));
    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((key, value) -> rules.put(key, value.get()));
    }

    private static <T extends Value<T>> Key<T> register(String name, Supplier<T> value) {
        Key<T> key = new Key<>(name);
        DEFAULTS.put(key, value);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((key, value) -> tag.putString(key.getId(), value.serialize()));
        return tag;
    }

    public void loadFromTag(CompoundTag tag) {
        rules.forEach((key, value) -> {
            if (tag.contains(key.getId())) value.deserialize(tag.getString(key.getId()));
        });
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected abstract void deserialize(String value);

        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored and no change callback runs, unlike Minecraft, where set
         * then notifies the rule's change listener with that server.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        protected void deserialize(String value) {
            this.value = Boolean.parseBoolean(value);
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * As with the boolean rule, the server is ignored and no change callback runs here, which
         * Minecraft does after storing the number.
         */
        public void set(int value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        protected void deserialize(String value) {
            try {
                this.value = Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                this.value = 0;
            }
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }
    }
}
