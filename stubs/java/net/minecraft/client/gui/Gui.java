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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * The HUD: the game's layers in the game's order, then the mods' layers where they put them. Of the game's layers only
 * the crosshair, the selected item's name and the action bar line draw here (nothing shows but their text); the others
 * draw nothing.
 */
public class Gui {
    private static final LayeredDraw.Layer NOTHING = (guiGraphics, deltaTracker) -> {
    };
    private static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("textures/gui/sprites/hud/crosshair.png");
    /** Ticks a newly selected item's name stays up (the default notification time, two seconds). */
    private static final int TOOL_HIGHLIGHT_TICKS = 40;
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final GuiLayerManager layerManager = new GuiLayerManager();
    private Component overlayMessageString;
    private int overlayMessageTime;
    private int toolHighlightTimer;
    private ItemStack lastToolHighlight = ItemStack.EMPTY;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
        final GuiLayerManager hud = new GuiLayerManager()
                .add(VanillaGuiLayers.CAMERA_OVERLAYS, NOTHING)
                .add(VanillaGuiLayers.CROSSHAIR, this::renderCrosshair)
                .add(VanillaGuiLayers.HOTBAR, NOTHING)
                .add(VanillaGuiLayers.JUMP_METER, NOTHING)
                .add(VanillaGuiLayers.EXPERIENCE_BAR, NOTHING)
                .add(VanillaGuiLayers.PLAYER_HEALTH, NOTHING)
                .add(VanillaGuiLayers.ARMOR_LEVEL, NOTHING)
                .add(VanillaGuiLayers.FOOD_LEVEL, NOTHING)
                .add(VanillaGuiLayers.VEHICLE_HEALTH, NOTHING)
                .add(VanillaGuiLayers.AIR_LEVEL, NOTHING)
                .add(VanillaGuiLayers.SELECTED_ITEM_NAME, this::renderSelectedItemName)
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

    /**
     * A client tick: while the game runs, the action bar line counts down and a newly selected item (another item or
     * name) shows its name again.
     */
    public void tick(final boolean pause) {
        if (pause) return;
        if (overlayMessageTime > 0) --overlayMessageTime;
        if (minecraft.player == null) return;
        final ItemStack selected = minecraft.player.getInventory().getSelected();
        if (selected.isEmpty()) {
            toolHighlightTimer = 0;
        } else if (!lastToolHighlight.isEmpty() && selected.is(lastToolHighlight.getItem())
                && selected.getHoverName().equals(lastToolHighlight.getHoverName())) {
            if (toolHighlightTimer > 0) toolHighlightTimer--;
        } else {
            toolHighlightTimer = TOOL_HIGHLIGHT_TICKS;
        }
        lastToolHighlight = selected;
    }

    // The crosshair in the middle of the screen in first person; a spectator's only while it points at something.
    private void renderCrosshair(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
        if (!minecraft.options.getCameraType().isFirstPerson() || minecraft.gameMode == null
                || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR && minecraft.crosshairPickEntity == null) return;
        guiGraphics.blit(CROSSHAIR, (guiGraphics.guiWidth() - 15) / 2, (guiGraphics.guiHeight() - 15) / 2, 0, 0, 15, 15, 15, 15);
    }

    // The selected item's name, centred above the hotbar (lower where no health is shown), fading over its last half second.
    private void renderSelectedItemName(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
        if (toolHighlightTimer <= 0 || lastToolHighlight.isEmpty() || minecraft.gameMode == null
                || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR) return;
        final int alpha = Math.min(255, toolHighlightTimer * 256 / 10);
        final Component name = lastToolHighlight.getHoverName();
        final Font font = minecraft.font;
        final int x = (guiGraphics.guiWidth() - font.width(name)) / 2;
        final GameType mode = minecraft.gameMode.getPlayerMode();
        final boolean health = mode == GameType.SURVIVAL || mode == GameType.ADVENTURE;
        guiGraphics.drawString(font, name, x, guiGraphics.guiHeight() - (health ? 59 : 45), 0xFFFFFF | alpha << 24);
    }

    // The action bar line, centred above the hotbar, while its time lasts.
    private void renderOverlayMessage(final GuiGraphics guiGraphics, final DeltaTracker deltaTracker) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        // Drawn at full opacity to the end, unlike the game, which fades the line over its last
        // twenty ticks.
        guiGraphics.drawCenteredString(minecraft.font, overlayMessageString, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 72, 0xFFFFFF);
    }

    public ChatComponent getChat() { return chat; }

    /** The action bar line (shown above the hotbar for three seconds). */
    public void setOverlayMessage(final Component component, final boolean animateColor) {
        // animateColor is ignored here; the game cycles the line's colour when it is set.
        overlayMessageString = component;
        overlayMessageTime = 60;
    }
}
