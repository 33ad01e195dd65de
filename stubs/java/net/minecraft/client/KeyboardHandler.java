// Stand-in for Minecraft KeyboardHandler: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

// The window's key callbacks: a key goes to the open screen first; what the screen leaves (or any key in game) reaches
// the key mappings bound to it, and NeoForge's InputEvent.Key follows. There are no debug (F3) or chat-opening keys here,
// and Escape in game has no pause menu to open.
public class KeyboardHandler {
    private static final int RELEASE = 0;
    private final Minecraft minecraft;

    public KeyboardHandler(final Minecraft minecraft) { this.minecraft = minecraft; }

    /** Called as GLFW's key callback would be: action 1 press, 2 repeat, 0 release. */
    public void keyPress(final long windowPointer, final int key, final int scanCode, final int action, final int modifiers) {
        if (windowPointer != minecraft.getWindow().getWindow()) return;
        final Screen screen = minecraft.screen;
        boolean handled = false;
        if (screen != null) {
            // NeoForge's ScreenEvent.KeyPressed and KeyReleased, which the game posts around a
            // screen's key handling, are not posted here.
            handled = action == RELEASE ? screen.keyReleased(key, scanCode, modifiers) : screen.keyPressed(key, scanCode, modifiers);
        }
        if (!handled) {
            final InputConstants.Key input = key == InputConstants.UNKNOWN.getValue()
                    ? InputConstants.Type.SCANCODE.getOrCreate(scanCode) : InputConstants.Type.KEYSYM.getOrCreate(key);
            if (action == RELEASE) {
                KeyMapping.set(input, false);
            } else if (minecraft.screen == null) {
                KeyMapping.set(input, true);
                KeyMapping.click(input);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** Called as GLFW's character callback would be (private in the game; the typed input calls it). */
    public void charTyped(final long windowPointer, final int codePoint, final int modifiers) {
        if (windowPointer != minecraft.getWindow().getWindow()) return;
        final Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        for (final char c : Character.toChars(codePoint)) screen.charTyped(c, modifiers);
    }
}
