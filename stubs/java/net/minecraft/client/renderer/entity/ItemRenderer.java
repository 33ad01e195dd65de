// Stand-in for Minecraft ItemRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final ItemModelShaper itemModelShaper;
    private final ItemColors itemColors;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ModelManager modelManager,
            ItemColors itemColors, BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.itemModelShaper = new ItemModelShaper(modelManager);
        this.itemColors = itemColors;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        // No item swaps its model by display context here, unlike Minecraft, which shows the
        // trident and spyglass with their inventory models in GUI, ground and fixed views.
        if (stack.isEmpty()) return;
        pose.pushPose();
        final BakedModel transformed = ClientHooks.handleCameraTransforms(pose, model, context, leftHand);
        pose.translate(-0.5F, -0.5F, -0.5F);
        if (transformed.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, context, pose, buffers, light, overlay);
        } else {
            for (BakedModel pass : transformed.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) {
                    renderModelLists(pass, stack, light, overlay, pose,
                            getFoilBufferDirect(buffers, type, true, stack.hasFoil()));
                }
            }
        }
        pose.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            VertexConsumer buffer) {
        final RandomSource random = RandomSource.create();
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(pose, buffer, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuadList(pose, buffer, model.getQuads(null, null, random), stack, light, overlay);
    }

    public void renderQuadList(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack, int light,
            int overlay) {
        for (BakedQuad quad : quads) {
            final int color = quad.isTinted() && !stack.isEmpty() ? itemColors.getColor(stack, quad.getTintIndex()) : -1;
            buffer.putBulkData(pose.last(), quad, (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F,
                    (color & 255) / 255F, (color >>> 24) / 255F, light, overlay);
        }
    }

    /**
     * noEntity and withGlint are ignored, so enchanted items get no glint. Minecraft layers a
     * glint buffer over the base one when withGlint is true.
     */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
            boolean withGlint) {
        return buffers.getBuffer(type);
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        final BakedModel model = itemModelShaper.getItemModel(stack);
        final ClientLevel clientLevel = level instanceof ClientLevel client ? client : null;
        final BakedModel resolved = model.getOverrides().resolve(model, stack, clientLevel, entity, seed);
        return resolved == null ? itemModelShaper.getModelManager().getMissingModel() : resolved;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, pose, buffers, level, light, overlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, context, leftHand, pose, buffers, light, overlay, getModel(stack, level, entity, seed));
    }
}
