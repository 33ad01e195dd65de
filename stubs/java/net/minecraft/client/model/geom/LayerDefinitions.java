// Stand-in for Minecraft LayerDefinitions: only the members this mod calls.
package net.minecraft.client.model.geom;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.neoforged.neoforge.client.ClientHooks;

public class LayerDefinitions {
    /**
     * Only the two player layers are built here, unlike Minecraft, which builds a layer for every
     * vanilla entity model.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        final ImmutableMap.Builder<ModelLayerLocation, LayerDefinition> builder = ImmutableMap.builder();
        builder.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        builder.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        ClientHooks.loadLayerDefinitions(builder);
        return builder.buildKeepingLast();
    }
}
