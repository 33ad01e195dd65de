// Stand-in for NeoForge ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Set<List<String>> known = new HashSet<>();
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) {
            value.spec = this;
            for (int i = 1; i <= value.path.size(); i++) known.add(value.path.subList(0, i));
        }
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        for (ConfigValue<?> value : values) if (!value.validator.test(config.get(value.path))) return false;
        return extraPaths(config, List.of()).isEmpty();
    }

    @Override
    public void correct(CommentedConfig config) {
        for (List<String> extra : extraPaths(config, List.of())) config.remove(extra);
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) value.reset(config);
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
    }

    // Entries (or whole tables) in the file that no value of this spec defines.
    private List<List<String>> extraPaths(UnmodifiableConfig config, List<String> prefix) {
        List<List<String>> extra = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (!known.contains(path)) extra.add(path);
            else if (entry.getValue() instanceof UnmodifiableConfig table) extra.addAll(extraPaths(table, path));
        }
        return extra;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loadedConfig = config;
        for (ConfigValue<?> value : values) value.cachedValue = null;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), defaultValue, validator, take(null)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, take(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max, take("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max, take("Range: " + min + " ~ " + max)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            String allowed = Arrays.stream(type.getEnumConstants()).map(Enum::name).reduce((a, b) -> a + ", " + b).orElse("");
            return add(new EnumValue<>(path(path), defaultValue, type, take("Allowed Values: " + allowed)));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return define(path, defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> path(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        // The pending comment (with an optional generated line), cleared for the next entry.
        private String take(String extra) {
            String text = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            comment = null;
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * With no spec or no loaded config this returns the default value, unlike NeoForge, which
         * throws when a value is read before its config is loaded.
         */
        @Override
        public T get() {
            if (cachedValue == null) {
                Object raw = spec == null || spec.loadedConfig == null ? null : spec.loadedConfig.config().get(path);
                cachedValue = raw != null && validator.test(raw) ? convert(raw) : defaultValue;
            }
            return cachedValue;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            cachedValue = value;
            if (spec != null && spec.loadedConfig != null) spec.loadedConfig.config().set(path, stored(value));
        }

        Object stored(T value) {
            return value;
        }

        void reset(CommentedConfig config) {
            config.set(path, stored(defaultValue));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, o -> o instanceof Boolean, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, o -> o instanceof Number n && n.longValue() == n.doubleValue()
                    && n.longValue() >= min && n.longValue() <= max, comment);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, comment);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue, Class<T> type, String comment) {
            super(path, defaultValue, o -> o != null && Arrays.stream(type.getEnumConstants())
                    .anyMatch(c -> c == o || c.name().equalsIgnoreCase(o.toString())), comment);
            this.type = type;
        }

        @Override
        T convert(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            return Arrays.stream(type.getEnumConstants()).filter(c -> c.name().equalsIgnoreCase(raw.toString())).findFirst()
                    .orElseThrow();
        }

        @Override
        Object stored(T value) {
            return value.name();
        }
    }
}
