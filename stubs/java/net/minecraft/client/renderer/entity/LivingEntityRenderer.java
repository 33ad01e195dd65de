// Stand-in for Minecraft LivingEntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))
                .isCanceled()) {
            return;
        }
        pose.pushPose();
        model.attackTime = getAttackAnim(entity, partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        // The head turn is not clamped against a vehicle's body here, and sleeping entities get no
        // bed offset, unlike Minecraft; netHead is simply head yaw minus body yaw.
        final float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        final float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        final float netHead = headRot - bodyRot;
        final float xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        final float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        final float bob = getBob(entity, partialTick);
        setupRotations(entity, pose, bob, bodyRot, partialTick, scale);
        pose.scale(-1, -1, 1);
        scale(entity, pose, partialTick);
        pose.translate(0, -1.501F, 0);
        float walkSpeed = 0;
        float walkPosition = 0;
        if (!entity.isPassenger() && entity.isAlive()) {
            walkSpeed = Math.min(entity.walkAnimation.speed(partialTick), 1);
            walkPosition = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) walkPosition *= 3;
        }
        model.prepareMobModel(entity, walkPosition, walkSpeed, partialTick);
        model.setupAnim(entity, walkPosition, walkSpeed, bob, netHead, xRot);
        final Minecraft minecraft = Minecraft.getInstance();
        final boolean visible = isBodyVisible(entity);
        final boolean translucent = !visible && !entity.isInvisibleTo(minecraft.player);
        final RenderType type = getRenderType(entity, visible, translucent, minecraft.shouldEntityAppearGlowing(entity));
        if (type != null) {
            model.renderToBuffer(pose, buffers.getBuffer(type), light,
                    getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick)), translucent ? 654311423 : -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, light, entity, walkPosition, walkSpeed, partialTick, bob, netHead, xRot);
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        final ResourceLocation texture = getTextureLocation(entity);
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (bodyVisible) return model.renderType(texture);
        return glowing ? RenderType.outline(texture) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress),
                OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected boolean isBodyVisible(T entity) {
        return !entity.isInvisible();
    }

    /**
     * Only the body yaw and the death tip are applied. Minecraft also adds the freezing shake, the
     * sleep and spin-attack poses, and the upside-down flip for special names.
     */
    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - yBodyRot)));
        if (entity.deathTime > 0) {
            final float progress = Math.min(Mth.sqrt((entity.deathTime + partialTick - 1) / 20 * 1.6F), 1);
            pose.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(progress * getFlipDegrees(entity))));
        }
    }

    protected float getFlipDegrees(T entity) {
        return 90;
    }

    protected float getAttackAnim(T entity, float partialTick) {
        return entity.getAttackAnim(partialTick);
    }

    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0;
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    /**
     * Team name-tag visibility and the vehicle check are absent here. Minecraft hides the names of
     * entities that carry passengers and applies team rules; it also uses isDiscrete where this
     * uses isCrouching.
     */
    @Override
    protected boolean shouldShowName(T entity) {
        final double distance = entityRenderDispatcher.distanceToSqr(entity);
        final float range = entity.isCrouching() ? 32 : 64;
        if (distance >= range * range) return false;
        final Minecraft minecraft = Minecraft.getInstance();
        return !minecraft.options.hideGui && entity != minecraft.getCameraEntity()
                && !entity.isInvisibleTo(minecraft.player);
    }
}
