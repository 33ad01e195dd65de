// Stand-in for Minecraft LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer implements AutoCloseable {
    private boolean outlineEffectRequested;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
            BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        final int sky = level.getBrightness(LightLayer.SKY, pos);
        final int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBlockState(pos).getLightEmission());
        return LightTexture.pack(block, sky);
    }

    public void requestOutlineEffect() {
        outlineEffectRequested = true;
    }

    protected boolean shouldShowEntityOutlines() {
        return outlineEffectRequested;
    }

    @Override
    public void close() {
    }
}
