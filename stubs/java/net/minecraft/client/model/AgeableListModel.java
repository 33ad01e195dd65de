// Stand-in for Minecraft AgeableListModel: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    private final boolean scaleHead;
    private final float babyYHeadOffset;
    private final float babyZHeadOffset;
    private final float babyHeadScale;
    private final float babyBodyScale;
    private final float bodyYOffset;

    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType, boolean scaleHead,
            float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        super(renderType);
        this.scaleHead = scaleHead;
        this.babyYHeadOffset = babyYHeadOffset;
        this.babyZHeadOffset = babyZHeadOffset;
        this.babyHeadScale = babyHeadScale;
        this.babyBodyScale = babyBodyScale;
        this.bodyYOffset = bodyYOffset;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!young) {
            headParts().forEach(part -> part.render(pose, buffer, light, overlay, color));
            bodyParts().forEach(part -> part.render(pose, buffer, light, overlay, color));
            return;
        }
        pose.pushPose();
        if (scaleHead) {
            final float scale = 1.5F / babyHeadScale;
            pose.scale(scale, scale, scale);
        }
        pose.translate(0, babyYHeadOffset / 16, babyZHeadOffset / 16);
        headParts().forEach(part -> part.render(pose, buffer, light, overlay, color));
        pose.popPose();
        pose.pushPose();
        final float scale = 1 / babyBodyScale;
        pose.scale(scale, scale, scale);
        pose.translate(0, bodyYOffset / 16, 0);
        bodyParts().forEach(part -> part.render(pose, buffer, light, overlay, color));
        pose.popPose();
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();
}
