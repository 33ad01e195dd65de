/*
 * Client-side blast visuals. For each received blast it spawns explosion, poof and smoke particles
 * and adds a scorch decal; each client tick ages and expires the scorches, and each frame draws
 * them after entities. The scorch deque and the level it belongs to are shared by all handlers:
 * context() drops scorches when the client level changes, and logout or a ragdoll clear for the
 * same dimension empties them. Scorches reuse BloodDecal for their geometry, age and fade.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatEffects;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BlastEffects {
    /**
     * Oldest first, capped at 128 entries in receive.
     */
    static final ArrayDeque<BloodDecal> SCORCHES = new ArrayDeque<>();
    /**
     * Compared by identity in context(), so a new level object counts as a change even within the
     * same dimension.
     */
    private static ClientLevel level;

    // Scorches belong to one client level; drop them whenever the level changes
    private static void context() {
        var next = Minecraft.getInstance().level;
        if (next != level) {
            SCORCHES.clear();
            level = next;
        }
    }

    @SubscribeEvent
    public static void receive(CombatEffects.Received event) {
        context();
        var p = event.blast;
        // Ignores blasts in another dimension, with a non-finite position, or farther than 64
        // blocks away (4096 is 64 squared).
        if (level == null || !level.dimension().location().equals(p.dimension())
                || !Double.isFinite(p.pos().lengthSqr())
                || Minecraft.getInstance().player == null || Minecraft.getInstance().player.position()
                    .distanceToSqr(p.pos()) > 4096) return;
        var pos = p.pos();
        // Seeded from the packet, so the same seed always gives the same particle pattern.
        var random = RandomSource.create(p.seed());
        for (int i = 0; i < 2; i++) level.addParticle(ParticleTypes.EXPLOSION_EMITTER,
            pos.x, pos.y, pos.z, 1, 0, 0);
        // 96 random offsets inside a 6-block cube around the blast; an offset is skipped if its
        // endpoint is in an unloaded chunk or fails the CombatSight visibility test.
        for (int i = 0; i < 96; i++) {
            var offset = new Vec3(random.nextDouble() * 6 - 3,
                random.nextDouble() * 6 - 3, random.nextDouble() * 6 - 3);
            var end = pos.add(offset);
            if (!CombatSight.chunksLoaded(level, pos, end)
                    || !CombatSight.visible(level, pos, end, Minecraft.getInstance().player)) continue;
            // Speed falls with distance and has a random factor in [0.3, 1.3). For example, an
            // offset of length 2 gives 0.5 / (0.5 + 0.1), about 0.83, before that factor.
            var velocity = offset.normalize().scale(0.5
                / (offset.length() / 4 + 0.1) * (random.nextFloat() * random.nextFloat() + 0.3));
            var middle = pos.add(offset.scale(0.5));
            level.addParticle(ParticleTypes.POOF, middle.x, middle.y, middle.z,
                velocity.x, velocity.y, velocity.z);
            level.addParticle(ParticleTypes.SMOKE, end.x, end.y, end.z,
                velocity.x, velocity.y, velocity.z);
        }
        while (SCORCHES.size() >= 128) SCORCHES.removeFirst();
        var decal = new BloodDecal(level, pos, 0, true);
        // A decal that found no faces to stick to is dropped.
        if (!decal.faces.isEmpty()) SCORCHES.addLast(decal);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        context();
        var mc = Minecraft.getInstance();
        // Ageing stops while the game is paused.
        if (level == null || mc.player == null || mc.isPaused()) return;
        // Expire scorches that are old, far away, or no longer rest on their original blocks
        SCORCHES.removeIf(d -> ++d.age >= BloodDecal.LIFETIME || d.center.distanceToSqr(mc.player.position()) > 6400
            || d.faces.stream().noneMatch(f -> level.hasChunkAt(f.block())
                && level.getBlockState(f.block()) == f.state()));
    }

    @SubscribeEvent
    public static void clear(RagdollNetwork.Cleared e) {
        context();
        if (level != null && level.dimension().location().equals(e.packet.dimension())) SCORCHES.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        SCORCHES.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || level == null || SCORCHES.isEmpty()) return;
        var mc = Minecraft.getInstance();
        var pose = event.getPoseStack();
        var camera = event.getCamera().getPosition();
        // Every scorch uses one texture, so all of them go into one buffer, which endBatch flushes
        // at the end.
        var type = RenderType.entityNoOutline(CombatContent.id("textures/effects/scorch/scorch0.png"));
        var buffers = mc.renderBuffers().bufferSource();
        var vertices = buffers.getBuffer(type);
        for (var d : SCORCHES) {
            if (!event.getFrustum().isVisible(d.bounds)) continue;
            pose.pushPose();
            // Translates to the decal centre relative to the camera, and the vertices are then
            // offsets from that centre, which keeps the float values small.
            pose.translate(d.center.x - camera.x, d.center.y - camera.y, d.center.z - camera.z);
            // The partial tick is added to the age so the fade moves smoothly between ticks.
            var alpha = BloodDecal.opacity(d.age + event.getPartialTick().getGameTimeDeltaPartialTick(false));
            for (var f : d.faces) {
                // A face whose block has changed is hidden right away, even before the tick
                // handler removes the whole decal.
                if (!level.hasChunkAt(f.block()) || level.getBlockState(f.block()) != f.state()) continue;
                var points = new Vec3[] { f.a(), f.b(), f.c(), f.d() };
                // UV corners follow the points a, b, c, d as (u0,v0), (u1,v0), (u1,v1), (u0,v1).
                var us = new float[] { f.u0(), f.u1(), f.u1(), f.u0() };
                var vs = new float[] { f.v0(), f.v0(), f.v1(), f.v1() };
                // Light is sampled from the block the face points into.
                int light = LevelRenderer.getLightColor(level, f.block().relative(f.normal()));
                for (int i = 0; i < 4; i++) {
                    var p = points[i].subtract(d.center);
                    vertices.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z)
                        .setColor(1f, 1f, 1f, alpha).setUv(us[i], vs[i]).setLight(light)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setNormal(pose.last(), f.normal().getStepX(), f.normal().getStepY(), f.normal().getStepZ());
                }
            }
            pose.popPose();
        }
        buffers.endBatch(type);
    }
}
