// Stand-in for Minecraft Gui: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.network.chat.Component;

/**
 * The HUD: the game's layers in the game's order (they draw nothing here but the action bar line), then the mods'
 * layers where they put them.
 */
public class Gui {
    private static final LayeredDraw.Layer NOTHING = (guiGraphics, deltaTracker) -> {
    };
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final GuiLayerManager layerManager = new GuiLayerManager();
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
        final GuiLayerManager hud = new GuiLayerManager()
                .add(VanillaGuiLayers.CAMERA_OVERLAYS, NOTHING)
                .add(VanillaGuiLayers.CROSSHAIR, NOTHING)
                .add(VanillaGuiLayers.HOTBAR, NOTHING)
                .add(VanillaGuiLayers.JUMP_METER, NOTHING)
                .add(VanillaGuiLayers.EXPERIENCE_BAR, NOTHING)
                .add(VanillaGuiLayers.PLAYER_HEALTH, NOTHING)
                .add(VanillaGuiLayers.ARMOR_LEVEL, NOTHING)
                .add(VanillaGuiLayers.FOOD_LEVEL, NOTHING)
                .add(VanillaGuiLayers.VEHICLE_HEALTH, NOTHING)
                .add(VanillaGuiLayers.AIR_LEVEL, NOTHING)
                .add(VanillaGuiLayers.SELECTED_ITEM_NAME, NOTHING)
                .add(VanillaGuiLayers.SPECTATOR_TOOLTIP, NOTHING)
                .add(VanillaGuiLayers.EXPERIENCE_LEVEL, NOTHING)
                .add(VanillaGuiLayers.EFFECTS, NOTHING)
                .add(VanillaGuiLayers.BOSS_OVERLAY, NOTHING);
        final GuiLayerManager overlays = new GuiLayerManager()
                .add(VanillaGuiLayers.DEMO_OVERLAY, NOTHING)
                .add(VanillaGuiLayers.DEBUG_OVERLAY, NOTHING)
                .add(VanillaGuiLayers.SCOREBOARD_SIDEBAR, NOTHING)
                .add(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage)
                .add(VanillaGuiLayers.TITLE, NOTHING)
                .add(VanillaGuiLayers.CHAT, NOTHING)
                .add(VanillaGuiLayers.TAB_LIST, NOTHING)
                .add(VanillaGuiLayers.SUBTITLE_OVERLAY, NOTHING)
                .add(VanillaGuiLayers.SAVING_INDICATOR, NOTHING);
        // Hiding the GUI (F1) hides the game's layers but the sleep fade; the mods' layers check it themselves.
        layerManager.add(hud, () -> !minecraft.options.hideGui)
                .add(VanillaGuiLayers.SLEEP_OVERLAY, NOTHING)
                .add(overlays, () -> !minecraft.options.hideGui);
    }

    /** Host-internal: the mods add their layers (RegisterGuiLayersEvent) once they are loaded. */
    public void initModdedOverlays() {
        layerManager.initModdedLayers();
    }

    public void render(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
        if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            layerManager.render(guiGraphics, deltaTracker);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    // The action bar line, centred above the hotbar, while its time lasts.
    private void renderOverlayMessage(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        guiGraphics.drawCenteredString(minecraft.font, overlayMessageString, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 72, 0xFFFFFF);
    }

    /** A client tick: the action bar line counts down while the game runs. */
    public void tick(final boolean pause) {
        if (!pause && overlayMessageTime > 0) --overlayMessageTime;
    }

    public ChatComponent getChat() { return chat; }

    /** The action bar line (shown above the hotbar for three seconds). */
    public void setOverlayMessage(final Component component, final boolean animateColor) {
        overlayMessageString = component;
        overlayMessageTime = 60;
    }
}
