// Stand-in for Minecraft BakedModel: only the members this mod calls.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

// The defaults below are NeoForge's IBakedModelExtension methods, kept here with the type they extend.
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random);

    boolean useAmbientOcclusion();

    boolean isCustomRenderer();

    TextureAtlasSprite getParticleIcon();

    ItemTransforms getTransforms();

    // Abstract in the game; a default here so wrappers that leave it out still stand.
    default ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }

    default List<BakedQuad> getQuads(final BlockState state, final Direction side, final RandomSource rand,
            final ModelData data, final RenderType renderType) {
        return getQuads(state, side, rand);
    }

    default TriState useAmbientOcclusion(final BlockState state, final ModelData data, final RenderType renderType) {
        return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }

    default BakedModel applyTransform(final ItemDisplayContext transformType, final PoseStack poseStack, final boolean applyLeftHandTransform) {
        getTransforms().getTransform(transformType).apply(applyLeftHandTransform, poseStack);
        return this;
    }

    default ModelData getModelData(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final ModelData modelData) {
        return modelData;
    }

    default TextureAtlasSprite getParticleIcon(final ModelData data) { return getParticleIcon(); }

    /**
     * Always solid in this stub; NeoForge takes the block's chunk layers from
     * ItemBlockRenderTypes.
     */
    default ChunkRenderTypeSet getRenderTypes(final BlockState state, final RandomSource rand, final ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.solid());
    }

    /**
     * Always cutout here; NeoForge picks a fallback item render type from the stack, the model and
     * the fabulous flag.
     */
    default List<RenderType> getRenderTypes(final ItemStack itemStack, final boolean fabulous) { return List.of(RenderType.cutout()); }

    default List<BakedModel> getRenderPasses(final ItemStack itemStack, final boolean fabulous) { return List.of(this); }
}
