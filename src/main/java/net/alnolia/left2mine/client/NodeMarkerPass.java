package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.session.MapRuntime;

/**
 * Draws the creative map-node icons once per frame after the entities. Only the chunks around the
 * player that can hold a visible node are asked for their client nodes.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class NodeMarkerPass {
    /** Nodes handed to the marker renderer in the last pass. */
    static int renderedLastFrame;
    /** Duration of the last pass in nanoseconds. */
    static long lastPassNanos;

    /** Markers show within 25 blocks, which two chunks to each side always cover. */
    private static final int CHUNK_RADIUS = 2;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage. Only this one draws, so the icons go after the entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        long started = System.nanoTime();
        int rendered = 0;
        Minecraft mc = Minecraft.getInstance();
        // Outside creative the counters are still written, with 0 rendered.
        if (mc.level != null && mc.player != null && mc.player.isCreative()) {
            BlockPos playerPosition = mc.player.blockPosition();
            Vec3 camera = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // The arithmetic shift floors toward negative infinity, so block -1 falls in chunk -1,
            // not 0.
            int chunkX = playerPosition.getX() >> 4, chunkZ = playerPosition.getZ() >> 4;
            // A 5 by 5 square of chunks, 25 lookups per frame.
            for (int x = chunkX - CHUNK_RADIUS; x <= chunkX + CHUNK_RADIUS; x++)
                for (int z = chunkZ - CHUNK_RADIUS; z <= chunkZ + CHUNK_RADIUS; z++)
                    for (MapBlockEntity node : MapRuntime.clientNodes(mc.level, x, z)) {
                        if (!NodeMarkerRenderer.visible(node, playerPosition)) continue;
                        BlockPos pos = node.getBlockPos();
                        pose.pushPose();
                        // Positions are camera-relative; draw centres the icon in the block.
                        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                        NodeMarkerRenderer.draw(node, pose, buffers, LightTexture.FULL_BRIGHT);
                        pose.popPose();
                        rendered++;
                    }
            // Flushes the marker geometry now, within this stage.
            buffers.endBatch(NodeMarkerRenderer.RENDER_TYPE);
        }
        renderedLastFrame = rendered;
        // Measured even when nothing was drawn.
        lastPassNanos = System.nanoTime() - started;
    }

    private NodeMarkerPass() {
    }
}
