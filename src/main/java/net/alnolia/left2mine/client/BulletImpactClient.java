/*
 * Plays ricochet sounds and draws fading bullet-hole decals on the client for bullet impacts sent
 * from the server. Impacts are filtered by dimension and distance, and the bullet-impact setting
 * picks between nothing, sound only, or sound plus decals. Decals sit in a bounded queue that is
 * aged each client tick and cleared when the level changes, the player logs out, or a clear
 * arrives for the current dimension. Rendering draws every live decal face in one textured batch
 * after entities.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.alnolia.left2mine.combat.BulletImpact;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BulletImpactClient {
    /**
     * Ordered oldest first, so evicting from the head drops the oldest decal.
     */
    static final Deque<BloodDecal> DECALS = new ArrayDeque<>();
    /**
     * Lifetime in client ticks; also the span over which a decal fades to transparent.
     */
    static final int LIFETIME = 200;
    static final int MAX_DECALS = 256;
    private static ClientLevel level;

    /**
     * Drops decals left over from a previous level whenever the client level object changes.
     */
    private static void context() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            DECALS.clear();
            level = current;
        }
    }

    @SubscribeEvent public static void receive(BulletImpact.Received event) {
        context();
        Minecraft minecraft = Minecraft.getInstance();
        BulletImpact impact = event.impact;
        // Ignores impacts in another dimension, with a non-finite position, or more than 64 blocks
        // from the player.
        if (level == null || minecraft.player == null || !level.dimension().location().equals(impact.dimension())
            || !Double.isFinite(impact.position().lengthSqr())
            || minecraft.player.position().distanceToSqr(impact.position()) > 64 * 64) return;
        // Mode 0 does nothing, mode 1 plays the sound only, and 2 or higher also adds a decal.
        int mode = CombatSettings.BULLET_IMPACT.get();
        if (mode == 0) return;
        level.playLocalSound(impact.position().x, impact.position().y, impact.position().z, CombatContent.RICOCHET.get(),
            SoundSource.PLAYERS, impact.pellet() ? .15F : .75F, 1, false);
        if (mode < 2) return;
        BloodDecal decal = new BloodDecal(level, impact.position(), impact.side());
        // A decal with no faces has nothing to draw and is dropped.
        if (decal.faces.isEmpty()) return;
        while (DECALS.size() >= MAX_DECALS) DECALS.removeFirst();
        DECALS.addLast(decal);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        context();
        Minecraft minecraft = Minecraft.getInstance();
        if (level == null || minecraft.player == null || minecraft.isPaused()) return;
        // Turning decals off in the settings clears the existing ones at once.
        if (CombatSettings.BULLET_IMPACT.get() < 2) { DECALS.clear(); return; }
        // Ages each decal by one tick, and removes it at 200 ticks, beyond 80 blocks, or when none
        // of its faces still sits on an unchanged, loaded block. Paused ticks return early, so
        // decals do not age while paused.
        DECALS.removeIf(decal -> ++decal.age >= LIFETIME
            || decal.center.distanceToSqr(minecraft.player.position()) > 80 * 80
            || decal.faces.stream().noneMatch(face -> level.hasChunkAt(face.block()) && level.getBlockState(face.block()) == face.state()));
    }

    @SubscribeEvent public static void reset(RagdollNetwork.Cleared event) {
        context();
        if (level != null && level.dimension().location().equals(event.packet.dimension())) DECALS.clear();
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DECALS.clear();
        level = null;
    }

    /**
     * Uses one render type for all decals, so the whole queue draws in a single batch that is
     * flushed at the end.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || level == null || DECALS.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        RenderType type = RenderType.entityNoOutline(CombatContent.id("textures/effects/bullethole/bullethole0.png"));
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(type);
        for (BloodDecal decal : DECALS) {
            if (!event.getFrustum().isVisible(decal.bounds) || decal.center.distanceToSqr(camera) > 64 * 64) continue;
            pose.pushPose();
            // Decal corners are drawn relative to the camera-offset centre, which keeps the float
            // vertex coordinates small.
            pose.translate(decal.center.x - camera.x, decal.center.y - camera.y, decal.center.z - camera.z);
            // Partial ticks smooth the fade: at age 100 with half a tick elapsed, t is 100.5 and
            // alpha is 1 - 100.5/200, about 0.50.
            float t = decal.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            float alpha = Math.clamp(1 - t / LIFETIME, 0, 1);
            for (BloodDecal.Face face : decal.faces) {
                // Faces whose block is unloaded or has changed since the impact are skipped, while
                // the decal's other faces still draw.
                if (!level.hasChunkAt(face.block()) || level.getBlockState(face.block()) != face.state()) continue;
                Vec3[] corners = {face.a(), face.b(), face.c(), face.d()};
                // Corners a, b, c and d map to UVs (u0,v0), (u1,v0), (u1,v1) and (u0,v1), in that
                // winding order.
                float[] us = {face.u0(), face.u1(), face.u1(), face.u0()};
                float[] vs = {face.v0(), face.v0(), face.v1(), face.v1()};
                // Light is sampled from the block in front of the face, where the decal is
                // visible, rather than from the solid block it lies on.
                int light = LevelRenderer.getLightColor(level, face.block().relative(face.normal()));
                for (int i = 0; i < 4; i++) {
                    Vec3 corner = corners[i].subtract(decal.center);
                    vertices.addVertex(pose.last(), (float) corner.x, (float) corner.y, (float) corner.z)
                        .setColor(1, 1, 1, alpha).setUv(us[i], vs[i]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose.last(), face.normal().getStepX(), face.normal().getStepY(), face.normal().getStepZ());
                }
            }
            pose.popPose();
        }
        buffers.endBatch(type);
    }

    private BulletImpactClient() {}
}
