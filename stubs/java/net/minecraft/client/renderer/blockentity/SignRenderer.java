// Stand-in for Minecraft SignRenderer: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public class SignRenderer implements BlockEntityRenderer<SignBlockEntity> {
    /**
     * Draws nothing, unlike Minecraft's sign renderer.
     */
    @Override
    public void render(SignBlockEntity sign, float partialTick, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay) {
    }
}
