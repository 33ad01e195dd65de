// Stand-in for Minecraft BlockRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper,
            BlockEntityWithoutLevelRenderer blockEntityRenderer, BlockColors blockColors) {
        this.blockModelShaper = blockModelShaper;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData,
            RenderType renderType) {
        // Unlike the game, checkSides is ignored, so hidden faces are still emitted; quads get no
        // tint and no ambient occlusion, only white and the light at the block's own position.
        final BakedModel model = getBlockModel(state);
        final long seed = state.getSeed(pos);
        final int light = LevelRenderer.getLightColor(level, pos);
        for (Direction direction : Direction.values()) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, direction, random, modelData, renderType)) {
                consumer.putBulkData(pose.last(), quad, 1, 1, 1, 1, light, OverlayTexture.NO_OVERLAY);
            }
        }
        random.setSeed(seed);
        for (BakedQuad quad : model.getQuads(state, null, random, modelData, renderType)) {
            consumer.putBulkData(pose.last(), quad, 1, 1, 1, 1, light, OverlayTexture.NO_OVERLAY);
        }
    }
}
