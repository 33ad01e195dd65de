// Stand-in for Minecraft CubeDefinition: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float width;
    private final float height;
    private final float depth;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final float texScaleU;
    private final float texScaleV;
    private final Set<Direction> visibleFaces;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float width, float height,
            float depth, CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV,
            Set<Direction> visibleFaces) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
        this.visibleFaces = visibleFaces;
    }

    public ModelPart.Cube bake(int textureWidth, int textureHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, width, height, depth, grow.growX, grow.growY,
                grow.growZ, mirror, textureWidth * texScaleU, textureHeight * texScaleV, visibleFaces);
    }
}
