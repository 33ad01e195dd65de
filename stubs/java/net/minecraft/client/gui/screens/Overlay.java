// Stand-in for Minecraft Overlay: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() { return true; }
}
