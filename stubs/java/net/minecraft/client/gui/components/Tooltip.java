// Stand-in for Minecraft Tooltip: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(final Component message) { this.message = message; }

    public static Tooltip create(final Component message) { return new Tooltip(message); }
}
