// Stand-in for Minecraft AbstractScrollWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget implements Renderable {
    private double scrollAmount;

    public AbstractScrollWidget(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        if (!visible) return;
        // Unlike Minecraft, which draws a border, clips the contents with a scissor and draws a
        // scrollbar, this stub draws no border or scrollbar and lets contents spill outside the
        // widget.
        renderBackground(guiGraphics);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, (float) -scrollAmount, 0.0F);
        renderContents(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().popPose();
    }

    protected int getMaxScrollAmount() { return Math.max(0, getInnerHeight() - (height - 4)); }

    protected double scrollAmount() { return scrollAmount; }

    protected void setScrollAmount(final double scrollAmount) {
        this.scrollAmount = Math.max(0.0, Math.min(scrollAmount, getMaxScrollAmount()));
    }

    protected void renderBackground(final GuiGraphics guiGraphics) {
    }

    protected abstract int getInnerHeight();

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
