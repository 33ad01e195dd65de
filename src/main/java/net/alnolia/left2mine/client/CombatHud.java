/*
 * Draws the HUD for a gun held in the main hand: a crosshair in place of the vanilla one, and an
 * ammo counter above the hotbar. The vanilla crosshair layer is cancelled whenever visible()
 * holds, and render then draws four marks whose size comes from projecting the gun's angular
 * spread onto the window width. That projection uses the last configured vertical FOV recorded by
 * worldFov, so scope zoom does not resize the crosshair. renderSpread keeps static state in the
 * spread fields to ease spread changes over one tick; render clears it whenever the HUD is hidden
 * or the view is not first person.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.alnolia.left2mine.combat.FirearmAccuracy;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.WeaponSpec;

/**
 * HUD for a held gun: a plain crosshair and a compact magazine/reserve
 * ammo counter.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CombatHud {
	/**
	 * Starts at 70 and is replaced by the first ComputeFov event that uses the configured FOV.
	 */
	private static double worldVerticalFov = 70.0;

	/**
	 * Player, gun and hotbar slot that the current interpolation belongs to; setting spreadPlayer
	 * to null forces a fresh start on the next renderSpread call.
	 */
	private static LocalPlayer spreadPlayer;
	private static WeaponSpec spreadGun;
	private static int spreadSlot;
	private static int spreadAmmo;
	/**
	 * Interpolation runs from spreadFrom to spreadTo over one tick, starting at spreadStarted,
	 * which is measured in player ticks plus partial tick.
	 */
	private static float spreadFrom;
	private static float spreadTo;
	private static double spreadStarted;

	private CombatHud() {}

	/** Crosshair dimensions in physical viewport pixels. */
	record Crosshair(int gap, int armLength, int thickness) {}

	/** Keep the configured FOV for the crosshair instead of scope zoom. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void worldFov(ViewportEvent.ComputeFov event) {
		// Events without the configured FOV are ignored, so zoomed or scoped FOVs never reach the
		// crosshair; LOWEST priority reads the value after other handlers have changed it.
		if (event.usedConfiguredFov()) {
			worldVerticalFov = event.getFOV();
		}
	}

	public static boolean visible() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null && !mc.player.isSpectator() && !mc.options.hideGui
				&& mc.player.getMainHandItem().getItem() instanceof GunItem;
	}

	/** Hide Minecraft's crosshair only while rendering our gun HUD. */
	@SubscribeEvent
	public static void vanillaCrosshair(RenderGuiLayerEvent.Pre event) {
		// Vanilla's crosshair is cancelled only while visible() holds, so it comes back as soon as
		// the gun is put away.
		if (event.getName().equals(VanillaGuiLayers.CROSSHAIR) && visible()) {
			event.setCanceled(true);
		}
	}

	public static void render(GuiGraphics gui, DeltaTracker delta) {
		// These switches skip everything, including the spread reset below.
		if (Boolean.getBoolean("left2mine.profile.noCombatHud")
				|| GunPerformanceVerification.sweepNoHud()) {
			return;
		}
		if (!visible()) {
			// Clearing the owner makes the next visible frame restart smoothing instead of
			// animating from stale values.
			spreadPlayer = null;
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		ItemStack stack = mc.player.getMainHandItem();
		// The scope overlay takes the crosshair's place; the crosshair branch below is skipped and
		// its spread state is cleared.
		if (SniperScope.active()) {
			SniperScope.render(gui);
		}

		if (mc.options.getCameraType().isFirstPerson() && !SniperScope.active()) {
			WeaponSpec gun = GunItem.spec(stack);
			float spread = renderSpread(stack, delta.getGameTimeDeltaPartialTick(false));
			Window window = mc.getWindow();
			Crosshair crosshair = crosshair(gun, spread, window.getWidth(), crosshairFov());
			int x = window.getWidth() / 2;
			int y = window.getHeight() / 2;
			int gap = crosshair.gap(), length = crosshair.armLength(), thickness = crosshair.thickness();
			int halfThickness = thickness / 2;
			// The inverse GUI scale makes one unit equal one window pixel; at GUI scale 3 the pose
			// is scaled by 1/3, so the centre taken from window width and height lands mid-screen.
			float screenPixel = (float) (1.0 / window.getGuiScale());
			gui.pose().pushPose();
			try {
				// These are physical viewport pixels, never GUI-scale-magnified.
				gui.pose().scale(screenPixel, screenPixel, 1.0f);
				// Four arms in order below, above, right and left, each starting gap pixels from
				// the centre and centred on its axis by halfThickness.
				mark(gui, x - halfThickness, y + gap, thickness, length);
				mark(gui, x - halfThickness, y - gap - length, thickness, length);
				mark(gui, x + gap, y - halfThickness, length, thickness);
				mark(gui, x - gap - length, y - halfThickness, length, thickness);
			} finally {
				gui.pose().popPose();
			}
		} else {
			spreadPlayer = null;
		}

		// The counter is right-aligned 90 GUI pixels right of centre and 40 pixels above the
		// bottom edge.
		int right = gui.guiWidth() / 2 + 90, y = gui.guiHeight() - 40;
		WeaponSpec gun = GunItem.spec(stack);
		// The M60 has its own translation key and infinite guns use another; every key gets the
		// same three arguments: ammo, magazine size and reserve.
		Component ammo = Component.translatable(gun == WeaponSpec.M60 ? "hud.left2mine.m60_ammo"
				: gun.infinite() ? "hud.left2mine.ammo" : "hud.left2mine.gun_ammo",
				GunItem.ammo(stack), gun.ammo.magazine(), GunItem.reserve(stack));
		int x = right - mc.font.width(ammo);
		gui.fill(x - 5, y - 2, right + 5, y + mc.font.lineHeight + 1, 0xBB000000);
		gui.drawString(mc.font, ammo, x, y, ammoColor(stack));
		if (GunItem.reloadTicks(stack) > 0) {
			Component reload = Component.translatable("hud.left2mine.reloading");
			gui.drawString(mc.font, reload, right - mc.font.width(reload), y - 10, 0xFFFFFFFF);
		}
	}

	/** Red when a finite gun has nothing left in magazine or reserve, white otherwise. */
	static int ammoColor(ItemStack stack) {
		return !GunItem.spec(stack).infinite() && GunItem.ammo(stack) == 0 && GunItem.reserve(stack) == 0
				? 0xFFCC0000 : 0xFFFFFFFF;
	}

	/**
	 * Smooths the received spread over one tick, and resets on player, gun or
	 * slot changes.
	 */
	static float renderSpread(ItemStack stack, float partialTick) {
		LocalPlayer player = Minecraft.getInstance().player;
		float received = GunItem.spread(stack);
		WeaponSpec gun = GunItem.spec(stack);
		int ammo = GunItem.ammo(stack);
		if (player == null) {
			spreadPlayer = null;
			return received;
		}
		// Fractional tick time; the partial tick is clamped so that now only moves forward within
		// a tick.
		double now = player.tickCount + Mth.clamp(partialTick, 0.0f, 1.0f);
		// A different player, gun or slot, or time running backwards, snaps both ends to the
		// received spread with no animation.
		if (spreadPlayer != player || spreadGun != gun || spreadSlot != player.getInventory().selected
				|| now < spreadStarted) {
			spreadPlayer = player;
			spreadGun = gun;
			spreadSlot = player.getInventory().selected;
			spreadTo = received;
			spreadFrom = received;
			spreadStarted = now;
		} else if (received != spreadTo || ammo < spreadAmmo) {
			// After a shot, start from the received spread instead of animating
			// from the previous sample.
			spreadFrom = ammo < spreadAmmo ? received : interpolatedSpread(now);
			spreadTo = received;
			spreadStarted = now;
		}
		// Stored on every call, so a drop in ammo between two calls marks a shot.
		spreadAmmo = ammo;
		return interpolatedSpread(now);
	}

	private static float interpolatedSpread(double now) {
		// Example: from 2 to 4 started at tick 100; at now 100.5 the result is 3, and from tick
		// 101 on it stays at 4.
		return Mth.lerp((float) Math.clamp(now - spreadStarted, 0.0, 1.0), spreadFrom, spreadTo);
	}

	/** Include the model's authored shot direction, then allow bounded spread to open. */
	static float crosshairDegrees(WeaponSpec gun, float spreadDegrees) {
		// The crosshair angle is the gun's pellet yaw plus the spread after
		// FirearmAccuracy.bounded.
		return gun.handling.pelletYaw() + FirearmAccuracy.bounded(spreadDegrees);
	}

	/** Projects the crosshair angle onto the viewport width through the given FOV. */
	static Crosshair crosshair(WeaponSpec gun, float spreadDegrees, int viewportWidth, double sourceFov) {
		int width = Math.max(1, viewportWidth);
		// A non-finite FOV falls back to 90; otherwise clamping to 1–179 keeps the division below
		// away from zero.
		float fov = (float) (Double.isFinite(sourceFov) ? Math.clamp(sourceFov, 1.0, 179.0) : 90.0);
		// Example: width 1920, FOV 86.06 and 3 degrees give projected 66.9; gap is 26, and length
		// goes from 15 to 52 (twice the gap) but is capped at 24 (1.25% of width).
		float projected = width * crosshairDegrees(gun, spreadDegrees) * (1.0f / fov);
		int gap = Math.max(2, (int) (projected * 0.4f));
		int length = Math.max(width / 128, (int) (projected * 2.0f * 0.1f));
		length = Math.max(length, gap * 2);
		length = Math.max(1, Math.min(length, (int) (width * 0.0125)));
		return new Crosshair(gap, length, 2);
	}

	static double crosshairFov() {
		return sourceFov(worldVerticalFov);
	}

	/** Converts a vertical FOV into the horizontal FOV of a 4:3 view. */
	static double sourceFov(double verticalDegrees) {
		double vertical = Double.isFinite(verticalDegrees) ? Math.clamp(verticalDegrees, 1.0, 179.0) : 70.0;
		// Example: a vertical FOV of 70 gives tan 35° × 4/3 ≈ 0.934, so atan ≈ 43.03° and the
		// horizontal FOV ≈ 86.06°.
		return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(vertical) / 2.0) * (4.0 / 3.0)));
	}

	private static void mark(GuiGraphics gui, int x, int y, int width, int height) {
		// A translucent dark rectangle one pixel larger on each side outlines the white fill drawn
		// over it.
		gui.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xAA000000);
		gui.fill(x, y, x + width, y + height, 0xFFFFFFFF);
	}
}
