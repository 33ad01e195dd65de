// Stand-in for Minecraft AbstractSelectionList: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(final Minecraft minecraft, final int width, final int height, final int y, final int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() { return 220; }

    public E getSelected() { return selected; }

    public void setSelected(final E selected) { this.selected = selected; }

    @Override
    public final List<E> children() { return children; }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected int addEntry(final E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    protected int getItemCount() { return children.size(); }

    protected final E getEntryAtPosition(final double mouseX, final double mouseY) {
        final int half = getRowWidth() / 2;
        final int middle = getX() + width / 2;
        final int offset = (int) Math.floor(mouseY - getY()) + (int) scrollAmount - 4;
        final int index = offset / itemHeight;
        return mouseX < getScrollbarPosition() && mouseX >= middle - half && mouseX <= middle + half && offset >= 0
                && index < getItemCount() ? children.get(index) : null;
    }

    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        // Unlike Minecraft, which draws a list background, clips rows with a scissor and draws a
        // scrollbar, this stub draws only the rows, so rows partly outside the list render whole.
        renderListBackground(guiGraphics);
        final int left = getRowLeft();
        for (int i = 0; i < children.size(); i++) {
            final int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getBottom()) continue;
            final E entry = children.get(i);
            entry.render(guiGraphics, i, top, left, getRowWidth(), itemHeight - 4, mouseX, mouseY,
                    Objects.equals(getEntryAtPosition(mouseX, mouseY), entry), partialTick);
        }
        renderListSeparators(guiGraphics);
    }

    protected void renderListSeparators(final GuiGraphics guiGraphics) {
    }

    protected void renderListBackground(final GuiGraphics guiGraphics) {
    }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    protected int getRowTop(final int index) { return getY() + 4 - (int) scrollAmount + index * itemHeight; }

    public void setScrollAmount(final double scroll) { scrollAmount = Math.max(0.0, Math.min(scroll, getMaxScroll())); }

    public int getMaxScroll() { return Math.max(0, getItemCount() * itemHeight - (height - 4)); }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        final E entry = getEntryAtPosition(mouseX, mouseY);
        // A press with no entry under it gives false here; Minecraft also handles presses on its
        // scrollbar, which this stub has not.
        if (entry == null || !entry.mouseClicked(mouseX, mouseY, button)) return false;
        final GuiEventListener focused = getFocused();
        if (focused != entry && focused instanceof ContainerEventHandler container) container.setFocused(null);
        setFocused(entry);
        setDragging(true);
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public void setFocused(final GuiEventListener focused) {
        super.setFocused(focused);
        final int index = children.indexOf(focused);
        // Minecraft also scrolls a newly focused entry into view when the last input came from the
        // keyboard; this stub only selects it.
        if (index >= 0) setSelected(children.get(index));
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narrationElementOutput) {
        if (selected != null) narrationElementOutput.add(NarratedElementType.POSITION,
                Component.translatable("narrator.position.list", children.indexOf(selected) + 1, children.size()));
    }

    public abstract static class Entry<E extends AbstractSelectionList.Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public void setFocused(final boolean focused) {
        }

        @Override
        public boolean isFocused() { return list.getFocused() == this; }

        @Override
        public boolean isMouseOver(final double mouseX, final double mouseY) {
            return Objects.equals(list.getEntryAtPosition(mouseX, mouseY), this);
        }
    }
}
