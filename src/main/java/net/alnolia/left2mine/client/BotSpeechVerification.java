/*
 * Runs a scripted, tick-driven end-to-end check of survivor bot speech when the system property
 * left2mine.botSpeechOnly is true. The server-side level tick handler walks run through a fixed
 * timeline on the first player's level. That timeline builds a stone pad, spawns four bots,
 * special infected and loot, and calls BotSpeech directly. The client sound handler counts each
 * survivor voice that actually reaches the client. The handlers share static state: tick sets
 * started, which lets the server script begin, and done ends the script. failure carries the first
 * error from either side. tick returns false until done, then asserts the collected counts.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotSpeechVerification {
	/**
	 * Written by one handler and read by the other, so these three are volatile to keep each
	 * handler's writes visible to the other.
	 */
	private static volatile boolean started;
	private static volatile boolean done;
	private static volatile String failure;
	/**
	 * Count of script ticks; only advanced for a server level that has players while the script is
	 * active.
	 */
	private static int ticks;
	/**
	 * Bottom-centre of the player's block column at Y 160; every bot, infected, loot item and wall
	 * position is an offset from it.
	 */
	private static Vec3 base;
	private static final List<SurvivorBot> bots = new ArrayList<>();
	private static final List<MapLoot> loot = new ArrayList<>();
	private static final List<SpecialInfected> specials = new ArrayList<>();
	/**
	 * Normalized sound path to the number of times the client played it.
	 */
	private static final Map<String, Integer> heard = new HashMap<>();
	private static SpecialInfected first, second;
	private static SpecialInfected heardCharger, socialCaptor, socialWitch;
	/**
	 * Audible cue of the Charger at tick 950, kept so tick 971 can require a strictly newer cue.
	 */
	private static int firstChargerCue;

	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		// Outside the verification mode, and for events without a sound, nothing is counted.
		if (!Boolean.getBoolean("left2mine.botSpeechOnly") || event.getSound() == null) return;
		SoundInstance sound = event.getSound();
		// Addressed variants ("..._to_<survivor>") count as the base line
		String id = sound.getLocation().getPath().replaceFirst(
				"_to_(bill|zoey|louis|francis|coach|nick|ellis|rochelle)$", "");
		// Only paths starting with survivor_ count. A relative sound is placed relative to the
		// listener, which breaks the positional-voice requirement, so it records a failure but is
		// still counted.
		if (id.startsWith("survivor_")) {
			if (sound.isRelative()) failure = "Survivor voice lost world positioning";
			heard.merge(id, 1, Integer::sum);
		}
	}

	/**
	 * Marks the run as started, rethrows any stored failure, and reports false while the script
	 * runs. Once done, it checks the counts. For example, Ellis is the first bot, and his reload
	 * succeeds at ticks 10, 110 and 800 but is refused at 75, giving the expected 3.
	 */
	static boolean tick() {
		started = true;
		if (failure != null) throw new IllegalStateException(failure);
		if (!done) return false;
		check(heard.getOrDefault("survivor_ellis_reload", 0) == 3,
				"Two timed reload lines plus the panic-slot obstruction reached the client");
		for (String event : List.of("item_medkit", "item_medkits", "item_weapons"))
			check(heard.getOrDefault("survivor_ellis_" + event, 0) == 1,
					"Exactly one Ellis " + event + " announcement");
		// Collects every per-survivor Hunter callout with a nonzero count.
		List<java.util.Map.Entry<String, Integer>> hunterLines = heard.entrySet().stream()
				.filter(entry -> entry.getKey().matches("survivor_[a-z]+_hunter")
						&& entry.getValue() > 0).toList();
		// A sum of 2 across exactly two keys means two different voices each spoke once.
		check(hunterLines.stream().mapToInt(java.util.Map.Entry::getValue).sum() == 2
				&& hunterLines.size() == 2,
				"Two Hunters use two different survivor voices");
		check(heard.getOrDefault("survivor_rochelle_reload", 0) == 1,
				"Saved cooldown migration permits current reload");
		for (String event : List.of("charger", "jockey", "spitter"))
			check(heard.getOrDefault("survivor_bill_" + event, 0) == 1,
					"Bill used his specific " + event + " dialogue");
		// Only the three listed voices can satisfy this, and their total must be exactly one.
		check(heard.entrySet().stream().filter(entry -> entry.getKey().matches(
						"survivor_(ellis|nick|rochelle)_heard_charger"))
						.mapToInt(java.util.Map.Entry::getValue).sum() == 1,
				"An L4D2 survivor supplied Bill's unavailable heard-Charger line");
		check(heard.getOrDefault("survivor_bill_heard_charger", 0) == 0,
				"Bill was not assigned a recording he never made");
		// Two panics, at ticks 800 and 810, must yield a single incoming line in total across all
		// speakers.
		check(heard.entrySet().stream().filter(entry -> entry.getKey().endsWith("_incoming"))
				.mapToInt(java.util.Map.Entry::getValue).sum() == 1,
				"A panic event produced exactly one descriptive incoming-horde line");
		// Each suffix only needs one occurrence from any speaker, so these checks tolerate
		// suppressed repeats of the eight-fold calls made by run.
		for (String event : List.of("captured_hunter", "rescue_coming", "rescue_thanks",
				"welcome", "killconfirm", "niceshot", "nicejob", "suggest_health",
				"behind", "reaction_boomer", "reaction_spitter", "reaction_witch_angry",
				"reaction_witch_chasing", "reaction_tank_pound"))
			check(heard.entrySet().stream().filter(entry -> entry.getKey()
							.endsWith("_" + event)).mapToInt(java.util.Map.Entry::getValue).sum() > 0,
					"Gameplay social dialogue reached the client: " + event);
		check(heard.entrySet().stream().filter(entry -> entry.getKey()
						.endsWith("_ally_pounced_nick")).mapToInt(java.util.Map.Entry::getValue).sum() > 0,
				"A teammate used Nick's character-specific Hunter warning");
		return true;
	}

	@SubscribeEvent
	public static void server(LevelTickEvent.Post event) {
		// The script waits for tick to set started and stops for good once done or failed.
		if (!Boolean.getBoolean("left2mine.botSpeechOnly") || !started || done || failure != null
				|| !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty())
			return;
		try {
			// Pre-increment makes the first call see tick 1, which run uses for setup.
			run(level, level.players().getFirst(), ++ticks);
		} catch (Exception error) {
			// The error is stored rather than thrown here; the next call to tick rethrows it.
			failure = error.toString();
		}
	}

	private static void run(ServerLevel level, ServerPlayer player, int tick) {
		// Setup stops any running session, clears bots, combat and team state, resets the player,
		// and forces inGame on. It then carves a 21 by 17 stone floor with five air blocks above
		// each column.
		if (tick == 1) {
			if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
			BotRoster.clear(level);
			CombatRuntime.cleanup(level);
			BotTeam.clear(level);
			SurvivorRuntime.reset(player);
			MapSavedData.get(level).edit(t -> t.putBoolean("inGame", true));
			base = player.blockPosition().atY(160).getBottomCenter();
			for (int x = -10; x <= 10; x++) for (int z = -4; z <= 12; z++) {
				BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
				level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
				for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
			}
			player.teleportTo(level, base.x, base.y, base.z, 0, 0);
			// Bots are placed four blocks apart at x -4, 0, 4 and 8 in this order. Later indices
			// depend on that order: index 0 is Ellis, 1 Nick, 2 Rochelle and 3 Bill.
			int i = 0;
			for (SurvivorCharacter character : List.of(SurvivorCharacter.ELLIS,
					SurvivorCharacter.NICK, SurvivorCharacter.ROCHELLE, SurvivorCharacter.BILL)) {
				SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
				bot.character(character); bot.equip();
				bot.setNoAi(true); bot.setNoGravity(true);
				bot.setPos(base.add(-4 + i++ * 4, 0, 0)); level.addFreshEntity(bot); bots.add(bot);
			}
			// Two Hunters sit eight blocks ahead, at x -2 and 2.
			first = hunter(level, -2); second = hunter(level, 2);
			// Two medkits one block apart form a single nearby group for the supplies callout.
			supply(level, new ItemStack(CombatContent.FIRST_AID.get()), 0, 5);
			supply(level, new ItemStack(CombatContent.FIRST_AID.get()), 1, 5);
		}
		// Read once per tick so deadlines stored by say can be compared exactly against the same
		// value.
		long now = level.getGameTime();
		SurvivorBot a = bots.getFirst(), b = bots.get(1);
		if (tick == 10) {
			check(BotSpeech.say(a, "reload"), "First reload line");
			// The persisted deadline must equal now plus the cooldown. Ticks 75 and 110 are 65 and
			// 100 ticks after tick 10, so at 20 ticks per second they fall before and at the
			// five-second mark.
			check(a.getPersistentData().getLong("voice_reload") == now + BotSpeech.CATEGORY_COOLDOWN,
					"Category deadline is exactly five seconds");
			check(BotSpeech.seen(b, first) && BotSpeech.announced(first)
					&& BotSpeech.visuallySeen(first),
					"A busy routine voice hands an immediate Hunter sighting to another survivor");
		}
		// Nick tries one tick after Ellis's line and must be blocked by the gate shared across the
		// team.
		if (tick == 11) check(!BotSpeech.say(b, "reload"), "Shared overlap gate retained");
		if (tick == 75) check(!BotSpeech.say(a, "reload"),
				"Reload cannot repeat before five seconds despite a clear team gate");
		if (tick == 110) check(BotSpeech.say(a, "reload"), "Reload can repeat at five seconds");
		if (tick == 180) check(!BotSpeech.seen(a, first),
				"An immediate Hunter sighting is remembered and never repeated later");
		if (tick == 250) {
			check(!BotSpeech.spotted(b, first),
					"Another bot cannot repeat the same Hunter after the team gate clears");
			check(BotSpeech.seen(b, second), "A different Hunter rotates to another eligible speaker");
			SpecialInfected copy = SpecialContent.TYPES.get(SpecialKind.HUNTER)
					.get().create(level);
			// The copy gets the first Hunter's saved data, so a true announced result shows the
			// callout memory is stored with the entity.
			copy.load(first.saveWithoutId(new CompoundTag()));
			check(BotSpeech.announced(copy), "Callout identity survives entity save/load");
			copy.discard();
		}
		if (tick == 320) {
			check(BotSpeech.supplies(a), "Nearby medkits announced together");
			check(loot.stream().allMatch(BotSpeech::announced), "Every item in the group is remembered");
		}
		if (tick == 390) check(!BotSpeech.supplies(b), "Other bot cannot repeat the same supplies");
		// A medkit at x 0, z 4 and then a pistol at x 4, z 4 form the mixed group checked at tick
		// 480.
		if (tick == 390) supply(level, new ItemStack(CombatContent.FIRST_AID.get()), 0, 4);
		if (tick == 450) supply(level, new ItemStack(CombatContent.PISTOL.get()), 4, 4);
		if (tick == 480) {
			check(BotSpeech.supplies(a), "A mixed medkit and weapon group produces one prioritized callout");
			check(loot.stream().allMatch(BotSpeech::announced),
					"The prioritized callout remembers every family in the mixed group");
		}
		if (tick == 550) check(!BotSpeech.supplies(a),
				"A lower-priority item from the mixed group is not listed separately");
		if (tick == 551) {
			// Two different gun kinds are placed a block apart to form a new plural weapon group.
			supply(level, new ItemStack(CombatContent.gun(WeaponSpec.SMG)), 3, 7);
			supply(level, new ItemStack(CombatContent.gun(WeaponSpec.M16)), 4, 7);
		}
		if (tick == 640) check(BotSpeech.supplies(a), "A mixed group of new guns uses a plural weapon line");
		if (tick == 710) {
			check(!BotSpeech.supplies(b),
					"Known groups never become new callouts when the category cooldown expires");
			SurvivorBot c = bots.get(2); CompoundTag state = c.getPersistentData();
			// Removing the version marker and setting a 500-tick deadline mimics an old save. say
			// must still succeed and rewrite the deadline to now plus the cooldown.
			state.remove("voiceTimingVersion"); state.putLong("voice_reload", now + 500);
			check(BotSpeech.say(c, "reload") && state.getLong("voice_reload") == now + BotSpeech.CATEGORY_COOLDOWN,
					"Old thirty-second saved timer migrates to five seconds");
		}
		if (tick == 800) {
			// Ellis speaks in the same tick as the panic, so the panic line must contend with an
			// occupied slot.
			check(BotSpeech.say(a, "reload"), "Routine dialogue occupies the panic-start speech slot");
			CommonDirector.panic(level, 1, 0, player.blockPosition());
		}
		if (tick == 810) CommonDirector.panic(level, 1, 0, player.blockPosition());
		if (tick == 950) {
			// The wall at z 4 spans x -5 to 9 and is four blocks high. It sits between the bots at
			// z 0 and the infected at z 8, blocking sight so only hearing applies.
			wall(level, true);
			heardCharger = special(level, SpecialKind.CHARGER, 4);
			heardCharger.playAmbientSound();
			// The cue is recorded right after spawning, when the Charger is too new to be heard.
			firstChargerCue = heardCharger.audibleCue();
			check(firstChargerCue > 0
							&& !BotSpeech.heard(bots.get(3), heardCharger)
							&& !BotSpeech.heard(heardCharger),
					"A new infected cannot trigger a heard line in its first second");
		}
		if (tick == 971) {
			// Tick 971 is 21 ticks after spawn, just past one second, so a new sound gives a fresh
			// cue.
			heardCharger.playAmbientSound();
			check(heardCharger.audibleCue() > firstChargerCue
							&& BotSpeech.heard(bots.get(3), heardCharger),
					"A later close-range sound creates a fresh hearing chance after one second");
			check(BotSpeech.heard(heardCharger) && !BotSpeech.announced(heardCharger),
					"Hearing does not consume the later seen warning");
		}
		if (tick == 1000) {
			heardCharger.playAmbientSound();
			check(!BotSpeech.heard(bots.get(3), heardCharger),
					"An identified infected does not repeat heard chatter on later sounds");
		}
		if (tick == 1040) {
			wall(level, false);
			check(BotSpeech.spotted(bots.get(3), heardCharger),
					"Bill identifies the same Charger once it is visible");
			check(BotSpeech.heard(heardCharger) && BotSpeech.announced(heardCharger),
					"Heard and seen memories remain independent");
		}
		if (tick == 1110) check(BotSpeech.spotted(bots.get(3),
				special(level, SpecialKind.JOCKEY, 4)),
				"Bill identifies a visible Jockey");
		if (tick == 1131) {
			// The last special spawned is the Jockey from tick 1110.
			SpecialInfected jockey = specials.getLast();
			wall(level, true); jockey.playAmbientSound();
			check(!BotSpeech.heard(bots.get(3), jockey),
					"A previously seen infected never produces a heard line");
			wall(level, false);
		}
		if (tick == 1180) check(BotSpeech.spotted(bots.get(3),
				special(level, SpecialKind.SPITTER, 2)),
				"Bill identifies a visible Spitter");
		if (tick == 1250) {
			// Earlier specials are removed so later spawns and captures start from a clean list.
			for (SpecialInfected infected : specials) infected.discard();
			specials.clear();
			socialCaptor = special(level, SpecialKind.HUNTER, 1);
			check(socialCaptor.capture(b), "Real Hunter capture established for social dialogue");
		}
		// Calls are repeated eight times; tick only requires at least one resulting line.
		if (tick == 1390) for (int i = 0; i < 8; i++) BotSpeech.rescueStarted(a, b);
		if (tick == 1470) {
			check(socialCaptor.shove(a) && !SpecialContent.restrained(b),
					"Real teammate shove released the captured bot");
			for (int i = 0; i < 8; i++) BotSpeech.helped(a, b, true);
		}
		if (tick == 1650) {
			ResourceKey<DamageType> shot = ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot"));
			// The result is unused; the lookup throws if the shot damage type is not registered,
			// which ends the script with a failure.
			level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(shot);
			for (int i = 0; i < 8; i++) {
				// Eight Hunters at x 2 through 9 are each killed by one oversized shot from
				// Ellis's eyes.
				SpecialInfected target = special(level, SpecialKind.HUNTER, 2 + i);
				check(new ShotDamage(a, a.getEyePosition(), target.getEyePosition(),
								new Vec3(0, 0, 10), 10000, 1, false).apply(target),
						"Real bot special kill accepted");
			}
		}
		if (tick == 1780) {
			ResourceKey<DamageType> shot = ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot"));
			Holder.Reference<DamageType> holder = level.registryAccess()
					.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(shot);
			SpecialInfected target = special(level, SpecialKind.HUNTER, 7);
			// Same lethal amount, but applied as a direct damage source instead of a traced shot.
			check(target.hurt(new DamageSource(holder, a), 10000),
					"Real non-projectile bot special kill accepted");
		}
		if (tick == 1840) for (int i = 0; i < 8; i++) BotSpeech.boomerVomit(b);
		if (tick == 1960) for (int i = 0; i < 8; i++) BotSpeech.spitterGoo(b);
		if (tick == 2080) {
			// The Witch is startled by Nick before the chasing lines, so a real startle precedes
			// them.
			socialWitch = special(level, SpecialKind.WITCH, 3);
			socialWitch.startle(b);
			for (int i = 0; i < 8; i++) BotSpeech.witchChasing(socialWitch, b);
		}
		if (tick == 2200) for (int i = 0; i < 8; i++) BotSpeech.witchAngry(socialWitch);
		if (tick == 2320) for (int i = 0; i < 8; i++) BotSpeech.tankPound(b);
		if (tick == 2440) {
			// Low health and a medkit in slot 2 set up the condition for Ellis to suggest healing
			// to Nick.
			b.setHealth(5);
			b.inventory.set(2, new ItemStack(CombatContent.FIRST_AID.get()));
			BotSpeech.suggestHealth(a, b);
		}
		if (tick == 2540) {
			// The player and Ellis face opposite yaws.
			player.setYRot(0); player.setXRot(0);
			a.setYRot(180); a.setXRot(0);
			Vec3 direction = player.getLookAngle().multiply(1, 0, 1).normalize();
			SpecialInfected threat = special(level, SpecialKind.HUNTER, 0);
			// The Hunter is placed eight blocks opposite the player's horizontal look direction,
			// behind the player, and targets the player.
			threat.setPos(player.position().subtract(direction.scale(8)));
			threat.setTarget(player);
			BotSpeech.behind(a, List.of(threat));
		}
		if (tick == 2660) {
			// All spawned entities are discarded and the session stopped before done lets tick run
			// its final assertions.
			for (SpecialInfected infected : specials) infected.discard();
			for (SurvivorBot bot : bots) bot.discard();
			for (MapLoot item : loot) item.discard();
			GameSessions.stop(level); done = true;
		}
	}

	private static SpecialInfected hunter(ServerLevel level, int x) {
		return special(level, SpecialKind.HUNTER, x);
	}

	/**
	 * Spawns a special at base plus (x, 0, 8) with AI, gravity and its own sounds off, and records
	 * it in specials.
	 */
	private static SpecialInfected special(ServerLevel level, SpecialKind kind, int x) {
		SpecialInfected mob = SpecialContent.TYPES.get(kind).get().create(level);
		mob.setNoAi(true);
		mob.setNoGravity(true);
		mob.setSilent(true);
		mob.setPos(base.add(x, 0, 8));
		level.addFreshEntity(mob);
		specials.add(mob);
		return mob;
	}

	/**
	 * Drops a loot entity at base plus (x, 0, z) and records it so announced can be checked for
	 * every item.
	 */
	private static void supply(ServerLevel level, ItemStack stack, int x, int z) {
		Vec3 pos = base.add(x, 0, z);
		MapLoot item = MapLoot.create(level, stack, pos.x, pos.y, pos.z);
		level.addFreshEntity(item);
		loot.add(item);
	}

	/**
	 * Places or clears a four-high barrier along z 4, from x -5 to 9, to block or restore line of
	 * sight.
	 */
	private static void wall(ServerLevel level, boolean present) {
		for (int x = -5; x <= 9; x++) for (int y = 0; y < 4; y++)
			level.setBlock(BlockPos.containing(base).offset(x, y, 4),
					(present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
	}

	/**
	 * Throws on a failed condition; server turns this into the stored failure, while tick lets it
	 * propagate.
	 */
	private static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException(message);
	}

	/**
	 * Fixed summary returned after tick has passed.
	 */
	static String report() {
		return "PASS: Existing speech timing, speaker rotation, heard/seen separation and grouped-item dialogue passed. "
				+ "Real Hunter capture, shove rescue and bot special kills triggered delayed social dialogue; "
				+ "capture, named ally warning, rescue approach, gratitude/reply, kill confirmation, "
				+ "nice-shot and nice-job lines passed. Health, behind, Boomer, Spitter, Witch and Tank "
				+ "reactions all reached the connected client as positional survivor voices.\n";
	}

	/**
	 * Only static members; no instances.
	 */
	private BotSpeechVerification() {}
}
