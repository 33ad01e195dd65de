// Stand-in for Minecraft EntityModelSet: only the members this mod calls.
package net.minecraft.client.model.geom;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceProvider;

public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = ImmutableMap.of();

    public ModelPart bakeLayer(ModelLayerLocation location) {
        final LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }

    public void onResourceManagerReload(ResourceProvider resourceManager) {
        roots = ImmutableMap.copyOf(LayerDefinitions.createRoots());
    }
}
