/*
 * Turns the left2mine:fakewall block into a disguise that looks like the block beneath it. During
 * model baking, every world-placed variant of that block is wrapped in this model. For each placed
 * block, getModelData searches downward for a block with a solid render and stores that block's
 * state under a private property. getQuads and the ambient-occlusion query read the property back
 * and use the copied block's model, falling back to the wrapped model when nothing was stored.
 */
package net.alnolia.left2mine.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FakeWallModel extends BakedModelWrapper<BakedModel> {

    /**
     * Key for the copied block state in per-position model data; only this class writes or reads
     * it.
     */
    private static final ModelProperty<BlockState> COPIED = new ModelProperty<>();

    /**
     * Private so instances come only from bake, each wrapping the model it replaces.
     */
    private FakeWallModel(final BakedModel original) { super(original); }

    @SubscribeEvent
    public static void bake(final ModelEvent.ModifyBakingResult event) {
        // The id must be exactly left2mine:fakewall and the variant anything but inventory, so
        // held and dropped items keep the unwrapped model.
        event.getModels().replaceAll((id, model) ->
                id.id().toString().equals("left2mine:fakewall")
                        && !id.variant().equals("inventory")
                        ? new FakeWallModel(model) : model);
    }

    @Override
    public ModelData getModelData(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final ModelData data) {
        // Probes pos.below(1) to pos.below(5) in order, so the nearest solid block wins; with air
        // one below and stone two below, stone is copied and the rest is never read.
        for (int i = 1; i <= 5; i++) {
            final BlockPos below = pos.below(i);
            final BlockState copied = level.getBlockState(below);
            // Copy the look of the first solid block up to five blocks below.
            if (copied.isSolidRender(level, below)) {
                // derive() starts from the incoming data, so properties already set by others
                // survive alongside COPIED.
                return data.derive().with(COPIED, copied).build();
            }
        }
        // No solid block within five: data is returned without COPIED, which makes both overrides
        // below fall back to the wrapped model.
        return data;
    }

    @Override
    public List<BakedQuad> getQuads(final BlockState state, final Direction side, final RandomSource random,
                                    final ModelData data, final RenderType renderType) {
        // Null when getModelData found nothing or the caller passed data that never went through
        // it, such as ModelData.EMPTY.
        final BlockState copied = data.get(COPIED);
        // The copied model gets the copied state and ModelData.EMPTY, so it draws its default look
        // and is not handed this block's data.
        return copied == null ? super.getQuads(state, side, random, data, renderType)
                : Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(copied).getQuads(copied, side, random, ModelData.EMPTY, renderType);
    }

    /**
     * The state-less query always reports true; the copied block's choice applies only through the
     * overload below.
     */
    @Override public boolean useAmbientOcclusion() { return true; }

    @Override
    public TriState useAmbientOcclusion(
            final BlockState state, final ModelData data, final RenderType renderType) {
        // Same fallback rule as getQuads, so shading follows whichever model supplies the quads.
        final BlockState copied = data.get(COPIED);
        return copied == null ? super.useAmbientOcclusion(state, data, renderType)
                : Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(copied).useAmbientOcclusion(copied, ModelData.EMPTY, renderType);
    }
}
