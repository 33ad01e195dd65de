// Stand-in for Mojang Window: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class Window implements AutoCloseable {
    private final WindowEventHandler eventHandler;
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1;

    public Window(WindowEventHandler eventHandler, ScreenManager screenManager, DisplayData displayData,
            String preferredFullscreenVideoMode, String title) {
        this.eventHandler = eventHandler;
        this.width = displayData.width() > 0 ? displayData.width() : 1;
        this.height = displayData.height() > 0 ? displayData.height() : 1;
        setGuiScale(1);
    }

    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320
                && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        final int scaledWidth = (int) (width / scale);
        guiScaledWidth = width / scale > scaledWidth ? scaledWidth + 1 : scaledWidth;
        final int scaledHeight = (int) (height / scale);
        guiScaledHeight = height / scale > scaledHeight ? scaledHeight + 1 : scaledHeight;
    }

    /**
     * Sets the size and calls resizeDisplay at once, while Minecraft's class changes the GLFW
     * window and resizes from its callbacks.
     */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        eventHandler.resizeDisplay();
    }

    /**
     * Gives 0 because no GLFW window exists, unlike Minecraft, which returns the native window
     * handle.
     */
    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    @Override
    public void close() {
    }
}
