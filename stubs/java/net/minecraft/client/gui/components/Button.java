// Stand-in for Minecraft Button: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    protected static final Button.CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final Button.OnPress onPress;
    protected final Button.CreateNarration createNarration;

    public static Button.Builder builder(final Component message, final Button.OnPress onPress) {
        return new Button.Builder(message, onPress);
    }

    protected Button(final int x, final int y, final int width, final int height, final Component message,
            final Button.OnPress onPress, final Button.CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    protected Button(final Button.Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.createNarration);
        setTooltip(builder.tooltip);
    }

    @Override
    public void onPress() { onPress.onPress(this); }

    @Override
    protected MutableComponent createNarrationMessage() {
        return createNarration.createNarrationMessage(super::createNarrationMessage);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Button.CreateNarration createNarration = Button.DEFAULT_NARRATION;

        public Builder(final Component message, final Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button.Builder pos(final int x, final int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Button.Builder width(final int width) {
            this.width = width;
            return this;
        }

        public Button.Builder size(final int width, final int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Button.Builder bounds(final int x, final int y, final int width, final int height) {
            return pos(x, y).size(width, height);
        }

        public Button.Builder tooltip(final Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() { return new Button(this); }
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> messageSupplier);
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
