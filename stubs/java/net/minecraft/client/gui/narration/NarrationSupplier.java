// Stand-in for Minecraft NarrationSupplier: only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput narrationElementOutput);
}
