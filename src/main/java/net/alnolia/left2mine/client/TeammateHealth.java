/*
 * Draws a health bar above the name tag of each visible teammate survivor. It handles
 * RenderNameTagEvent, filters targets through visible(), chooses downed or normal bar text through
 * bar(), and draws a translucent background quad and then the text at full brightness, facing the
 * camera.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.SurvivorHealth;
import net.alnolia.left2mine.survival.SurvivorState;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class TeammateHealth {
    /**
     * The viewer must be present, unable to build, not a spectator, and have the GUI shown. The
     * target must be another living, non-spectator entity the viewer can see, not an invincible
     * bot, and within 10 blocks (squared distance 100).
     */
    static boolean visible(LivingEntity target) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && !mc.player.getAbilities().mayBuild && !mc.player.isSpectator()
                && !mc.options.hideGui && !(target instanceof SurvivorBot bot && bot.invincible())
                && target != mc.player && target.isAlive() && !target.isSpectator()
                && !target.isInvisibleTo(mc.player) && mc.player.distanceToSqr(target) < 100.0;
    }

    /**
     * Downed survivors use the downed bar; both kinds take current health and absorption.
     */
    static SurvivorHealth.Bar bar(LivingEntity target) {
        return SurvivorState.down(target)
                ? SurvivorHealth.downed(target.getHealth(), target.getAbsorptionAmount())
                : SurvivorHealth.bar(target.getHealth(), target.getAbsorptionAmount());
    }

    @SubscribeEvent
    public static void render(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target) || !SurvivorActor.is(target)
                || !visible(target) || event.canRender().isFalse()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = event.getPoseStack();
        SurvivorHealth.Bar bar = bar(target);
        Vec3 anchor = target.getAttachments()
                .getNullable(EntityAttachment.NAME_TAG, 0, target.getViewYRot(event.getPartialTick()));
        // Entities without a name-tag attachment get no bar.
        if (anchor == null) return;
        pose.pushPose();
        // Raises the bar 0.5 blocks plus one scaled text line (9 px × 1.15 × 0.025 ≈ 0.259 blocks)
        // above the name-tag anchor.
        pose.translate(anchor.x, anchor.y + 0.5 + 9.0 * 1.15 * 0.025, anchor.z);
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // 0.025 blocks per pixel; the negative Y makes the text's downward-growing pixel rows draw
        // upright.
        pose.scale(0.025F, -0.025F, 0.025F);
        // A negative half of the text width centres the text on the anchor; the quad below spans
        // left-1 to -left+1.
        float left = -mc.font.width(bar.text()) / 2F;
        VertexConsumer background = event.getMultiBufferSource().getBuffer(RenderType.textBackground());
        // Background opacity (default 0.25) goes into the alpha byte: 0.25 × 255 = 63.75,
        // truncated to 63, giving 0x3F000000.
        int alpha = (int) (mc.options.getBackgroundOpacity(0.25F) * 255.0F) << 24;
        Matrix4f matrix = pose.last().pose();
        // The quad covers y -1 to 9 around the 9-pixel text line and sits at z -0.1, just behind
        // the text; 0xF000F0 is full block and sky light.
        background.addVertex(matrix, left - 1, 9, -0.1F).setColor(alpha).setLight(0xF000F0);
        background.addVertex(matrix, -left + 1, 9, -0.1F).setColor(alpha).setLight(0xF000F0);
        background.addVertex(matrix, -left + 1, -1, -0.1F).setColor(alpha).setLight(0xF000F0);
        background.addVertex(matrix, left - 1, -1, -0.1F).setColor(alpha).setLight(0xF000F0);
        // Drawn without shadow in NORMAL display mode, so the bar is depth-tested against the
        // world.
        mc.font.drawInBatch(bar.text(), left, 0, bar.color(), false, pose.last().pose(),
                event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, 0xF000F0);
        pose.popPose();
    }

    private TeammateHealth() {
    }
}
