// Stand-in for NeoForge NeoForgeLoadingOverlay: only the members this mod calls.
package net.neoforged.neoforge.client.loading;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;

/** The startup overlay; fadeOutStart (read by the mod through reflection) stays -1 until a fade begins. */
public class NeoForgeLoadingOverlay extends Overlay {
    /**
     * Never set in this stub, so it stays -1; NeoForge sets it when the fade starts.
     */
    private long fadeOutStart = -1L;

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}
