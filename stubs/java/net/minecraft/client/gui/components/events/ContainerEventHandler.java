// Stand-in for Minecraft ContainerEventHandler: only the members this mod calls.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    default Optional<GuiEventListener> getChildAt(final double mouseX, final double mouseY) {
        for (final GuiEventListener child : children()) if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        return Optional.empty();
    }

    /**
     * Minecraft also gives this interface a mouseDragged default that passes drags to the focused
     * child while dragging; this stub has none, so drags reach no child.
     */
    @Override
    default boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        for (final GuiEventListener child : children()) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (button == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(mouseX, mouseY, button);
        }
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseReleased(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    @Override
    default boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        return getFocused() != null && getFocused().keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean keyReleased(final int keyCode, final int scanCode, final int modifiers) {
        return getFocused() != null && getFocused().keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean charTyped(final char codePoint, final int modifiers) {
        return getFocused() != null && getFocused().charTyped(codePoint, modifiers);
    }

    boolean isDragging();

    void setDragging(boolean dragging);

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default void setFocused(final boolean focused) {
    }

    @Override
    default boolean isFocused() { return getFocused() != null; }
}
