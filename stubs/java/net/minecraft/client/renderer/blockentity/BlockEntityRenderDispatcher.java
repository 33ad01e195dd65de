// Stand-in for Minecraft BlockEntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** No block entity renderer is stood in, so every block entity draws nothing. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    /**
     * Every argument is dropped here, unlike Minecraft's dispatcher, which keeps them to build its
     * renderers.
     */
    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet,
            Supplier<BlockRenderDispatcher> blockRenderDispatcher, Supplier<ItemRenderer> itemRenderer,
            Supplier<EntityRenderDispatcher> entityRenderDispatcher) {
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose,
            MultiBufferSource buffers) {
        final BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        final Level level = blockEntity.getLevel();
        if (renderer == null || level == null) return;
        renderer.render(blockEntity, partialTick, pose, buffers, LevelRenderer.getLightColor(level,
                blockEntity.getBlockPos()), OverlayTexture.NO_OVERLAY);
    }
}
