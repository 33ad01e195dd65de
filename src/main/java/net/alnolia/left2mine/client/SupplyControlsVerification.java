/*
 * Runs a scripted client-side check of supply-item controls, one item per 173-tick cycle, and then
 * a teammate-targeting scenario. Each call to tick() advances the script by one step. It queues
 * server-side setup and assertions through server(). Simulated attack and use key states are
 * stored in static fields, and input() applies them before each client tick. A server job marks
 * the script pending so later steps wait for it, and any exception it raises is stored and
 * rethrown on the next tick. Checks that pass are collected for report().
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.combat.ThrownWeapon;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.Adrenaline;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SupplyControlsVerification {
	private static final boolean ACTIVE = Boolean.getBoolean("left2mine.supplyControlsOnly");
	private static final List<String> checks = new ArrayList<>();
	/**
	 * Set by server() and cleared on the server thread; volatile because the client tick thread
	 * reads it.
	 */
	private static volatile boolean pending;
	private static volatile String failure;
	/**
	 * Position in the script: 0 to 5 select the item under test, and 6 switches to teammate().
	 */
	private static int index;
	/**
	 * Steps taken within the current cycle; it does not advance while server work is pending.
	 */
	private static int ticks;
	private static int projectiles;
	private static volatile SurvivorBot patient;
	private static boolean attack;
	private static boolean use;
	private static boolean clickAttack;
	private static boolean clickUse;

	private static Item item() {
		return switch (index) {
			case 0 -> CombatContent.PILLS.get();
			case 1 -> CombatContent.ADRENALINE.get();
			case 2 -> CombatContent.PIPE_BOMB.get();
			case 3 -> CombatContent.MOLOTOV.get();
			case 4 -> CombatContent.BILE_BOMB.get();
			default -> CombatContent.FIRST_AID.get();
		};
	}

	/**
	 * Hotbar slot for the current item: pills and adrenaline (index 0 and 1) go in slot 3, the
	 * three throwables (2 to 4) in slot 4, and the medkit (5) in slot 2; for example, index 3
	 * gives 4.
	 */
	private static int slot() { return index < 2 ? 3 : index < 5 ? 4 : 2; }

	// Applies the simulated key state before the client processes input.
	@SubscribeEvent
	public static void input(ClientTickEvent.Pre event) {
		if (!ACTIVE) return;
		Options o = Minecraft.getInstance().options;
		o.keyAttack.setDown(attack);
		o.keyUse.setDown(use);
		// A queued click is delivered once and then cleared, while the held state stays until the
		// script changes it.
		if (clickAttack) { KeyMapping.click(o.keyAttack.getKey()); clickAttack = false; }
		if (clickUse) { KeyMapping.click(o.keyUse.getKey()); clickUse = false; }
	}

	static boolean tick() {
		if (failure != null) throw new IllegalStateException(failure);
		// Returning before the increment pauses the timeline, so step numbers count only ticks
		// with no server work outstanding.
		if (pending) return false;
		if (index == 6) return teammate();
		Minecraft mc = Minecraft.getInstance();
		int t = ++ticks;
		// The first step resets the player to 4 health, no absorption, no shove penalty and an
		// empty inventory, so each item's cycle starts from the same state.
		if (t == 1) {
			attack = use = false;
			projectiles = 0;
			server(p -> {
				CombatRuntime.cleanup(p.serverLevel());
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
				ShoveRules.clear(p);
				p.stopUsingItem();
				p.getInventory().clearContent();
				p.getInventory().setItem(slot(), item().getDefaultInstance());
				SurvivorActor.select(p, slot());
				p.inventoryMenu.broadcastChanges();
			});
		}
		// A one-tick right click must register as a shove and must not use the item; this is
		// checked at step 27.
		if (t == 20) clickUse = use = true;
		if (t == 21) use = false;
		if (t == 27) server(p -> {
			check(ShoveRules.penalty(p) == 1, "Right click shoves with " + item());
			check(p.getMainHandItem().is(item()) && !p.isUsingItem() && p.getAbsorptionAmount() == 0.0F
				&& projectiles == 0, "Right click neither consumes nor starts " + item());
		});
		if (t == 40) clickAttack = attack = true;
		// Pills and medkit keep left click held, while the other items get a single tap.
		if (t == 41 && index != 0 && index != 5) attack = false;
		// Adrenaline and throwables move to slot 1 at step 47 and back at step 53, so the check at
		// 57 sees the use cancelled by the slot switch.
		if (t == 47 && index > 0 && index < 5) mc.player.getInventory().selected = 1;
		if (t == 48 && index == 5) attack = false;
		if (t == 53 && index > 0 && index < 5) mc.player.getInventory().selected = slot();
		if (t == 57) {
			if (index == 0) server(p -> check(p.getMainHandItem().isEmpty() && p.getAbsorptionAmount() == 10.0F,
				"Left click consumes pills once while attack remains held"));
			else server(p -> check(p.getMainHandItem().is(item()) && !p.isUsingItem() && p.getHealth() == 4.0F
				&& p.getAbsorptionAmount() == 0.0F && projectiles == 0,
				index == 5 ? "Releasing left click cancels medkit without consuming"
					: "Switching slots cancels " + item() + " without consumption or release"));
		}
		if (t == 60) attack = false;
		// Second left-click use; the medkit stays held from step 65 until step 169, which is 104
		// ticks and covers the five-second (100-tick) heal.
		if (t == 65 && index > 0) clickAttack = attack = true;
		if (t == 66 && index != 5) attack = false;
		// Adrenaline only: a right-click shove at step 72 must interrupt the injection, and a
		// fresh tap at 92 must keep injecting after the key is released.
		if (t == 72 && index == 1) clickUse = use = true;
		if (t == 73) use = false;
		if (t == 79 && index == 1) server(p -> check(!p.isUsingItem() && p.getMainHandItem().is(item())
			&& !Adrenaline.active(p), "Right-click shove interrupts an active injection"));
		if (t == 92 && index == 1) clickAttack = attack = true;
		if (t == 93 && index == 1) attack = false;
		if (t == 105 && index == 1) check(mc.player.isUsingItem() && !mc.options.keyAttack.isDown(),
			"Adrenaline continues after releasing left click");
		if (t == 169) {
			attack = false;
			server(p -> {
				check(p.getMainHandItem().isEmpty(), "Left-click use completes for " + item());
				if (index == 1) check(Adrenaline.active(p) && p.getAbsorptionAmount() == 5.0F,
					"Injection completes once with its original temporary health");
				if (index >= 2 && index < 5) check(projectiles == 1, "Single press releases exactly one " + item());
				if (index == 5) check(p.getHealth() == 17.0F && !p.isUsingItem(),
					"Holding left click completes the five-second medkit");
			});
		}
		// After the medkit cycle, index becomes 6 and later calls go to teammate().
		if (t == 173) {
			index++;
			ticks = 0;
		}
		return false;
	}

	/**
	 * Spawns an AI-less survivor 1.8 blocks in front of the player, facing the player. With yaw 0
	 * the player faces +Z, so the survivor sits under the crosshair. Left-click pills and medkit
	 * must treat the player as the target, and right-click pills and medkit must treat the
	 * teammate as the target. Returns true only at step 190, after the teammate medkit has
	 * finished and the bot is removed.
	 */
	private static boolean teammate() {
		Minecraft mc = Minecraft.getInstance();
		int t = ++ticks;
		if (t == 1) {
			attack = use = false;
			server(p -> {
				CombatRuntime.cleanup(p.serverLevel());
				p.removeAllEffects();
				p.setHealth(4.0F);
				SurvivorRuntime.absorption(p, 0.0F);
				ShoveRules.clear(p);
				patient = new SurvivorBot(BotContent.SURVIVOR.get(), p.level());
				patient.equip();
				patient.setNoAi(true);
				patient.moveTo(p.getX(), p.getY(), p.getZ() + 1.8, 180.0F, 0.0F);
				patient.setHealth(4.0F);
				p.serverLevel().addFreshEntity(patient);
				p.setYRot(0.0F);
				p.setXRot(0.0F);
				p.getInventory().setItem(3, CombatContent.PILLS.get().getDefaultInstance());
				SurvivorActor.select(p, 3);
				p.inventoryMenu.broadcastChanges();
			});
		}
		if (t == 12) {
			mc.player.setYRot(0.0F); mc.player.setXRot(0.0F);
			check(mc.hitResult instanceof EntityHitResult, "Teammate is under the crosshair");
			clickAttack = attack = true;
		}
		if (t == 13) attack = false;
		if (t == 23) server(p -> {
			check(p.getAbsorptionAmount() == 10.0F && patient.getAbsorptionAmount() == 0.0F,
				"Left-click pills heal self when aiming at a teammate");
			SurvivorRuntime.absorption(p, 0.0F);
			// Pills are restocked so the right-click assist can be tested from the same setup.
			p.getInventory().setItem(3, CombatContent.PILLS.get().getDefaultInstance());
			p.inventoryMenu.broadcastChanges();
		});
		if (t == 32) clickUse = use = true;
		if (t == 33) use = false;
		if (t == 43) server(p -> {
			check(p.getMainHandItem().isEmpty() && patient.getAbsorptionAmount() == 10.0F
				&& p.getAbsorptionAmount() == 0.0F, "Right-click pills still assist a teammate");
			SurvivorRuntime.absorption(patient, 0.0F);
			p.getInventory().setItem(2, CombatContent.FIRST_AID.get().getDefaultInstance());
			SurvivorActor.select(p, 2);
			p.inventoryMenu.broadcastChanges();
		});
		if (t == 55) clickAttack = attack = true;
		if (t == 63) server(p -> check(p.isUsingItem() && SurvivorSupport.target(p) == p,
			"Left-click medkit targets self while aiming at a teammate"));
		if (t == 65) attack = false;
		// Right click is held from step 76 until step 185, long enough for the medkit to finish on
		// the teammate.
		if (t == 76) clickUse = use = true;
		if (t == 90) server(p -> check(p.isUsingItem() && SurvivorSupport.target(p) == patient,
			"Holding right click heals the teammate without shoving"));
		if (t == 185) {
			use = false;
			server(p -> {
				check(patient.getHealth() == 17.0F && p.getHealth() == 4.0F && p.getMainHandItem().isEmpty(),
					"Right-click teammate medkit finishes normally");
				patient.discard();
			});
		}
		return t == 190;
	}

	@SubscribeEvent
	public static void projectile(EntityJoinLevelEvent event) {
		// Counts thrown weapons that spawn server-side; the count is reset at the start of each
		// cycle.
		if (ACTIVE && !event.getLevel().isClientSide && event.getEntity() instanceof ThrownWeapon) projectiles++;
	}

	// Runs work on the integrated server thread; tick() waits while it is pending.
	private static void server(Consumer<ServerPlayer> work) {
		// Set before posting, so the next tick() waits; the finally block clears it even when the
		// job fails.
		pending = true;
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try { work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Exception e) { failure = e.toString(); }
			finally { pending = false; }
		});
	}

	private static void check(boolean ok, String message) {
		// When called inside a server job, the exception is caught by server() and rethrown on the
		// client through failure.
		if (!ok) throw new IllegalStateException(message);
		checks.add("PASS: " + message);
	}

	static String report() { return String.join("\n", checks) + "\n"; }

	private SupplyControlsVerification() {}
}
