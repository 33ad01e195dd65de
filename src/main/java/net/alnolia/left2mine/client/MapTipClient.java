/*
 * Keeps a client-side list of text markers received from the mission network and draws each one as
 * a camera-facing label under a warning icon. receive applies create, remove and clear packets,
 * tick counts down each marker's life, and render draws the list after translucent blocks. Each of
 * these handlers first calls context, so tips left over from a previous client level are dropped
 * before use; logout empties the list when the player disconnects.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.session.MissionNetwork;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MapTipClient {
    /**
     * life counts down once per unpaused tick; zero or negative values never expire.
     */
    static final class Tip {
        final Vec3 position;
        final String text;
        int life;

        Tip(Vec3 position, String text, int life) {
            this.position = position;
            this.text = text;
            this.life = life;
        }
    }

    static final List<Tip> TIPS = new ArrayList<>();
    /**
     * Level the stored tips belong to, compared by identity in context.
     */
    private static ClientLevel level;

    /** Drops all stored tips whenever the client level changes. */
    private static void context() {
        var current = Minecraft.getInstance().level;
        if (level != current) { TIPS.clear(); level = current; }
    }

    @SubscribeEvent
    public static void receive(MissionNetwork.ReceivedTip received) {
        context();
        var tip = received.packet;
        // Packets for another dimension, with no level loaded, or with a non-finite position are
        // ignored.
        if (level == null || !level.dimension().location().equals(tip.dimension())
                || !Double.isFinite(tip.position().lengthSqr())) return;
        // CLEAR empties the list whatever position it carries, once it passes the checks above.
        if (tip.kind() == MissionNetwork.Tip.CLEAR) TIPS.clear();
        else if (tip.kind() == MissionNetwork.Tip.REMOVE) {
            // Only the first tip at exactly that position is removed.
            for (int i = 0; i < TIPS.size(); i++) {
                if (TIPS.get(i).position.equals(tip.position())) { TIPS.remove(i); break; }
            }
        } else if (tip.kind() == MissionNetwork.Tip.CREATE && tip.lifetime() != 0) {
            // Keep at most 256 tips, dropping the oldest first.
            if (TIPS.size() >= 256) TIPS.removeFirst();
            TIPS.add(new Tip(tip.position(), tip.text(), tip.lifetime()));
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        context();
        if (level == null || Minecraft.getInstance().isPaused()) return;
        // Only positive lives count down: a tip created with life 3 disappears on the third
        // unpaused tick.
        TIPS.removeIf(t -> t.life > 0 && --t.life == 0);
    }
    // Forget all tips on disconnect.
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { TIPS.clear(); level = null; }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // Draws only once per frame, at the stage after translucent blocks, and not while the HUD
        // is hidden.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || level == null || mc.player == null || mc.options.hideGui) return;
        var pose = event.getPoseStack();
        var camera = event.getCamera().getPosition();
        var buffers = mc.renderBuffers().bufferSource();
        var icon = RenderType.textSeeThrough(CombatContent.id("textures/gui/warnicon.png"));
        for (var tip : TIPS) {
            // Tips are anchored at the centre of their block, relative to the camera.
            var at = tip.position.add(0.5, 0.5, 0.5).subtract(camera);
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            // Flipping y makes text, laid out with y pointing down, read upright; at 0.025, one
            // 10-unit line is a quarter block.
            pose.scale(0.025F, -0.025F, 0.025F);
            // ";;" separates lines, and the -1 limit keeps trailing empty lines.
            var lines = tip.text.split(";;", -1);
            for (int i = 0; i < lines.length; i++)
                mc.font.drawInBatch(lines[i], -mc.font.width(lines[i]) / 2f, i * 10, 0xFFFFFFFF,
                        false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0,
                        LightTexture.FULL_BRIGHT);
            // Warning icon above the text, drawn full-bright and see-through.
            var vertices = buffers.getBuffer(icon);
            var matrix = pose.last().pose();
            // The quad spans y from -25 to 0.6, above the first text line, because negative y is
            // up after the flip.
            vertices.addVertex(matrix, -13.5F, -25.0F, 0).setColor(0xFFFFFFFF).setUv(0, 0)
                    .setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, -13.5F, .6F, 0).setColor(0xFFFFFFFF).setUv(0, 1)
                    .setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, 12.1F, .6F, 0).setColor(0xFFFFFFFF).setUv(1, 1)
                    .setLight(LightTexture.FULL_BRIGHT);
            vertices.addVertex(matrix, 12.1F, -25.0F, 0).setColor(0xFFFFFFFF).setUv(1, 0)
                    .setLight(LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        // Flushes all tips in one batch after the loop.
        buffers.endBatch();
    }

    private MapTipClient() {}
}
