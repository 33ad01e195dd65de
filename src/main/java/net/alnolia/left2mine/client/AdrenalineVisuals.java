/*
 * Replaces first-person hand rendering while the local player holds adrenaline in the main hand,
 * drawing both hands and the syringe from keyframe tables in AdrenalineMotion. hand() records when
 * the item was first seen held, picks the deploy, use or idle track, and interpolates one 16-value
 * row per frame. That row sets the item position and rotation and the hand positions passed to
 * MeleeHands. The syringe is drawn as two standalone baked models, body and cap. POSE supplies the
 * third-person arm pose.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.alnolia.left2mine.combat.CombatContent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person and arm-pose presentation for adrenaline. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class AdrenalineVisuals {
	/**
	 * Origin of all keyframe positions; every row offset is added to it.
	 */
	private static final Vec3 BASE = new Vec3(0.34D, -0.30D, -0.62D);
	/**
	 * Player the held state belongs to; a different player instance resets it so the deploy
	 * animation restarts.
	 */
	private static Player owner;
	private static boolean held;
	private static double equippedAt;

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// A different or null player resets held state.
		if (owner != player) {
			owner = player;
			held = false;
		}
		if (player == null || !player.getMainHandItem().is(CombatContent.ADRENALINE.get())) {
			held = false;
			return;
		}
		// While viewing through another entity nothing is cancelled, so vanilla rendering
		// continues.
		if (mc.getCameraEntity() != player) return;
		double now = ClientAnimationClock.time(mc.level, event.getPartialTick());
		if (!held) {
			held = true;
			equippedAt = now;
		}
		// Replace vanilla first-person rendering for both hands; both are drawn below.
		event.setCanceled(true);
		// The off-hand event is only cancelled; everything is drawn from the main-hand event.
		if (event.getHand() != InteractionHand.MAIN_HAND) return;

		boolean using = player.isUsingItem() && player.getUseItem().is(CombatContent.ADRENALINE.get());
		float tick = using ? player.getTicksUsingItem() + event.getPartialTick()
			: player.tickCount + event.getPartialTick();
		// Deploy plays at 1.5 frames per unit of clock time until frame 29, then the idle track
		// loops every 60 frames; a use at tick 4 samples use frame 6.
		float deploy = (float) (now - equippedAt) * 1.5F;
		float[] row = sample(using ? AdrenalineMotion.USE
			: deploy < 29.0F ? AdrenalineMotion.DEPLOY : AdrenalineMotion.IDLE,
			using ? tick * 1.5F : deploy < 29.0F ? deploy : tick * 1.5F % 60.0F);
		// Row layout: 0 to 2 item offset, 3 to 6 rotation quaternion, 7 to 9 left hand, 10 to 15
		// two further points for MeleeHands.
		Vec3 position = BASE.add(row[0], row[1], row[2]);
		Quaternionf rotation = new Quaternionf(row[3], row[4], row[5], row[6]);
		Vec3 leftHand = BASE.add(row[7], row[8], row[9]);
		PoseStack stack = event.getPoseStack();
		boolean mirrored = player.getMainArm() == HumanoidArm.LEFT;
		stack.pushPose();
		// Mirrors X for a left main arm.
		stack.scale(mirrored ? -1F : 1F, 1F, 1F);
		float swing = event.getSwingProgress();
		// At mid-swing (progress 0.5) the view moves 0.06 up and 0.25 along negative Z.
		stack.translate(0.0D, Math.sin(swing * Math.PI) * 0.06D, -Math.sin(swing * Math.PI) * 0.25D);
		Vector3f handOffset = rotation.transform(new Vector3f(0.0F, -0.06F, 0.0F));
		MeleeHands.render(stack, event.getMultiBufferSource(), event.getPackedLight(),
			position.add(handOffset.x, handOffset.y, handOffset.z), leftHand,
			BASE.add(row[10], row[11], row[12]), BASE.add(row[13], row[14], row[15]), mirrored, using ? 1F : 0F);
		stack.translate(position.x, position.y, position.z);
		stack.mulPose(rotation);
		stack.mulPose(Axis.ZP.rotationDegrees(-40F));
		stack.mulPose(Axis.XP.rotationDegrees(135F));
		stack.mulPose(Axis.YP.rotationDegrees(180F));
		stack.scale(0.48F, 0.48F, 0.48F);
		stack.translate(0.0D, -0.125D, 0.0D);
		// The cap is dropped once use reaches tick 6 (frame 9).
		for (String part : using && tick >= 6.0F ? new String[]{"body"} : new String[]{"body", "cap"}) {
			BakedModel model = mc.getModelManager().getModel(
				ModelResourceLocation.standalone(CombatContent.id("item/adrenaline/" + part)));
			mc.getItemRenderer().render(player.getMainHandItem(), ItemDisplayContext.NONE, false, stack,
				event.getMultiBufferSource(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, model);
		}
		stack.popPose();
	}

	/**
	 * Clamps the frame into the table, blends neighbouring rows linearly, then replaces the
	 * rotation with a slerp; frame 2.25 mixes rows 2 and 3 at 0.25.
	 */
	private static float[] sample(float[][] frames, float frame) {
		float f = Math.clamp(frame, 0F, frames.length - 1);
		int a = (int) f;
		int b = Math.min(a + 1, frames.length - 1);
		float t = f - a;
		float[] result = new float[16];
		for (int i = 0; i < 16; ++i) result[i] = frames[a][i] + (frames[b][i] - frames[a][i]) * t;
		Quaternionf q = new Quaternionf(frames[a][3], frames[a][4], frames[a][5], frames[a][6])
			.slerp(new Quaternionf(frames[b][3], frames[b][4], frames[b][5], frames[b][6]), t);
		result[3] = q.x; result[4] = q.y; result[5] = q.z; result[6] = q.w;
		return result;
	}

	/**
	 * Raises the arm in BLOCK pose only while the entity is using an item in that hand, otherwise
	 * ITEM.
	 */
	public static final IClientItemExtensions POSE = new IClientItemExtensions() {
		@Override
		public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
			return entity.isUsingItem() && entity.getUsedItemHand() == hand
				? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.ITEM;
		}
	};

	private AdrenalineVisuals() {}
}
