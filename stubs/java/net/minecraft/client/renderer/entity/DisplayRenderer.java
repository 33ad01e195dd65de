// Stand-in for Minecraft DisplayRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;

public abstract class DisplayRenderer<T extends Display, S> extends EntityRenderer<T> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /**
     * Draws no block, unlike Minecraft's; only the inherited name-tag drawing runs.
     */
    public static class BlockDisplayRenderer extends DisplayRenderer<Display.BlockDisplay, Display.BlockDisplay.BlockRenderState> {
        protected BlockDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
        }
    }
}
