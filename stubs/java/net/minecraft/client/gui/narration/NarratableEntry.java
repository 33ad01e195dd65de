// Stand-in for Minecraft NarratableEntry: only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
}
