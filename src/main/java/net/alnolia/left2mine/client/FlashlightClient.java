/*
 * Keeps the local player's flashlight state, toggles it from a key binding and tells the server
 * each change. Each frame it also works out the beam direction and whether flashlight or gunfire
 * light is drawn. State belongs to the current client level and player: context() resets it when
 * either changes, and the tick, event, query and beginWorld entry points call it first. beginWorld
 * sets this frame's mode and direction, the render passes read it through the getters and upload,
 * and endWorld turns the mode off.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.Flashlight;
import net.alnolia.left2mine.combat.GunItem;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL20;

/** Client-only input, aim and shader-uniform state for the synchronised flashlight. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class FlashlightClient {
	/**
	 * Defaults to F and is active only in game, not in GUIs.
	 */
	static final KeyMapping KEY = new KeyMapping("key.left2mine.flashlight",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "key.categories.left2mine");

	private static ClientLevel level;
	private static LocalPlayer owner;
	private static boolean enabled, renderingWorld;
	private static float shotLight;
	private static final Vector3f direction = new Vector3f(0, 0, -1);

	private static void context() {
		var mc = Minecraft.getInstance();
		// A new level or player turns the light off and releases shadow resources.
		if (level != mc.level || owner != mc.player) {
			level = mc.level;
			owner = mc.player;
			enabled = false;
			FlashlightShadows.release();
		}
	}

	public static boolean on() {
		context();
		return enabled;
	}

	private static boolean viewAllowed() {
		var mc = Minecraft.getInstance();
		return mc.player != null && Flashlight.allowed(mc.player)
				&& mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == mc.player;
	}

	/** The simple client overlay draws only the real first-person view. */
	public static boolean overlayActive() {
		return on() && CombatSettings.FLASHLIGHT_FIDELITY.get() == 0 && viewAllowed();
	}

	@SubscribeEvent
	public static void state(Flashlight.Updated event) {
		context();
		// The server's update overrides the local toggle.
		enabled = event.enabled;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Pre event) {
		context();
		var mc = Minecraft.getInstance();
		while (KEY.consumeClick()) {
			// Clicks with no player, an open screen or overlay, or a disallowed flashlight are
			// consumed but ignored.
			if (mc.player == null || mc.screen != null || mc.getOverlay() != null || !Flashlight.allowed(mc.player)) continue;
			// Drain the offhand-swap key when it shares the flashlight binding.
			if (KEY.getKey().equals(mc.options.keySwapOffhand.getKey())) while (mc.options.keySwapOffhand.consumeClick()) {}
			enabled = !enabled;
			// The local state flips first and the server is then told.
			PacketDistributor.sendToServer(new Flashlight.Toggle(enabled));
		}
		// Turns the light off, and tells the server, once the player may no longer use it.
		if (mc.player != null && mc.level != null && enabled && !Flashlight.allowed(mc.player)) {
			enabled = false;
			PacketDistributor.sendToServer(new Flashlight.Toggle(false));
		}
	}

	/** Computes this frame's beam direction and lighting state. */
	public static void beginWorld(float partialTick) {
		var mc = Minecraft.getInstance();
		FlashlightShadows.beginFrame();
		context();
		// Gunfire light is zero unless the lighting setting is above 0.
		shotLight = CombatSettings.GUNFIRE_LIGHTING.get() > 0
				? GunVisuals.sample(partialTick).flashAlpha() : 0;
		boolean visible = (enabled || shotLight > 0) && viewAllowed();
		// Decided once per frame so later passes see the same lighting mode.
		renderingWorld = visible && ((enabled && CombatSettings.FLASHLIGHT_FIDELITY.get()
				> 0) || shotLight > 0);
		// With nothing visible, direction keeps last frame's value.
		if (!visible) return;
		// View bobbing is subtracted and only 10% of the angle is used, so the beam lags only
		// slightly behind the view. Mth.DEG_TO_RAD converts degrees to radians.
		float pitch = Mth.wrapDegrees(mc.player.getViewXRot(partialTick)
				- Mth.lerp(partialTick, mc.player.xBobO, mc.player.xBob));
		float yaw = Mth.wrapDegrees(mc.player.getViewYRot(partialTick)
				- Mth.lerp(partialTick, mc.player.yBobO, mc.player.yBob));
		// Example: pitch 30 and yaw 90 turn the beam 3 and 9 degrees from -Z.
		direction.set(0, 0, -1).rotateX(-pitch * 0.1F * Mth.DEG_TO_RAD)
				.rotateY(-yaw * 0.1F * Mth.DEG_TO_RAD);
		// Without a gun in the main hand, the beam follows the view alone.
		if (!(mc.player.getMainHandItem().getItem() instanceof GunItem gun)) return;
		if (gun.spec.animated()) {
			AnimatedGunVisuals.flashlightDirection(partialTick, pitch, yaw, direction);
			return;
		}
		boolean left = mc.player.getMainArm() == HumanoidArm.LEFT;
		// An off-hand swing counts as no swing.
		float swing = mc.player.swingingArm == InteractionHand.OFF_HAND ? 0 : mc.player.getAttackAnim(partialTick);
		// A main-hand swing shoves the beam; otherwise reload progress turns it up to 45 degrees
		// toward the main arm, negative for the left arm.
		if (swing > 0) GunFlashlightAim.shove(swing, left, pitch, yaw, direction);
		else direction.rotateY((left ? -45 : 45) * GunVisuals.reloadProgress(partialTick) * Mth.DEG_TO_RAD);
	}

	public static void endWorld() { renderingWorld = false; }
	static boolean renderingWorld() { return renderingWorld; }
	/** True while gunfire light is being rendered. */
	static boolean shotActive() { return renderingWorld && shotLight > 0; }
	/** True while the flashlight beam is being rendered. */
	static boolean beamActive() {
		return renderingWorld && enabled && CombatSettings.FLASHLIGHT_FIDELITY.get() > 0;
	}
	static Vector3f direction() { return direction; }

	public static void upload(int lightLocation, int shotLocation) {
		var beamDirection = FlashlightShadows.lightDirection(direction);
		// Lights are off while the shadow pass is drawing.
		boolean active = renderingWorld && !FlashlightShadows.drawing();
		// The w component is 1 only when the beam itself is shown; gunfire alone leaves it 0.
		GL20.glUniform4f(lightLocation, beamDirection.x, beamDirection.y, beamDirection.z,
				active && enabled && CombatSettings.FLASHLIGHT_FIDELITY.get()
						> 0 ? 1 : 0);
		// A negative location means the shader has no gunfire uniform, so nothing is uploaded.
		if (shotLocation >= 0) GL20.glUniform1f(shotLocation, active ? shotLight : 0);
	}

	private FlashlightClient() {}
}
