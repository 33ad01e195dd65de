// Stand-in for Minecraft FontSet: only the members this mod calls.
package net.minecraft.client.gui.font;

public class FontSet {
}
