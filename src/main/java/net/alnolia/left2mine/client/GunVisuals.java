/*
 * Drives the first-person look of a gun held in the main hand: a shot animation (kick and muzzle
 * flash) and a reload animation, both timed by ClientAnimationClock. Every entry point first calls
 * checkContext. It resets both animations whenever the level, player, selected slot or held gun
 * changes, or when no gun is held, and then feeds the current reload state to the reload
 * animation. fire starts a shot. applyForgeHandTransform samples both animations to turn and push
 * the arm, and draws a textured quad at the muzzle while the flash is visible.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GunAnimation;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.ReloadAnimation;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class GunVisuals implements IClientItemExtensions {
    private static final ResourceLocation FLASH = CombatContent.id("textures/gui/flash.png");
    private static final GunAnimation ANIMATION = new GunAnimation();
    private static final ReloadAnimation RELOAD = new ReloadAnimation();
    private static ClientLevel level;
    private static LocalPlayer owner;
    private static int slot = -1;
    private static boolean held;
    private static Item item;
    /**
     * Clock time before which an active reload is ignored; fire sets it for guns whose ammo uses
     * shells.
     */
    private static double cancelReloadUntil;

    private static void checkContext() {
        final Minecraft mc = Minecraft.getInstance();
        final int currentSlot = mc.player == null ? -1 : mc.player.getInventory().selected;
        final boolean holding = mc.player != null && mc.player.isAlive() && !mc.player.isSpectator()
                && mc.player.getMainHandItem().getItem() instanceof GunItem;
        final Item currentItem = holding ? mc.player.getMainHandItem().getItem() : null;
        // Because of !holding || !held, the reset also runs on every call while no gun is held and
        // on the first call after one is picked up, since held is still false from before.
        if (level != mc.level || owner != mc.player || slot != currentSlot || currentItem != item || !holding || !held) {
            ANIMATION.clear();
            RELOAD.clear();
            cancelReloadUntil = 0;
        }
        level = mc.level;
        owner = mc.player;
        slot = currentSlot;
        held = holding;
        item = currentItem;
        // Example: with reloadTicks 10, clock time 100 and cancelReloadUntil 103, this is false
        // until the clock reaches 103.
        boolean reloading = holding && GunItem.reloadTicks(mc.player.getMainHandItem()) > 0 && time(0) >= cancelReloadUntil;
        // Drops any running shot animation so kick and flash never play over a reload.
        if (reloading) ANIMATION.clear();
        RELOAD.update(reloading, time(mc.getTimer().getGameTimeDeltaPartialTick(false)));
    }

    public static void fire() {
        checkContext();
        if (!held) return;
        // For shell ammo, a shot holds off the reload pose for 4 clock units, so a shot taken
        // mid-reload shows its recoil instead.
        if (GunItem.spec(owner.getMainHandItem()).ammo.shells()) cancelReloadUntil = time(0) + 4;
        ANIMATION.fire(time(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)));
    }

    public static GunAnimation.Pose sample(float partialTick) {
        checkContext();
        final GunAnimation.Pose pose = ANIMATION.sample(time(partialTick));
        // Kick is scaled relative to a recoil of 1.5: a recoil of 3.0 gives scale 2 and doubles
        // the kick. With no gun held the scale is 1.
        final double scale = held ? GunItem.spec(owner.getMainHandItem()).handling.recoil() / 1.5D : 1;
        return new GunAnimation.Pose(pose.kick() * scale, pose.flashAlpha());
    }

    public static float reloadProgress(float partialTick) {
        checkContext();
        return RELOAD.sample(time(partialTick));
    }

    /**
     * Uses the tracked level. time(0) is used for threshold checks where the partial tick does not
     * matter.
     */
    private static double time(float partialTick) {
        return ClientAnimationClock.time(level, partialTick);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        checkContext();
    }

    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity player, InteractionHand hand, ItemStack stack) {
        return GunItem.reloadTicks(stack) > 0 ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.BOW_AND_ARROW;
    }

    @Override
    public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack, float partialTick, float equip, float swing) {
        // Returning false lets the default hand transform still run after these extra steps. Only
        // the main arm is changed, and only while it is not swinging.
        if (arm != player.getMainArm() || swing > 0) return false;
        final float reload = reloadProgress(partialTick);
        // Example: at reload progress 0.5 on the right arm, this turns 22.5 degrees, then shifts
        // 0.05 down and 0.25 along z.
        pose.mulPose(Axis.YP.rotationDegrees((arm == HumanoidArm.LEFT ? -45 : 45) * reload));
        pose.translate(0, -0.1D * reload, 0.5D * reload);
        // Uses the same test as checkContext, so a live reload suppresses both kick and flash.
        if (GunItem.reloadTicks(stack) > 0 && time(0) >= cancelReloadUntil) return false;
        final GunAnimation.Pose animation = sample(partialTick);
        pose.translate(0, 0, animation.kick());
        if (animation.flashAlpha() > 0) drawFlash(pose, player, arm, stack, equip, animation.flashAlpha());
        return false;
    }

    private static void drawFlash(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack, float equip, float alpha) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean left = arm == HumanoidArm.LEFT;
        final ItemDisplayContext context = left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        final BakedModel model = mc.getItemRenderer().getModel(stack, player.level(), player, player.getId());
        // Reproduce the hand transform up to the model origin to read the muzzle position.
        pose.pushPose();
        // Repeats the first-person hand offset. Equip progress lowers the hand by 0.6 per unit, so
        // the muzzle follows the equip motion.
        pose.translate(left ? -0.56F : 0.56F, -0.52F - equip * 0.6F, -0.72F);
        ClientHooks.handleCameraTransforms(pose, model, context, left);
        pose.translate(-0.5D, -0.5D, -0.5D);
        final Vec3 barrel = GunItem.spec(stack).muzzle;
        // The muzzle spec is in model pixels; dividing by 16 gives model units, so x 8 becomes
        // 0.5.
        final Vector3f muzzle = pose.last().pose().transformPosition((float) barrel.x / 16, (float) barrel.y / 16, (float) barrel.z / 16, new Vector3f());
        pose.popPose();
        // A fresh stack holds only the pose built from the model-view matrix and the computed
        // muzzle point, not the hand transform.
        final PoseStack flashPose = new PoseStack();
        flashPose.mulPose(MuzzleFlashGeometry.pose(RenderSystem.getModelViewMatrix(), muzzle));
        flash(flashPose, alpha);
    }

    /**
     * Unlike drawFlash, the point is already in the units of the given pose, so it is not divided
     * by 16.
     */
    static void nativeFlash(PoseStack pose, Vec3 point, float alpha) {
        final Vector3f muzzle = pose.last().pose().transformPosition((float) point.x, (float) point.y, (float) point.z, new Vector3f());
        final PoseStack flashPose = new PoseStack();
        flashPose.mulPose(MuzzleFlashGeometry.pose(RenderSystem.getModelViewMatrix(), muzzle));
        flash(flashPose, alpha);
    }

    private static void flash(PoseStack flashPose, float alpha) {
        final Minecraft mc = Minecraft.getInstance();
        // Four vertices at ±1 form one square around the muzzle pose, with UVs covering the whole
        // texture.
        final VertexConsumer vertices = mc.renderBuffers().bufferSource().getBuffer(RenderType.beaconBeam(FLASH, true));
        vertex(vertices, flashPose, -1, -1, 0, 1, alpha);
        vertex(vertices, flashPose, 1, -1, 1, 1, alpha);
        vertex(vertices, flashPose, 1, 1, 1, 0, alpha);
        vertex(vertices, flashPose, -1, 1, 0, 0, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack pose, float x, float y, float u, float v, float alpha) {
        // 0xF000F0 is full block and sky light, so the flash ignores world lighting. Alpha 0.5
        // gives 128.
        vertices.addVertex(pose.last(), x, y, 0).setColor(255, 255, 255, Math.round(alpha * 255)).setUv(u, v).setLight(0xF000F0).setNormal(0, 0, 1);
    }
}
