// Stand-in for Minecraft MouseHandler: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

// The window's mouse callbacks: a button goes to the open screen at the cursor, else to the key mappings bound to it.
public class MouseHandler {
    private static final int RELEASE = 0;
    private static final int PRESS = 1;
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public MouseHandler(final Minecraft minecraft) { this.minecraft = minecraft; }

    /** Called as GLFW's mouse button callback would be (private in the game; the typed input calls it). */
    public void onPress(final long windowPointer, final int button, final int action, final int modifiers) {
        if (windowPointer != minecraft.getWindow().getWindow()) return;
        final boolean pressed = action == PRESS;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        if (pressed) activeButton = button;
        else if (activeButton != -1) activeButton = -1;
        boolean handled = false;
        if (minecraft.getOverlay() == null) {
            if (minecraft.screen == null) {
                if (!mouseGrabbed && pressed) grabMouse();
            } else {
                final Screen screen = minecraft.screen;
                final double x = xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
                final double y = ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
                handled = pressed ? screen.mouseClicked(x, y, button) : screen.mouseReleased(x, y, button);
            }
        }
        if (!handled && minecraft.screen == null && minecraft.getOverlay() == null) {
            if (button == 0) isLeftPressed = pressed;
            else if (button == 2) isMiddlePressed = pressed;
            else if (button == 1) isRightPressed = pressed;
            final InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(key, pressed);
            if (pressed) KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** Called as GLFW's cursor position callback would be, in window pixels (private in the game). */
    public void onMove(final long windowPointer, final double xpos, final double ypos) {
        if (windowPointer != minecraft.getWindow().getWindow()) return;
        this.xpos = xpos;
        this.ypos = ypos;
    }

    public boolean isLeftPressed() { return isLeftPressed; }

    public boolean isMiddlePressed() { return isMiddlePressed; }

    public boolean isRightPressed() { return isRightPressed; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    // Grabbing or releasing puts the cursor in the middle of the window, as the game does.
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }
}
