// Stand-in for NeoForge GuiLayerManager: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The HUD layers in drawing order; the host's Gui adds the vanilla ones, then the mods add theirs. The graphics keeps
 * the names of the layers that drew something.
 */
public class GuiLayerManager {
    private final List<NamedLayer> layers = new ArrayList<>();

    public GuiLayerManager add(ResourceLocation name, LayeredDraw.Layer layer) {
        layers.add(new NamedLayer(name, layer));
        return this;
    }

    /** Adds the child's layers in its order, each drawn only while the condition holds. */
    public GuiLayerManager add(GuiLayerManager child, BooleanSupplier shouldRender) {
        for (NamedLayer layer : child.layers) {
            add(layer.name(), (guiGraphics, partialTick) -> {
                if (shouldRender.getAsBoolean()) layer.layer().render(guiGraphics, partialTick);
            });
        }
        return this;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker partialTick) {
        for (NamedLayer layer : layers) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, partialTick, layer.name(), layer.layer())).isCanceled())
                continue;
            // Recording which layers drew is this stub's own; NeoForge's manager keeps no such
            // record.
            final int drawn = guiGraphics.drawn();
            layer.layer().render(guiGraphics, partialTick);
            if (guiGraphics.drawn() > drawn) guiGraphics.layers().add(layer.name());
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, partialTick, layer.name(), layer.layer()));
        }
    }

    public void initModdedLayers() {
        ModLoader.postEvent(new RegisterGuiLayersEvent(layers));
    }

    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }
}
