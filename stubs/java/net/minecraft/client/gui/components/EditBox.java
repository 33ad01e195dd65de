// Stand-in for Minecraft EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final EditBox editBox,
            final Component message) {
        this(font, x, y, width, height, message);
        if (editBox != null) value = editBox.getValue();
    }

    public void setResponder(final Consumer<String> responder) { this.responder = responder; }

    public void setValue(final String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() { return value; }

    private void onValueChange(final String newText) {
        if (responder != null) responder.accept(newText);
    }

    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        // Draws only the text or hint, unclipped and with no border, cursor or selection, unlike
        // Minecraft's box.
        if (!value.isEmpty()) guiGraphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
        else if (hint != null) guiGraphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x808080);
    }

    // The cursor stays at the end here (no word moves it), so typed characters are appended.
    @Override
    public boolean charTyped(final char codePoint, final int modifiers) {
        if (!visible || !isFocused()) return false;
        if (codePoint == 167 || codePoint < ' ' || codePoint == 127) return false;
        if (value.length() < maxLength) {
            value += codePoint;
            onValueChange(value);
        }
        return true;
    }

    public void setMaxLength(final int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setHint(final Component hint) { this.hint = hint; }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
