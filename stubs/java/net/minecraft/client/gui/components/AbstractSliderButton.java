// Stand-in for Minecraft AbstractSliderButton: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(final int x, final int y, final int width, final int height, final Component message, final double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.slider", getMessage()));
    }

    /**
     * Draws nothing here, while Minecraft draws the track, the handle and the message.
     */
    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    /**
     * Minecraft also moves the value while the mouse drags; here only the press sets it.
     */
    @Override
    public void onClick(final double mouseX, final double mouseY) { setValueFromMouse(mouseX); }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        setValue(value + (keyCode == 263 ? -1.0F : 1.0F) / (width - 8));
        return true;
    }

    private void setValueFromMouse(final double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    private void setValue(final double value) {
        final double old = this.value;
        this.value = Math.max(0.0, Math.min(1.0, value));
        if (old != this.value) applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
