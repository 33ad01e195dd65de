// Stand-in for Minecraft PartDefinition: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        final PartDefinition child = new PartDefinition(builder.getCubes(), pose);
        final PartDefinition previous = children.put(name, child);
        if (previous != null) child.children.putAll(previous.children);
        return child;
    }

    public PartDefinition getChild(String name) {
        final PartDefinition child = children.get(name);
        // A missing name throws NoSuchElementException in this stub, unlike Minecraft's
        // PartDefinition.getChild, which returns null.
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        final Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        final ModelPart part = new ModelPart(cubes.stream().map(cube -> cube.bake(textureWidth, textureHeight)).toList(),
                baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
