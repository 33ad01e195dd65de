/*
 * Runs a scripted in-game check of adrenaline, active only when the left2mine.adrenalineOnly
 * system property is true, by advancing a counter on each call to tick() and acting at fixed tick
 * numbers. At those ticks it simulates pressing and releasing use and switching slots on the
 * client. Through server() it queues setup and assertions on the integrated server thread. The
 * treatment and frame handlers record medkit timing and write screenshots. Any failure raised off
 * the tick path is stored in failure and rethrown by the next tick(), which returns true once the
 * last check passes.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.Adrenaline;
import net.alnolia.left2mine.survival.PlayerRules;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Opt-in native client/server proof for adrenaline's usage and survival rules. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class AdrenalineVerification {
	/** Launch-only switch enabling this verification. */
	private static final boolean ACTIVE = Boolean.getBoolean("left2mine.adrenalineOnly");
	/**
	 * Path of every sound location played while active; tick 455 requires the four adrenaline cues
	 * to be present.
	 */
	private static final Set<String> sounds = ConcurrentHashMap.newKeySet();
	/**
	 * Holds the message of an exception caught in a server task or event handler; once non-null,
	 * every later tick() throws it.
	 */
	private static volatile String failure;
	/**
	 * Written and read by server-thread tasks and the server tick handler, while tick() reads the
	 * medkit flags from the client side.
	 */
	private static volatile SurvivorBot bot;
	private static volatile double baseSpeed;
	private static volatile boolean medkitProgress;
	private static volatile boolean medkitCompleted;
	/**
	 * Server game time at which the observed medkit use began, or -1 until the treatment handler
	 * first sees it.
	 */
	private static long medkitStarted = -1L;
	private static int tick;
	/**
	 * Count of screenshots successfully written; tick 455 expects exactly seven.
	 */
	private static int captures;
	/**
	 * Name of the screenshot to take on the next rendered frame; frame() clears it after reading.
	 */
	private static String capture;

	/**
	 * Advances the script by one step and returns true only after the final check at tick 549;
	 * until then it returns false or throws on the first failed check.
	 */
	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		Minecraft mc = Minecraft.getInstance();
		int t = ++tick;
		// The report property must name a file path; its parent directory is created here because
		// screenshots are written beside it.
		if (t == 1) {
			mc.setScreen(null);
			try {
				Files.createDirectories(Path.of(System.getProperty("left2mine.combatClientReport")).getParent());
			} catch (Exception e) { throw new IllegalStateException(e); }
			// Server setup: clears survivor state, effects and bots, marks the map in game with
			// the director off, and disables natural regeneration so health changes only through
			// the tested items.
			server(p -> {
				SurvivorRuntime.reset(p);
				p.removeAllEffects();
				BotRoster.clear(p.serverLevel());
				MapSavedData.get(p.serverLevel()).edit(tag -> {
					tag.putBoolean("inGame", true);
					tag.putBoolean("directorEnabled", false);
				});
				p.serverLevel().getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.getServer());
				p.setHealth(4.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				// Unboosted speed, recorded before any injection, is the reference for later ratio
				// and expiry checks.
				baseSpeed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
				for (int x = -3; x <= 3; x += 3) p.serverLevel().setBlock(p.blockPosition().offset(x, 3, 2), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 3);
				// The client only sees the stack after inventory sync, so the first client-side
				// check waits until tick 12.
				give(p, CombatContent.ADRENALINE.get().getDefaultInstance(), 3);
			});
		}
		if (t == 12) {
			ItemStack stack = mc.player.getMainHandItem();
			check(stack.is(CombatContent.ADRENALINE.get()), "Adrenaline synchronized to pills slot");
			BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
			// Compares the baked model's particle sprite name with the mod's adrenaline item
			// texture, rejecting the missing-model fallback.
			check(model != mc.getModelManager().getMissingModel() && model.getParticleIcon().contents().name().equals(CombatContent.id("item/adrenaline")), "Reviewed model and palette texture baked");
			capture = "adrenaline-held";
		}
		if (t == 15) use();
		// Changing the selected slot mid-injection (started at tick 15) must cancel it; checked
		// nine ticks later.
		if (t == 23) { mc.player.getInventory().selected = 1; release(); }
		if (t == 32) {
			check(mc.player.getInventory().getItem(3).is(CombatContent.ADRENALINE.get()) && !Adrenaline.active(mc.player)
				&& mc.player.getAbsorptionAmount() == 0.0F && !mc.player.isUsingItem(),
				"Switching items cancels injection without consuming or healing");
			capture = "adrenaline-cancelled";
		}
		// use() leaves the use key up for adrenaline, so the later check proves the injection
		// continues on a single press.
		if (t == 40) { mc.player.getInventory().selected = 3; use(); }
		if (t == 55) {
			check(!mc.options.keyUse.isDown() && mc.player.isUsingItem(), "Injection continues with the use key released before 1.5 seconds");
			capture = "adrenaline-injecting";
		}
		if (t == 66) capture = "adrenaline-injection-finish";
		// Tick 76 is 36 ticks after the press at tick 40, past the 30-tick (1.5 second) injection.
		if (t == 76) {
			release();
			check(mc.player.getMainHandItem().isEmpty() && mc.player.getAbsorptionAmount() == Adrenaline.TEMPORARY_HEALTH && Adrenaline.active(mc.player), "Injection consumes once and grants 25 temporary HUD health");
			check(mc.player.getEffect(Adrenaline.EFFECT).getDuration() > 280, "Fifteen-second boost reaches client");
			capture = "adrenaline-active";
			server(p -> {
				// A boosted speed must equal 13/11 of the base, about 1.1818 times, within 0.0001.
				check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - (13.0D / 11.0D)) < 1.0E-4, "Native run-speed ratio");
				check(p.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY) == 1.0, "Water movement boost");
				Vec3 motion = p.getDeltaMovement();
				// Forces a known motion, applies the low-health rule at 4 health, expects it
				// untouched, then restores the real motion.
				p.setDeltaMovement(1.0, 0.2, 1.0);
				PlayerRules.applyHealthMovement(p);
				check(p.getDeltaMovement().equals(new Vec3(1.0, 0.2, 1.0)), "Low-health movement penalty bypassed");
				p.setDeltaMovement(motion);
				CommonInfected common = new CommonInfected(CombatContent.COMMON.get(), p.level());
				common.setPos(p.position());
				// Clears hurt invulnerability so the attack is not ignored right after earlier
				// damage.
				p.invulnerableTime = 0;
				check(common.doHurtTarget(p), "Real common attack lands");
				check(!p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "Common damage does not slow boosted survivor");
				common.discard();
				// Twelve shoves in a row must each return only the base interval, showing no
				// fatigue builds while boosted.
				for (int i = 0; i < 12; ++i) check(ShoveRules.begin(p) == ShoveRules.BASE_INTERVAL, "Boost suppresses fatigue but retains base shove interval");
				check(!ShoveRules.ready(p), "Boost does not permit immediate consecutive shoves");
				// Full health with no absorption, so the second shot must not add temporary
				// health.
				p.setHealth(20.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				give(p, CombatContent.ADRENALINE.get().getDefaultInstance(), 3);
			});
		}
		if (t == 90) use();
		if (t == 127) {
			release();
			check(mc.player.getMainHandItem().isEmpty() && mc.player.getAbsorptionAmount() == 0.0F, "Full-health injection allowed without over-healing");
			check(mc.player.getEffect(Adrenaline.EFFECT).getDuration() > 280, "Second shot refreshes boost");
			server(p -> {
				check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - (13.0D / 11.0D)) < 1.0E-4,
					"Repeated injection does not stack speed");
				// Low health plus a medkit in slot 2 for the boosted treatment timed by the
				// treatment handler.
				p.setHealth(4.0F);
				give(p, CombatContent.FIRST_AID.get().getDefaultInstance(), 2);
			});
		}
		// use() holds the key here because the item is a medkit.
		if (t == 140) use();
		if (t == 172) check(medkitProgress, "Server observed boosted medkit treatment before completion; client using=" + mc.player.isUsingItem() + ", health=" + mc.player.getHealth() + ", item=" + mc.player.getMainHandItem());
		if (t == 198) {
			release();
			// Starting from 4 health, the treated value must be exactly 17.
			check(medkitCompleted && mc.player.getMainHandItem().isEmpty() && mc.player.getHealth() == 17.0F, "Boosted medkit finishes in 2.5 seconds");
			server(p -> {
				p.setHealth(4.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				give(p, CombatContent.PILLS.get().getDefaultInstance(), 3);
			});
		}
		if (t == 210) use();
		if (t == 220) {
			release();
			// Pills must still grant 10 absorption and be consumed.
			check(mc.player.getAbsorptionAmount() == 10.0F && mc.player.getMainHandItem().isEmpty(), "Pills retain their original 50-health behavior");
			server(p -> give(p, CombatContent.ADRENALINE.get().getDefaultInstance(), 3));
		}
		// Third-person view for the capture at tick 228, then back to first person.
		if (t == 225) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		if (t == 228) capture = "adrenaline-third-person";
		if (t == 230) mc.options.setCameraType(CameraType.FIRST_PERSON);
		if (t == 232) use();
		// Pinning for 30 ticks lands 8 ticks into the injection started at tick 232.
		if (t == 240) server(p -> p.addEffect(new MobEffectInstance(SpecialContent.PINNED, 30, 0, false, false)));
		if (t == 255) {
			release();
			check(!mc.player.isUsingItem() && mc.player.getMainHandItem().is(CombatContent.ADRENALINE.get()), "Special restraint interrupts injection without consuming");
		}
		// Spawns a survivor bot at 4 health with adrenaline loot half a block beyond it, so its
		// own AI must pick up and inject it.
		if (t == 275) server(p -> {
			bot = new SurvivorBot(BotContent.SURVIVOR.get(), p.level());
			bot.equip();
			bot.character(SurvivorCharacter.ELLIS);
			bot.moveTo(p.position().add(2.0, 0.0, 3.0));
			bot.setHealth(4.0F);
			p.serverLevel().addFreshEntity(bot);
			MapLoot loot = MapLoot.create(p.serverLevel(), CombatContent.ADRENALINE.get().getDefaultInstance(), bot.getX(), bot.getY(), bot.getZ() + 0.5D);
			p.serverLevel().addFreshEntity(loot);
		});
		if (t == 350) capture = "adrenaline-bot";
		// Checked 155 ticks after spawning; the bot's AI is then disabled so it stops acting.
		if (t == 430) server(p -> {
			check(bot.inventory.get(3).isEmpty() && Adrenaline.active(bot) && bot.getAbsorptionAmount() == Adrenaline.TEMPORARY_HEALTH, "Bot picks up and uses adrenaline through normal AI: " + bot.brain.diagnostics() + ", inventory=" + bot.inventory + ", effect=" + Adrenaline.active(bot) + ", temp=" + bot.getAbsorptionAmount());
			bot.setNoAi(true);
		});
		// The last player shot, pressed at tick 90, finishes about tick 120; a fifteen-second (300
		// tick) boost then ends near tick 420, before this check.
		if (t == 440) {
			check(!Adrenaline.active(mc.player), "Boost expires naturally after fifteen seconds");
			server(p -> {
				check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-4, "Expiry restores movement speed");
				check(p.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY) == 0.0, "Expiry removes water modifier");
				// Clears shove state so six fresh consecutive shoves show the interval growing
				// beyond the base again.
				ShoveRules.clear(p);
				int recovery = 0;
				for (int i = 0; i < 6; ++i) recovery = ShoveRules.begin(p);
				check(recovery > ShoveRules.BASE_INTERVAL, "Shove fatigue returns after expiry");
				ItemStack freshShot = CombatContent.ADRENALINE.get().getDefaultInstance();
				// Consumes directly, bypassing item use, to show the boost can be applied again.
				check(Adrenaline.consume(p, freshShot), "Fresh shot works after expiry");
				SurvivorRuntime.reset(p);
				check(!Adrenaline.active(p), "Campaign reset clears boost");
				bot.discard();
				p.setHealth(4.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				give(p, CombatContent.FIRST_AID.get().getDefaultInstance(), 2);
			});
		}
		if (t == 455) {
			for (String cue : Set.of("adrenaline_deploy", "adrenaline_cap", "adrenaline_open", "adrenaline_inject"))
				check(sounds.contains(cue), "Original sound played: " + cue);
			// Seven captures: held, cancelled, injecting, injection-finish, active, third-person
			// and bot.
			check(captures == 7, "Seven rendered screenshot artifacts");
		}
		// A 7-tick press on the medkit, too short to finish, must cancel without healing.
		if (t == 460) use();
		if (t == 467) release();
		if (t == 480) {
			check(!mc.player.isUsingItem() && mc.player.getHealth() == 4.0F && mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get()) && SurvivorHud.healingDisplay() == null,
				"Medkit still requires holding use: release cancels and clears progress without healing or consuming");
			server(p -> give(p, CombatContent.ADRENALINE.get().getDefaultInstance(), 3));
		}
		// Press at 489, switch away at 496 and back at 499; the cancelled injection must not
		// resume.
		if (t == 489) use();
		if (t == 496) mc.player.getInventory().selected = 1;
		if (t == 499) mc.player.getInventory().selected = 3;
		if (t == 505) check(!mc.player.isUsingItem() && mc.player.getMainHandItem().is(CombatContent.ADRENALINE.get()) && !Adrenaline.active(mc.player),
			"Switching back does not resume a cancelled injection");
		// A new press at tick 510 is checked 39 ticks later, after one full injection.
		if (t == 510) use();
		if (t == 549) {
			check(mc.player.getMainHandItem().isEmpty() && Adrenaline.active(mc.player) && mc.player.getAbsorptionAmount() == Adrenaline.TEMPORARY_HEALTH,
				"A fresh press after cancellation completes exactly once");
			return true;
		}
		return false;
	}

	/**
	 * Writes the stack into the slot, selects it for the survivor, and broadcasts the menu so the
	 * client receives the change.
	 */
	private static void give(ServerPlayer p, ItemStack stack, int slot) {
		p.getInventory().setItem(slot, stack);
		SurvivorActor.select(p, slot);
		p.inventoryMenu.broadcastChanges();
	}

	/**
	 * Holds the use key only for a medkit, which needs the key held, while adrenaline is started
	 * by the use call alone.
	 */
	private static void use() {
		Minecraft mc = Minecraft.getInstance();
		mc.options.keyUse.setDown(mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get()));
		mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
	}

	private static void release() {
		Minecraft mc = Minecraft.getInstance();
		mc.options.keyUse.setDown(false);
		mc.gameMode.releaseUsingItem(mc.player);
	}

	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		// Stores only the path part of the sound location, so cue names are compared without the
		// namespace.
		if (ACTIVE && event.getSound() != null) sounds.add(event.getSound().getLocation().getPath());
	}

	@SubscribeEvent
	public static void treatment(PlayerTickEvent.Post event) {
		// Runs for the server player only between script ticks 130 and 199, the boosted medkit
		// phase from the press at 140 to the check at 198.
		if (!ACTIVE || !(event.getEntity() instanceof ServerPlayer p) || tick < 130 || tick > 199) return;
		try {
			if (p.isUsingItem() && p.getUseItem().is(CombatContent.FIRST_AID.get())) {
				// Backdates the start by ticks already used; first seen at game time 1000 after 3
				// ticks gives 997.
				if (medkitStarted < 0) medkitStarted = p.level().getGameTime() - p.getTicksUsingItem();
				// Between 10 and 40 used ticks the medkit must still be unconsumed, health
				// unchanged at 4, with a 50-tick use duration.
				if (p.getTicksUsingItem() >= 10 && p.getTicksUsingItem() < 40) {
					check(p.getHealth() == 4.0F && p.getUseItem().getUseDuration(p) == 50, "Server medkit remains unconsumed during accelerated treatment");
					medkitProgress = true;
				}
			} else if (medkitStarted >= 0 && !medkitCompleted && p.getHealth() == 17.0F) {
				long elapsed = p.level().getGameTime() - medkitStarted;
				check(elapsed >= 49 && elapsed <= 51, "Actual boosted medkit duration: " + elapsed);
				medkitCompleted = true;
			}
		} catch (Exception e) { failure = e.toString(); }
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		// The name is taken and cleared first so each request yields one screenshot.
		if (!ACTIVE || capture == null) return;
		String name = capture;
		capture = null;
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport")).resolveSibling(name + ".png"));
			++captures;
		} catch (Exception e) { failure = e.toString(); }
	}

	/**
	 * Looks the client player up on the server by UUID and runs the action there later, so
	 * failures surface on a following tick() through failure.
	 */
	private static void server(Consumer<ServerPlayer> action) {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Exception e) { failure = e.toString(); }
		});
	}

	private static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	/**
	 * Fixed summary text, returned regardless of state.
	 */
	static String report() {
		return "PASS: Adrenaline single-press use with the key released, 1.5-second duration, "
			+ "cancellation on item switch, no resume when switching back, fresh-press restart, restraint "
			+ "cancellation, one-time consumption, native sounds and seven rendered screenshots. Medkit still "
			+ "requires holding use; releasing cancels and clears its HUD without healing or consuming. "
			+ "Also verified boost expiry/refresh, bot pickup/use, health, speed, fatigue and boosted medkit duration.\n";
	}

	private AdrenalineVerification() {}
}
