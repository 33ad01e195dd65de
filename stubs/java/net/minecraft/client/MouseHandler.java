// Stand-in for Minecraft MouseHandler: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;

    public MouseHandler(final Minecraft minecraft) { this.minecraft = minecraft; }

    public void grabMouse() { mouseGrabbed = true; }

    public void releaseMouse() { mouseGrabbed = false; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }
}
