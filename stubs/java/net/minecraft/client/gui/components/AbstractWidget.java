// Stand-in for Minecraft AbstractWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getHeight() { return height; }

    public int getWidth() { return width; }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(final int x) { this.x = x; }

    public void setY(final int y) { this.y = y; }

    public void setPosition(final int x, final int y) {
        setX(x);
        setY(y);
    }

    public int getRight() { return getX() + getWidth(); }

    public int getBottom() { return getY() + getHeight(); }

    @Override
    public final void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
        // Minecraft also checks the scissor area for hover and shows the tooltip after drawing;
        // this stub does neither, so a tooltip set here never appears.
        renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    public void setTooltip(final Tooltip tooltip) { this.tooltip = tooltip; }

    public Tooltip getTooltip() { return tooltip; }

    protected MutableComponent createNarrationMessage() { return Component.translatable("gui.narrate.button", getMessage()); }

    public void onClick(final double mouseX, final double mouseY) {
    }

    public void onRelease(final double mouseX, final double mouseY) {
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        if (!active || !visible || !isValidClickButton(button) || !clicked(mouseX, mouseY)) return false;
        // Minecraft plays the button click sound before onClick; this stub is silent.
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (!isValidClickButton(button)) return false;
        onRelease(mouseX, mouseY);
        return true;
    }

    protected boolean isValidClickButton(final int button) { return button == 0; }

    protected boolean clicked(final double mouseX, final double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) { return clicked(mouseX, mouseY); }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public void setMessage(final Component message) { this.message = message; }

    public Component getMessage() { return message; }

    @Override
    public void setFocused(final boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public final void updateNarration(final NarrationElementOutput narrationElementOutput) {
        updateWidgetNarration(narrationElementOutput);
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput narrationElementOutput);
}
