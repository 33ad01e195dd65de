// Stand-in for Minecraft OptionInstance: only the members this mod calls.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class OptionInstance<T> {
    private final String caption;
    private final T initialValue;
    private final Predicate<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    OptionInstance(final String caption, final T initialValue, final Predicate<T> values, final Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.initialValue = initialValue;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(final String caption, final boolean initialValue) {
        // Options built here get a do-nothing callback, so set changes no other state; in the game
        // some, such as vsync, pass callbacks that act on change.
        return new OptionInstance<>(caption, initialValue, Objects::nonNull, value -> {});
    }

    static OptionInstance<Integer> ints(final String caption, final int min, final int max, final int initialValue) {
        return new OptionInstance<>(caption, initialValue, value -> value != null && value >= min && value <= max, value -> {});
    }

    static OptionInstance<Double> unit(final String caption, final double initialValue) {
        return new OptionInstance<>(caption, initialValue, value -> value != null && value >= 0.0 && value <= 1.0, value -> {});
    }

    public T get() { return value; }

    // An illegal value falls back to the initial value, as the game does after logging it.
    public void set(final T newValue) {
        final T checked = values.test(newValue) ? newValue : initialValue;
        if (Objects.equals(value, checked)) return;
        value = checked;
        onValueUpdate.accept(checked);
    }

    @Override
    public String toString() { return caption; }
}
