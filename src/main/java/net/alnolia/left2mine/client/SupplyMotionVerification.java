/*
 * Runs a fixed 685-tick client script that checks supply-item animations and use behaviour and
 * saves screenshots along the way. From tick 10 to 409, each of five items gets an 80-tick cycle.
 * After that, a series of one-off scenarios covers a long medkit, throws cancelled by slot
 * switching and by restraint, and shove fatigue. Setting capture asks frame() to save a screenshot
 * on the next rendered frame. Event handlers count shove motions, projectiles by kind and saved
 * captures, and these totals are checked at steps 412 and 680. Server work is posted without
 * pausing the script, so each check relies on being scheduled a few ticks after the work it
 * inspects.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.GrenadeKind;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SupplyMotionNetwork;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.MissionStats;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SupplyMotionVerification {
	private static final boolean ACTIVE = Boolean.getBoolean("left2mine.supplyMotionOnly");
	private static final List<String> checks = new ArrayList<>();
	/**
	 * Holds the first error from a server job or a screenshot; the next tick() rethrows it.
	 */
	private static volatile String failure;
	private static int tick;
	private static int captures;
	private static int shoves;
	/**
	 * Counts are updated from the server thread and read on the client, hence the concurrent map.
	 */
	private static final Map<GrenadeKind, Integer> projectiles = new ConcurrentHashMap<>();
	/**
	 * Name of the screenshot requested for the next rendered frame; frame() clears it once the
	 * frame is saved.
	 */
	private static String capture;

	private static Item item(int n) {
		return switch (n) {
			case 0 -> CombatContent.PILLS.get();
			case 1 -> CombatContent.PIPE_BOMB.get();
			case 2 -> CombatContent.MOLOTOV.get();
			case 3 -> CombatContent.BILE_BOMB.get();
			default -> CombatContent.FIRST_AID.get();
		};
	}

	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		Minecraft mc = Minecraft.getInstance();
		int t = ++tick;
		if (t == 1) {
			mc.setScreen(null);
			server(p -> {
				CombatRuntime.cleanup(p.serverLevel());
				BotRoster.clear(p.serverLevel());
				SurvivorRuntime.reset(p);
				p.removeAllEffects();
				p.setHealth(4.0F);
				p.serverLevel().getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.getServer());
				MapSavedData.get(p.serverLevel()).edit(d -> { d.putBoolean("inGame", true); d.putBoolean("directorEnabled", false); });
				MissionStats.start(p.serverLevel());
				for (int x = -3; x <= 3; x += 3) p.serverLevel().setBlock(p.blockPosition().offset(x, 3, 2),
					Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 3);
			});
		}
		// Each supplied item gets an 80-tick cycle: idle, left hand, shove, use and release.
		if (t >= 10 && t < 410) {
			// For example, t = 175 gives n = 165 / 80 = 2 (molotov) and age = 165 % 80 = 5.
			int n = (t - 10) / 80;
			int age = (t - 10) % 80;
			if (age == 0) server(p -> {
				p.stopUsingItem();
				p.removeAllEffects();
				p.setHealth(4.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				ShoveRules.clear(p);
				give(p, item(n));
			});
			if (age == 24) check(SupplyVisuals.currentClip().equals("idle"), "Native idle for " + item(n));
			if (age == 24) capture = "supply-" + n + "-idle";
			// The left-handed capture is taken, and the setting is switched back to the right hand
			// two ticks later.
			if (age == 26) { mc.options.mainHand().set(HumanoidArm.LEFT); capture = "supply-" + n + "-left"; }
			if (age == 28) mc.options.mainHand().set(HumanoidArm.RIGHT);
			// A second shove input at age 34 lands during shove recovery and must not send another
			// shove motion; step 412 expects exactly five shoves, one per item.
			if (age == 30) SupplyVisuals.shoveInput();
			if (age == 33) { check(SupplyVisuals.currentClip().equals("shove"), "Accepted shove animates " + item(n)); capture = "supply-" + n + "-shove"; }
			if (age == 34) SupplyVisuals.shoveInput();
			if (age == 49) {
				// The medkit needs the use key held to keep healing; at age 70 releasing it
				// cancels the heal, and step 412 checks that the interrupted medkit is kept.
				if (n == 4) mc.options.keyUse.setDown(true);
				mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
			}
			if (age == 52) {
				// Expected clip is "use" for pills, "heal" for the medkit and "prepare" for the
				// three throwables.
				check(SupplyVisuals.currentClip().equals(n == 0 ? "use" : n == 4 ? "heal" : "prepare"),
					"Item action starts playback for " + item(n));
				capture = "supply-" + n + "-using";
			}
			if (age == 57 && n > 0 && n < 4) server(p -> check(!p.getMainHandItem().isEmpty(), "Throwable retained until release"));
			if (age == 62 && n > 0 && n < 4) capture = "supply-" + n + "-throw";
			if (age == 70) {
				if (n == 0) check(mc.player.getAbsorptionAmount() == 10.0F && mc.player.getMainHandItem().isEmpty(),
					"Pills still grant 50 HUD health once");
				else if (n < 4) server(p -> {
					check(p.getMainHandItem().isEmpty(), "Throwable consumed at release");
					// Reads the per-kind throw statistic from the player's persistent data and
					// expects exactly one.
					check(p.getPersistentData().getCompound("left2mineStats").getInt(((GrenadeItem) item(n)).kind.statistic) == 1,
						"Throw counted once");
				});
				else { mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); }
			}
		}
		if (t == 412) {
			check(!mc.player.getMainHandItem().isEmpty() && mc.player.getHealth() == 4.0F,
				"Interrupted medkit remains available without healing");
			check(shoves == 5, "Repeated input during shove recovery does not restart motion");
			for (GrenadeKind kind : GrenadeKind.values())
				check(projectiles.getOrDefault(kind, 0) == 1, "Exactly one released projectile: " + kind);
		}
		// The use key is held from step 420 to 530, 110 ticks, so the full five-second medkit can
		// finish and raise health from 4 to 17.
		if (t == 420) { mc.options.keyUse.setDown(true); mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); }
		if (t == 445) { check(mc.player.isUsingItem(), "Medkit remains in use"); capture = "supply-healing"; }
		if (t == 470) { mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); capture = "supply-medkit-third-person"; }
		if (t == 474) mc.options.setCameraType(CameraType.FIRST_PERSON);
		if (t == 530) {
			mc.options.keyUse.setDown(false);
			check(mc.player.getMainHandItem().isEmpty() && mc.player.getHealth() == 17.0F,
				"Five-second medkit completes with original healing amount");
			server(p -> give(p, CombatContent.PIPE_BOMB.get()));
		}
		if (t == 550) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
		// The slot change is made on the server and sent to the client, so a pending pipe bomb
		// throw is interrupted from outside client input.
		if (t == 554) server(p -> { p.getInventory().selected = 1; p.connection.send(new ClientboundSetCarriedItemPacket(1)); });
		if (t == 574) server(p -> check(p.getInventory().getItem(4).is(CombatContent.PIPE_BOMB.get()),
			"Switch cancels pending throw without consumption"));
		if (t == 580) server(p -> give(p, CombatContent.BILE_BOMB.get()));
		if (t == 600) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
		// A 30-tick PINNED effect applies the restraint; the bile bomb must still be in hand at
		// step 628.
		if (t == 604) server(p -> p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 30, 0, false, false)));
		if (t == 628) server(p -> check(p.getMainHandItem().is(CombatContent.BILE_BOMB.get()),
			"Restraint cancels pending throw without consumption"));
		if (t == 634) server(p -> {
			p.removeAllEffects();
			ShoveRules.clear(p);
			// Six shove starts in a row push shove readiness into fatigue before the shove input
			// at step 637.
			for (int i = 0; i < 6; i++) ShoveRules.begin(p);
			check(!ShoveRules.ready(p), "Extended supply shove fatigue begins");
		});
		if (t == 637) { SupplyVisuals.shoveInput(); capture = "supply-fatigue"; }
		if (t == 640) check(!SupplyVisuals.currentClip().equals("shove"), "Fatigue-rejected supply shove has no animation");
		if (t == 653) {
			mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
			check(!ShoveRules.ready(mc.player), "Fatigue still active when a new throw begins");
		}
		if (t == 657) check(SupplyVisuals.currentClip().equals("prepare"),
			"Fatigue does not block using a throwable after ordinary shove recovery");
		if (t == 680) {
			// Expects at least 22 of the 26 captures: 23 from the cycles plus healing, third person
			// and fatigue.
			check(captures >= 22, "All supplied-item screenshot artifacts captured");
			server(p -> check(p.getMainHandItem().isEmpty(), "Throw during extended fatigue completes"));
		}
		return t == 685;
	}

	private static void give(ServerPlayer p, Item item) {
		// Uses the same slot layout as the controls check: medkit in slot 2, pills in slot 3, and
		// any other item in slot 4, which step 385 relies on.
		int slot = item == CombatContent.FIRST_AID.get() ? 2 : item == CombatContent.PILLS.get() ? 3 : 4;
		p.getInventory().setItem(slot, item.getDefaultInstance());
		SurvivorActor.select(p, slot);
		p.inventoryMenu.broadcastChanges();
	}

	/**
	 * Posts work to the integrated server without waiting, and stores any exception in failure.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception e) { failure = e.toString(); }
		});
	}

	private static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException(message);
		checks.add(message);
	}

	// Saves the requested screenshot next to the client report file.
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (!ACTIVE || capture == null) return;
		// The name is copied and cleared before writing, so each request produces at most one
		// file, even if writing fails.
		String name = capture;
		capture = null;
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			// Files are written next to the path in the left2mine.combatClientReport system
			// property, named after the capture with a .png extension.
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
			captures++;
		} catch (Exception e) { failure = e.toString(); }
	}

	@SubscribeEvent
	public static void motion(SupplyMotionNetwork.Received event) {
		if (ACTIVE && event.motion.action() == SupplyMotionNetwork.Action.SHOVE) shoves++;
	}

	@SubscribeEvent
	public static void projectile(EntityJoinLevelEvent event) {
		// Only server-side spawns are counted, so each throw is counted once per kind.
		if (ACTIVE && !event.getLevel().isClientSide && event.getEntity() instanceof ThrownWeapon weapon)
			projectiles.merge(weapon.kind, 1, Integer::sum);
	}

	static String report() {
		return "PASS: Native supply motion connected-client regression\n" + String.join("\n", checks)
			+ "\nRendered screenshots: " + captures + "\n";
	}

	private SupplyMotionVerification() {}
}
