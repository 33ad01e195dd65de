// Stand-in for Minecraft CycleButton: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final CycleButton.OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(final int x, final int y, final int width, final int height, final Component name, final int index, final T value,
            final List<T> values, final Function<T, Component> valueStringifier, final CycleButton.OnValueChange<T> onValueChange) {
        super(x, y, width, height, name.copy().append(": ").append(valueStringifier.apply(value)));
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
    }

    @Override
    public void onPress() {
        // Always steps forward, wrapping to the first value; Minecraft steps backward when Shift
        // is held.
        index = (index + 1) % values.size();
        value = values.get(index);
        setMessage(name.copy().append(": ").append(valueStringifier.apply(value)));
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }
}
