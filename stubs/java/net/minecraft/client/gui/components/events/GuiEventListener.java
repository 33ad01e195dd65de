// Stand-in for Minecraft GuiEventListener: only the members this mod calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(final double mouseX, final double mouseY, final int button) { return false; }

    default boolean mouseReleased(final double mouseX, final double mouseY, final int button) { return false; }

    default boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) { return false; }

    default boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) { return false; }

    default boolean keyReleased(final int keyCode, final int scanCode, final int modifiers) { return false; }

    default boolean charTyped(final char codePoint, final int modifiers) { return false; }

    default boolean isMouseOver(final double mouseX, final double mouseY) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
