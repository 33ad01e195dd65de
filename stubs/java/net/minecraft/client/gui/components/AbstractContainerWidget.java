// Stand-in for Minecraft AbstractContainerWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerWidget extends AbstractWidget implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isDragging;

    public AbstractContainerWidget(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public final boolean isDragging() { return isDragging; }

    @Override
    public final void setDragging(final boolean dragging) { isDragging = dragging; }

    @Override
    public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(final GuiEventListener focused) {
        if (this.focused != null) this.focused.setFocused(false);
        if (focused != null) focused.setFocused(true);
        this.focused = focused;
    }
}
