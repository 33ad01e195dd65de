/*
 * Registers client rendering for special infected on the mod bus: a model layer and a MobRenderer
 * for every SpecialKind, plus a HUD line naming what restrains the local player. Each renderer
 * adds a bile coating and shrinks the spitter. It draws nothing while GunPerformanceStage hides
 * infected. For a smoker it draws the tongue to its victim and widens culling so the tongue stays
 * visible when the smoker itself is off screen.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.TongueGeometry;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpecialClient {
    /**
     * Layer names come from the kind id, so the layer and renderer registered for a kind bake the
     * same definition.
     */
    private static ModelLayerLocation layer(SpecialKind kind) {
        return new ModelLayerLocation(CombatContent.id(kind.id()), "main");
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (SpecialKind kind : SpecialKind.values()) {
            event.registerLayerDefinition(layer(kind), () -> SpecialModel.layer(kind));
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Shadow radius 0 means no shadow under special infected.
        SpecialContent.TYPES.forEach((kind, type) -> event.registerEntityRenderer(type.get(),
                context -> new MobRenderer<SpecialInfected, SpecialModel>(
                context, new SpecialModel(context.bakeLayer(layer(kind)), kind), 0.0F) {
            {
                addLayer(new BileCoatingLayer<>(this, this::getTextureLocation));
            }

            @Override
            protected void scale(SpecialInfected mob, PoseStack pose, float partial) {
                // Only the spitter is scaled, to 86 percent.
                if (kind == SpecialKind.SPITTER) pose.scale(0.86F, 0.86F, 0.86F);
            }
            @Override
            public ResourceLocation getTextureLocation(SpecialInfected entity) {
                return CombatContent.id("textures/entity/mobs/" + kind.id() + ".png");
            }
            @Override
            public boolean shouldRender(SpecialInfected mob, Frustum frustum,
                    double x, double y, double z) {
                if (super.shouldRender(mob, frustum, x, y, z)) return true;
                // A smoker off screen can still have its tongue in view
                var victim = mob.kind == SpecialKind.SMOKER ? mob.level().getEntity(mob.victimId()) : null;
                if (!(victim instanceof LivingEntity living)) return false;
                // The box spans eye to tongue tip at the previous tick (partial 0) and the current
                // one (partial 1), so every interpolated frame is covered, plus a small margin.
                var bounds = new AABB(mob.getEyePosition(), TongueGeometry.attachment(mob, living, 1.0F))
                        .minmax(new AABB(mob.getPosition(0.0F).add(0, mob.getEyeHeight(), 0),
                                TongueGeometry.attachment(mob, living, 0.0F)));
                return frustum.isVisible(bounds.inflate(0.065));
            }

            @Override
            public void render(SpecialInfected mob, float yaw, float partial, PoseStack pose,
                    MultiBufferSource buffers, int light) {
                // Hiding infected skips both body and tongue.
                if (!GunPerformanceStage.showInfected()) return;
                super.render(mob, yaw, partial, pose, buffers, light);
                if (mob.kind != SpecialKind.SMOKER || mob.victimId() < 0) return;
                var victim = mob.level().getEntity(mob.victimId());
                if (!(victim instanceof LivingEntity living)) return;
                // Tongue points are relative to the eye, matching the eye-height translate below.
                Vec3 start = mob.getPosition(partial).add(0, mob.getEyeHeight(), 0);
                Vec3 delta = TongueGeometry.attachment(mob, living, partial).subtract(start);
                // RenderType.leash draws triangle strips, so each triangle is sent as a, a, b, c,
                // c; the doubled ends form degenerate joins that keep neighbouring triangles from
                // bridging.
                VertexConsumer vertices = buffers.getBuffer(RenderType.leash());
                pose.pushPose();
                pose.translate(0.0F, mob.getEyeHeight(), 0.0F);
                Matrix4f matrix = pose.last().pose();
                for (var triangle : TongueGeometry.mesh(delta)) {
                    for (Vec3 point : new Vec3[] {triangle.a(), triangle.a(), triangle.b(),
                            triangle.c(), triangle.c()}) {
                        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                                .setColor(95, 50, 45, 255).setLight(light);
                    }
                }
                pose.popPose();
            }
        }));
    }

    @SubscribeEvent
    public static void hud(RegisterGuiLayersEvent event) {
        event.registerAboveAll(CombatContent.id("special_status"), (gui, delta) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) return;
            if (SpecialContent.restrained(mc.player)) {
                // Jockey wins over charger, then hunter, and any other restraint is reported as a
                // smoker; the text sits 35 pixels below centre in opaque light red.
                gui.drawCenteredString(mc.font, mc.player.hasEffect(SpecialContent.JOCKEYED)
                        ? "Ridden by a Jockey!" : mc.player.hasEffect(SpecialContent.CHARGED)
                                ? "Caught by a Charger!" : mc.player.hasEffect(SpecialContent.PINNED)
                                        ? "Pinned by a Hunter!" : "Caught by a Smoker!",
                        gui.guiWidth() / 2, gui.guiHeight() / 2 + 35, 0xFFFF7070);
            }
        });
    }
}
