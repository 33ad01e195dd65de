/*
 * Registers client-side renderers for acid pools and spit projectiles when the mod event bus fires
 * the register-renderers event. The pool renderer draws one flat, upward-facing square for each
 * surface point the pool reports, and the shared quad helper emits that square's four vertices.
 * The spit renderer rotates a pushed pose toward the camera, draws one fixed square, then pops the
 * pose. Both use the slime-block texture through a translucent render type, tinted green by vertex
 * colour.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpitProjectile;

/** Client-side renderers for the acid pool (a flat goo patch) and the spit projectile. */
@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpitClient {

    /** Slime-block texture, tinted green through the vertex colour. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/block/slime_block.png");

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(CombatContent.ACID_ENTITY.get(), ctx -> new EntityRenderer<AcidPool>(ctx) {
            @Override
            public ResourceLocation getTextureLocation(AcidPool pool) {
                return TEXTURE;
            }

            /** One unit quad per surface cell, placed relative to the entity's position. */
            @Override
            public void render(AcidPool pool, float yaw, float partial, PoseStack pose,
                               MultiBufferSource buf, int light) {
                VertexConsumer v = buf.getBuffer(RenderType.entityTranslucent(TEXTURE));
                PoseStack.Pose m = pose.last();
                for (Vec3 c : pool.surfaces()) {
                    // Each surface point becomes an offset from the pool's own position, because
                    // vertices are placed in the entity's pose; for example, a point at (10.5, 64,
                    // 3.5) with the pool at (10, 64, 3) gives (0.5, 0, 0.5).
                    float x = (float) (c.x - pool.getX());
                    float y = (float) (c.y - pool.getY());
                    float z = (float) (c.z - pool.getZ());
                    // The square spans half a block either side of the offset in x and z. Alpha is
                    // the opacity times 210, truncated by the cast, so an opacity of 0.5 gives
                    // 105.
                    quad(v, m, x - 0.5f, y, z - 0.5f, x + 0.5f, z + 0.5f, (int) (pool.opacity() * 210.0f), light);
                }
            }
        });

        e.registerEntityRenderer(CombatContent.SPIT_ENTITY.get(), ctx -> new EntityRenderer<SpitProjectile>(ctx) {
            @Override
            public ResourceLocation getTextureLocation(SpitProjectile s) {
                return TEXTURE;
            }

            /** A small camera-facing blob. */
            @Override
            public void render(SpitProjectile s, float yaw, float partial, PoseStack pose,
                               MultiBufferSource buf, int light) {
                // The push here and the pop at the end keep the camera rotation from affecting
                // whatever is rendered after this entity.
                pose.pushPose();
                // Rotating by the camera orientation makes the square in the local x-y plane face
                // the viewer.
                pose.mulPose(entityRenderDispatcher.cameraOrientation());
                VertexConsumer v = buf.getBuffer(RenderType.entityTranslucent(TEXTURE));
                PoseStack.Pose m = pose.last();
                // Each row holds x, y, u, v; the corners at ±0.2 make a 0.4-block square covering
                // the whole texture.
                for (float[] c : new float[][]{{-0.2f, -0.2f, 0, 1}, {0.2f, -0.2f, 1, 1},
                        {0.2f, 0.2f, 1, 0}, {-0.2f, 0.2f, 0, 0}}) {
                    v.addVertex(m.pose(), c[0], c[1], 0f).setColor(150, 220, 45, 240)
                            .setUv(c[2], c[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light).setNormal(m, 0f, 0f, 1f);
                }
                pose.popPose();
            }
        });
    }

    private static void quad(VertexConsumer v, PoseStack.Pose m, float x0, float y, float z0,
                             float x1, float z1, int a, int light) {
        // Each row holds x, z, u, v. All four vertices share one y, and the normal points straight
        // up.
        for (float[] c : new float[][]{{x0, z0, 0, 0}, {x0, z1, 0, 1}, {x1, z1, 1, 1}, {x1, z0, 1, 0}}) {
            v.addVertex(m.pose(), c[0], y, c[1]).setColor(155, 225, 35, a)
                    .setUv(c[2], c[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(m, 0f, 1f, 0f);
        }
    }
}
