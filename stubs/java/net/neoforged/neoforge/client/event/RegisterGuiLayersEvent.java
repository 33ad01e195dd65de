// Stand-in for NeoForge RegisterGuiLayersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<GuiLayerManager.NamedLayer> layers;

    public RegisterGuiLayersEvent(List<GuiLayerManager.NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(0, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(layers.size(), id, layer);
    }

    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.stream().anyMatch(named -> named.name().equals(id)))
            throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        layers.add(index, new GuiLayerManager.NamedLayer(id, layer));
    }
}
