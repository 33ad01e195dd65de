/*
 * Drives a scripted, tick-by-tick survivor speech test across the integrated server and the
 * connected client, active only when the system property left2mine.botUrgentSpeechOnly is true.
 * The client sound handler records every survivor_ sound path and keeps its playing instance. The
 * first call to tick() sets started, and only then does the server level tick handler advance the
 * script through run(). The script spawns bots and infected, triggers speech, captures, bile, acid
 * and a Tank encounter, and checks per-entity persistent voice stamps as it goes. Server
 * exceptions are stored in failure and rethrown by tick(), which runs the client-side sound
 * assertions once the script sets done.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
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
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Focused real-client survivor speech test. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotUrgentSpeechVerification {
    /**
     * Written by the client sound handler and the client tick, read by the server handler, hence
     * volatile; started gates the server script and done ends it.
     */
    private static volatile boolean started, done, captureSoundReceived, genericCaptureSoundReceived, captureChecked,
            captureInterrupted, chargerCaptureChecked, voiceFollowChecked;
    /**
     * First failure message from either side; once set, the server script stops stepping and the
     * next tick() throws it.
     */
    private static volatile String failure;
    /**
     * Server script step counter, incremented once per post-tick of the level that has players;
     * the client tick also reads it to time its sound checks.
     */
    private static int ticks;
    /**
     * Last sampled Tank repeat deadline and the game time it changed, used to detect each new
     * warning issued by live bot perception.
     */
    private static long tankVoiceNext, lastTankVoiceAt;
    /**
     * Bottom-center of the player's block column raised to y 160; every spawn, move and wall
     * offset is relative to it.
     */
    private static Vec3 base;
    private static final List<SurvivorBot> bots = new ArrayList<>();
    private static final List<SpecialInfected> specials = new ArrayList<>();
    /**
     * Number of times each survivor sound path reached the client, compared against exact expected
     * counts once the script is done.
     */
    private static final Map<String, Integer> heard = new HashMap<>();
    /**
     * Latest instance per sound path, so the client tick can ask the sound manager whether an
     * earlier routine line is still playing.
     */
    private static final Map<String, SoundInstance> playing = new HashMap<>();
    /**
     * Third Hunter from tick 10, whose sighting must be consumed silently because every survivor
     * is busy.
     */
    private static SpecialInfected deferred;
    private static SurvivorBot bill;
    private static SpecialInfected charger;
    private static SpecialInfected tank;
    private static int tankWarnings;
    /**
     * First Ellis reload instance and its speaker's entity id, used to confirm the sound's
     * position follows the speaker after he is moved.
     */
    private static SoundInstance movingVoice;
    private static int movingSpeakerId;
    /**
     * Client ticks counted since the first Rochelle capture cry; the revive line is checked after
     * 22 of them.
     */
    private static int captureClientTicks;
    /**
     * Set by the client tick once the bile and acid complaints are heard, when the victim's
     * earlier line is no longer active.
     */
    private static boolean bileInterrupted, acidInterrupted;
    /**
     * Every acid pool spawned, so each phase can discard them all.
     */
    private static final List<AcidPool> acidPools = new ArrayList<>();

    /**
     * Records survivor voices as the client plays them; other sounds are ignored, and a sound that
     * is not entity-bound sets failure but is still counted.
     */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (!Boolean.getBoolean("left2mine.botUrgentSpeechOnly") || event.getSound() == null) return;
        SoundInstance sound = event.getSound();
        String id = sound.getLocation().getPath();
        if (!id.startsWith("survivor_")) return;
        if (!(sound instanceof EntityBoundSoundInstance)) failure = "Survivor voice is not attached to its speaker: " + id;
        // Only the first Ellis reload is captured; the first entry of bots is Ellis, added first
        // at tick 1, and his id is looked up in the client level later.
        if (id.equals("survivor_ellis_reload") && movingVoice == null) {
            movingVoice = sound;
            movingSpeakerId = bots.getFirst().getId();
        }
        if (id.equals("survivor_rochelle_captured_hunter")) captureSoundReceived = true;
        if (id.equals("survivor_bill_captured_charger")) genericCaptureSoundReceived = true;
        playing.put(id, sound);
        // Counting every play, not just distinct ids, lets the checks below catch duplicate or
        // repeated lines.
        heard.merge(id, 1, Integer::sum);
    }

    /**
     * Returns false while the server script is still running and true after every assertion
     * passes; any failed check throws instead.
     */
    static boolean tick() {
        started = true;
        // Surfaces server-side failures on the client, because the server handler only stores
        // them.
        if (failure != null) throw new IllegalStateException(failure);
        // Ellis is moved 3 blocks along z at tick 12; waiting until tick 15 and requiring his z to
        // exceed base.z + 2 ensures the move has reached the client before the sound position is
        // compared, within 0.25 blocks.
        if (!voiceFollowChecked && movingVoice != null && ticks >= 15) {
            // Reads the playing instance's own position, which must track the speaker after it moved.
            Entity speaker = Minecraft.getInstance().level.getEntity(movingSpeakerId);
            if (speaker != null && speaker.getZ() > base.z + 2) {
                Vec3 soundPosition = new Vec3(movingVoice.getX(), movingVoice.getY(), movingVoice.getZ());
                check(soundPosition.distanceTo(speaker.position()) < 0.25,
                        "Playing survivor voice follows its moving speaker");
                voiceFollowChecked = true;
            }
        }
        // Waits 22 client ticks after the first capture cry, then records whether Rochelle's
        // revive line from tick 230 had been stopped.
        if (captureSoundReceived && !captureChecked && ++captureClientTicks >= 22) {
            SoundInstance routine = playing.get("survivor_rochelle_revive");
            captureInterrupted = routine != null && !Minecraft.getInstance().getSoundManager()
                    .isActive(routine);
            captureChecked = true;
        }
        // Bile is applied at server tick 600; from tick 610 this keeps re-checking whether
        // Rochelle's healself line stopped once her complaint arrived.
        if (ticks >= 610 && heard.containsKey("survivor_rochelle_reaction_boomer")) {
            SoundInstance routine = playing.get("survivor_rochelle_healself");
            bileInterrupted = routine != null && !Minecraft.getInstance().getSoundManager()
                    .isActive(routine);
        }
        // Acid hits Nick at tick 605; from tick 615 this checks that his friendlyfire line from
        // tick 600 is no longer active.
        if (ticks >= 615 && heard.containsKey("survivor_nick_reaction_spitter")) {
            SoundInstance routine = playing.get("survivor_nick_friendlyfire");
            acidInterrupted = routine != null && !Minecraft.getInstance().getSoundManager()
                    .isActive(routine);
        }
        // Everything below is a final assertion over the whole run, so it runs only after the
        // server script sets done at tick 1460.
        if (!done) return false;
        check(heard.getOrDefault("survivor_ellis_reload", 0) == 1, "The initial routine line reached the client once");
        // Counts sighting lines, keys ending in _hunter but excluding capture cries: the two
        // Hunters seen at tick 10 give 2, and the deferred third adds nothing.
        check(heard.entrySet().stream().filter(e -> e.getKey().endsWith("_hunter")
                && !e.getKey().contains("captured")).mapToInt(Map.Entry::getValue).sum() == 2,
                "Two available voices produced two overlapping immediate lines and the unavailable third stayed silent");
        check(heard.getOrDefault("survivor_ellis_down", 0) == 1
                && heard.getOrDefault("survivor_nick_down", 0) == 1, "Two downed-help voices overlapped without a team gate");
        check(heard.getOrDefault("survivor_ellis_friendlyfire", 0) == 1,
                "An available survivor complained about friendly fire immediately");
        check(heard.getOrDefault("survivor_rochelle_friendlyfire", 0) == 0,
                "A busy survivor silently dropped the friendly-fire complaint");
        check(heard.getOrDefault("survivor_rochelle_captured_hunter", 0) >= 2,
                "The real capture produced an immediate victim cry and another while still pinned");
        check(chargerCaptureChecked, "The live Charger completed a real capture of Bill");
        check(genericCaptureSoundReceived
                && heard.getOrDefault("survivor_bill_captured_charger", 0) >= 1,
                "Bill's generic scared restraint line reached the client as a Charger capture event");
        check(heard.getOrDefault("survivor_ellis_heal", 0) == 1,
                "Another survivor's routine line reached the client alongside Bill's capture cry");
        check(captureInterrupted,
                "The capture packet stopped Rochelle's active routine line before starting her help cry");
        check(voiceFollowChecked, "A live survivor voice followed Ellis after he moved");
        // Rochelle complains once at tick 600 and again at tick 710 after the first 70-tick bile
        // effect expired, while the refresh at tick 600 adds none, so exactly 2.
        check(heard.getOrDefault("survivor_rochelle_reaction_boomer", 0) == 2,
                "Each new bile infection complained immediately, without repeating on refresh");
        // Both bile complaints belong to Rochelle, so a total of 2 across all survivors means
        // Ellis, Nick and Bill never complained, even later.
        check(heard.entrySet().stream().filter(e -> e.getKey().endsWith("_reaction_boomer"))
                .mapToInt(Map.Entry::getValue).sum() == 2,
                "A simultaneous team bile hit and a later infection each produce one complaint, without delayed lines from suppressed victims");
        // Nick is heard from the two overlapping pools at tick 605 and Bill from the pool at tick
        // 710; Bill's earlier contact at 605 must stay silent.
        check(heard.getOrDefault("survivor_nick_reaction_spitter", 0) == 1
                && heard.getOrDefault("survivor_bill_reaction_spitter", 0) == 1,
                "One acid hit on multiple survivors and a later hit on Bill each produce one complaint across both casts");
        check(heard.entrySet().stream().filter(e -> e.getKey().endsWith("_reaction_spitter"))
                .mapToInt(Map.Entry::getValue).sum() == 2,
                "Overlapping pools and suppressed victims never produce extra queued acid complaints");
        check(bileInterrupted && acidInterrupted,
                "Bile and acid stopped the victim's active voice before starting the complaint");
        // Only the occluded ambient sound at tick 790 may produce a heard-Tank line, so the sum
        // across all speakers must be 1.
        check(heard.entrySet().stream().filter(e -> e.getKey().endsWith("_heard_tank"))
                .mapToInt(Map.Entry::getValue).sum() == 1,
                "An occluded idle Tank still allows one heard warning");
        // The pattern [a-z]+ cannot span an underscore, so survivor_nick_tank matches but
        // survivor_nick_heard_tank does not.
        List<Map.Entry<String, Integer>> tankVoices = heard.entrySet().stream()
                .filter(e -> e.getKey().matches("survivor_[a-z]+_tank")).toList();
        // The client count must equal the warnings the server saw as deadline changes; with at
        // most 68 ticks between warnings over 600 ticks there are at least 8 repeats, so 9 or more
        // in total.
        check(tankVoices.stream().mapToInt(Map.Entry::getValue).sum() == tankWarnings
                && tankWarnings >= 9, "The same live angry Tank produced frequent client warnings, without duplicates or post-death lines");
        // Two or more distinct sound paths means at least two different survivors voiced the
        // repeated warning.
        check(tankVoices.size() >= 2, "Repeat Tank warnings share available survivor voices");
        return true;
    }

    /**
     * Advances the script one step per post-tick of the server level, only after the client has
     * started the test and while no failure or completion is recorded.
     */
    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.botUrgentSpeechOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        // Any exception, including a failed check, becomes the failure string instead of
        // propagating out of the level tick; the next client tick rethrows it.
        try { run(level, level.players().getFirst(), ++ticks); }
        catch (Exception error) { failure = error.toString(); }
    }

    /**
     * Runs the scenario as a sequence of exact-tick blocks; each block relies on entities and
     * state created by earlier ones, so moving a block's tick can break later checks.
     */
    private static void run(ServerLevel level, ServerPlayer player, int tick) {
        if (tick == 1) {
            // Stops any running session, then clears bots, combat state, team state and the
            // player's survivor state before marking the map as in game.
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            BotTeam.clear(level);
            SurvivorRuntime.reset(player);
            MapSavedData.get(level).edit(t -> t.putBoolean("inGame", true));
            base = player.blockPosition().atY(160).getBottomCenter();
            // Builds a 17 by 16 lane, x -8..8 and z -3..12 around base, with a stone floor below
            // and five air blocks above each column; flag 2 sends each change to clients.
            for (int x = -8; x <= 8; x++) for (int z = -3; z <= 12; z++) {
                BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            player.teleportTo(level, base.x, base.y, base.z, 0, 0);
            // Bots are placed at x offsets -3, 0 and 3, giving Ellis, Nick and Rochelle in that
            // order, which matches the indices read below.
            int x = -3;
            for (SurvivorCharacter character : List.of(SurvivorCharacter.ELLIS, SurvivorCharacter.NICK, SurvivorCharacter.ROCHELLE)) {
                SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
                bot.character(character);
                bot.equip();
                // Frozen, floating bots keep every position fixed so each speech trigger happens
                // only where the script asks for it.
                bot.setNoAi(true);
                bot.setNoGravity(true);
                bot.setPos(base.add(x, 0, 0));
                x += 3;
                level.addFreshEntity(bot);
                bots.add(bot);
            }
        }
        // After tick 1 the list holds Ellis, Nick and Rochelle; Bill is appended fourth at tick
        // 420, so these indices stay stable.
        SurvivorBot ellis = bots.isEmpty() ? null : bots.getFirst();
        SurvivorBot nick = bots.size() < 2 ? null : bots.get(1);
        SurvivorBot rochelle = bots.size() < 3 ? null : bots.get(2);
        // Ellis starts a routine line first, so sightings must move to other survivors; the three
        // Hunters sit at x -2, 1 and 4 on the z+8 row.
        if (tick == 10) {
            check(BotSpeech.say(ellis, "reload"), "Routine line started");
            SpecialInfected first = special(level, SpecialKind.HUNTER, -2);
            SpecialInfected second = special(level, SpecialKind.HUNTER, 1);
            deferred = special(level, SpecialKind.HUNTER, 4);
            check(BotSpeech.seen(ellis, first), "First sighting moved away from the busy survivor");
            // A zero stamp means Ellis's own Hunter cooldown was never set, so the first sighting
            // was voiced by someone else.
            check(ellis.getPersistentData().getLong("voice_hunter") == 0,
                    "The busy survivor did not talk over himself");
            check(BotSpeech.seen(ellis, second), "A second sighting used the last individually available survivor");
            // The third sighting finds no free voice: seen returns false while announced is
            // already true, so it is neither voiced nor retried.
            check(!BotSpeech.seen(ellis, deferred) && BotSpeech.announced(deferred),
                    "An immediate sighting was silently consumed when every survivor was busy");
        }
        if (tick == 12) ellis.setPos(ellis.position().add(0, 0, 3)); // Playback must remain tied to the speaker.
        if (tick == 60) check(BotSpeech.announced(deferred),
                "The failed sighting remained consumed rather than entering a retry queue");
        if (tick == 80) check(!BotSpeech.seen(ellis, deferred),
                "The consumed sighting cannot play later when a voice becomes available");
        // Nick's routine line claims the shared team gate, and Ellis's complaint must still be
        // stamped in this same tick.
        if (tick == 90) {
            check(BotSpeech.say(nick, "reload"),
                    "A teammate routine line occupied the shared speech gate");
            long now = level.getGameTime();
            BotSpeech.friendlyFire(ellis);
            // Voice stamps hold the game time when that category may play again, so an immediate
            // line reads exactly now + CATEGORY_COOLDOWN.
            check(ellis.getPersistentData().getLong("voice_friendlyfire") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "Friendly-fire complaint played immediately over a teammate");
            check(!ellis.getPersistentData().contains("friendlyFirePendingUntil"),
                    "Immediate friendly-fire speech created no retry marker");
        }
        if (tick == 160) {
            check(BotSpeech.say(ellis, "down"), "First downed cry started");
            check(BotSpeech.say(nick, "down"), "Second downed cry overlapped the first");
        }
        // Rochelle is busy with her revive line, so her own friendly-fire complaint must leave no
        // cooldown stamp and no pending retry marker.
        if (tick == 230) {
            check(BotSpeech.say(rochelle, "revive"), "Victim routine line started before capture");
            BotSpeech.friendlyFire(rochelle);
            check(rochelle.getPersistentData().getLong("voice_friendlyfire") == 0,
                    "Busy victim did not interrupt herself for friendly fire");
            check(!rochelle.getPersistentData().contains("friendlyFirePendingUntil"),
                    "Busy victim did not queue a friendly-fire retry");
        }
        // Stages a real Hunter capture of Rochelle in the same tick that Nick opens the team gate,
        // to show the capture cry neither waits for nor extends that gate.
        if (tick == 240) {
            SpecialInfected captor = special(level, SpecialKind.HUNTER, 0);
            captor.setPos(rochelle.position());
            long now = level.getGameTime();
            BotTeam team = BotTeam.get(level);
            // Zeroing the gate first means the value read back afterwards is the one Nick's
            // complaint just set.
            team.speechUntil = 0;
            BotSpeech.friendlyFire(nick);
            long teammateSpeechUntil = team.speechUntil;
            check(nick.getPersistentData().getLong("voice_friendlyfire") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "Another survivor started speaking in the capture tick");
            check(captor.capture(rochelle), "Real Hunter capture succeeded");
            check(rochelle.getPersistentData().getLong("voice_captured_hunter") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "Capture cry played immediately");
            check(team.speechUntil == teammateSpeechUntil,
                    "The capture cry changed the existing teammate speech gate");
            long repeat = rochelle.getPersistentData().getLong("survivorCaptureVoiceNext");
            // The next struggle cry is scheduled 60 to 100 ticks ahead, three to five seconds at
            // 20 ticks per second.
            check(repeat >= now + 60 && repeat <= now + 100,
                    "The next struggle cry has a variable three-to-five-second delay");
            check(rochelle.getPersistentData().getLong("survivorVoiceInterruptedAt") == now,
                    "Capture interrupted the victim's existing line");
        }
        if (tick == 350) check(rochelle.getPersistentData().getLong("voice_captured_hunter") > level.getGameTime(),
                "The pinned survivor repeated their struggle cry within five seconds");
        if (tick == 420) {
            check(rochelle.getPersistentData().getLong("voice_captured_hunter") > level.getGameTime(),
                    "The pinned survivor repeated their help cry");
            // The capture must still be owned by the Hunter 180 ticks later; releasing it before
            // discarding clears the pin.
            SpecialInfected hunter = BotTeam.get(level).captor(rochelle);
            check(hunter != null, "The Hunter still owned Rochelle's real capture");
            hunter.release();
            for (SpecialInfected special : List.copyOf(specials)) special.discard();
            specials.clear();
            // Bill gets gravity and stands 10 blocks along z from the Charger, which is unsilenced
            // in AI terms and targets him, so the capture happens through the Charger's own
            // behavior.
            bill = BotContent.SURVIVOR.get().create(level);
            bill.character(SurvivorCharacter.BILL);
            bill.equip();
            bill.setNoAi(true);
            bill.setPos(base.add(6, 0, 0));
            level.addFreshEntity(bill);
            bots.add(bill);
            MapSavedData.get(level).edit(t -> t.putBoolean("inPanicEvent", true));
            charger = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(level);
            charger.setSilent(true);
            charger.setPos(base.add(6, 0, 10));
            charger.setOnGround(true);
            charger.setTarget(bill);
            level.addFreshEntity(charger);
            specials.add(charger);
        }
        // Polled every tick after 420 so the stamp is checked in the very tick BotTeam first
        // reports the Charger as Bill's captor.
        if (tick > 420 && !chargerCaptureChecked && BotTeam.get(level).captor(bill) == charger) {
            long now = level.getGameTime();
            check(bill.getPersistentData().getLong("voice_captured_charger") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "The Charger struggle line was stamped in the exact capture tick");
            // A capture cry must not push the team gate past the current tick, which is why Ellis
            // can start a heal line right away.
            check(BotTeam.get(level).speechUntil <= now, "The capture cry created a team-wide speech block");
            check(BotSpeech.say(ellis, "heal"),
                    "Another survivor could not speak during the capture cry");
            chargerCaptureChecked = true;
        }
        // Gives the Charger 100 ticks to capture; then clears specials and lines all four bots up
        // on the z+8 row with cleared state, full health, no absorption and no pose.
        if (tick == 520) {
            check(chargerCaptureChecked, "The live Charger failed to capture Bill on the clear test lane");
            for (SpecialInfected special : specials) special.discard();
            specials.clear();
            ellis.setPos(base.add(-6, 0, 8));
            nick.setPos(base.add(-2, 0, 8));
            rochelle.setPos(base.add(2, 0, 8));
            bill.setPos(base.add(6, 0, 8));
            for (SurvivorBot bot : bots) {
                SurvivorState.clear(bot);
                bot.removeAllEffects();
                bot.setHealth(20);
                bot.setAbsorptionAmount(0);
                SurvivorActor.pose(bot, null);
                bot.syncState();
            }
        }
        // Rochelle, Nick and Bill are all speaking before bile lands, so the complaint must
        // interrupt its victim while the others keep their lines.
        if (tick == 600) {
            check(BotSpeech.say(rochelle, "healself"), "Routine victim line started before bile");
            check(BotSpeech.say(nick, "friendlyfire") && BotSpeech.say(bill, "friendlyfire"),
                    "Other survivors were speaking before the hazard reactions");
            long now = level.getGameTime();
            long teamGate = BotTeam.get(level).speechUntil;
            // A silenced Ellis is hit first; Rochelle, hit next, must still complain, so a victim
            // who cannot speak does not use up the shared bile cooldown.
            ellis.setSilent(true);
            ellis.addEffect(new MobEffectInstance(SpecialContent.BILE, 70, 0, true, false));
            rochelle.addEffect(new MobEffectInstance(SpecialContent.BILE, 70, 0, true, false));
            check(rochelle.getPersistentData().getLong("voice_reaction_boomer") == now + BotSpeech.CATEGORY_COOLDOWN
                    && rochelle.getPersistentData().getLong("survivorVoiceInterruptedAt") == now,
                    "Adding real bile starts the complaint in the effect's exact tick and interrupts its victim");
            check(BotTeam.get(level).speechUntil == teamGate,
                    "Bile reaction does not block teammates");
            ellis.setSilent(false);
            ellis.removeEffect(SpecialContent.BILE);
            // Nick and Bill join the same bile incident after Rochelle has spoken, so their stamps
            // stay zero and their friendlyfire line stays active.
            for (SurvivorBot victim : List.of(nick, bill)) {
                victim.addEffect(new MobEffectInstance(SpecialContent.BILE, 70, 0, true, false));
                check(victim.getPersistentData().getLong("voice_reaction_boomer") == 0
                        && victim.getPersistentData().getString("survivorActiveVoice").equals("friendlyfire"),
                        "Other simultaneous bile victims stay silent and keep their current line");
            }
            // Adding bile again while it is active is a refresh and must leave Rochelle's original
            // stamp unchanged.
            rochelle.addEffect(new MobEffectInstance(SpecialContent.BILE, 70, 0, true, false));
            check(rochelle.getPersistentData().getLong("voice_reaction_boomer") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "Refreshing an existing bile infection does not restart its complaint");
        }
        // One tick later Ellis gets bile again, still within the same incident, and must stay
        // silent.
        if (tick == 601) {
            ellis.addEffect(new MobEffectInstance(SpecialContent.BILE, 70, 0, true, false));
            check(ellis.getPersistentData().getLong("voice_reaction_boomer") == 0,
                    "A staggered victim of the same bile spray is also suppressed");
        }
        if (tick == 605) {
            long now = level.getGameTime();
            long teamGate = BotTeam.get(level).speechUntil;
            // Place Bill beside Nick so that one pool reaches both survivors.
            bill.setPos(nick.position().add(1.4, 0, 0));
            // The pool is centered on Nick, with Bill 1.4 blocks beside him, so both take damage
            // while only Nick is chosen to speak.
            AcidPool pool = AcidPool.create(level, nick.position(), true, null);
            check(pool != null, "Actual acid pool spawned under both survivors");
            acidPools.add(pool);
            check(nick.getPersistentData().getLong("voice_reaction_spitter") == now + BotSpeech.CATEGORY_COOLDOWN
                    && nick.getPersistentData().getLong("survivorVoiceInterruptedAt") == now,
                    "The first acid victim complains immediately despite the recent shared bile complaint");
            check(bill.getPersistentData().getLong("voice_reaction_spitter") == 0
                    && bill.getPersistentData().getString("survivorActiveVoice").equals("friendlyfire"),
                    "The second victim of the same acid pool keeps their current voice");
            check(nick.getHealth() < 20 && bill.getHealth() < 20,
                    "Both survivors take immediate acid damage while only one complains");
            // A second overlapping pool at the same spot checks that extra contact does not
            // produce another acid complaint.
            acidPools.add(AcidPool.create(level, nick.position(), true, null));
            check(BotTeam.get(level).speechUntil == teamGate, "Acid reactions do not block teammates");
        }
        // About 35 ticks of contact must keep hurting both; then pools are removed and Bill
        // returns to his lane spot.
        if (tick == 640) {
            check(nick.getHealth() < 20 && bill.getHealth() < 20, "Actual acid continues damaging both speakers");
            for (AcidPool pool : acidPools) pool.discard();
            bill.setPos(base.add(6, 0, 8));
        }
        // The first bile lasted 70 ticks from tick 600, ending at 670, so by 710 it has expired
        // and a fresh infection counts as new.
        if (tick == 710) {
            check(!rochelle.hasEffect(SpecialContent.BILE), "First bile infection ended naturally");
            check(BotSpeech.say(rochelle, "reload"), "A new routine line started before a second bile infection");
            long now = level.getGameTime();
            rochelle.addEffect(new MobEffectInstance(SpecialContent.BILE, 40, 0, true, false));
            check(rochelle.getPersistentData().getLong("voice_reaction_boomer") == now + BotSpeech.CATEGORY_COOLDOWN,
                    "A later bile infection can immediately complain again");
            check(BotSpeech.say(bill, "friendlyfire"), "Bill has a current line before the later acid incident");
            AcidPool pool = AcidPool.create(level, bill.position(), true, null);
            check(pool != null, "A later acid pool spawned under Bill");
            acidPools.add(pool);
            check(bill.getPersistentData().getLong("voice_reaction_spitter") == now + BotSpeech.CATEGORY_COOLDOWN
                    && bill.getPersistentData().getLong("survivorVoiceInterruptedAt") == now,
                    "A later acid incident can immediately select another survivor after the shared cooldown");
        }
        if (tick == 720) {
            for (AcidPool pool : acidPools) pool.discard();
            for (SurvivorBot bot : bots) {
                bot.removeAllEffects();
                bot.setHealth(20);
                bot.setAbsorptionAmount(0);
            }
        }
        // The Tank is spawned frozen through special(), moved to z+2 so it faces the bots across
        // the lane, and unsilenced so its ambient sound can be played at tick 790.
        if (tick == 760) {
            tank = special(level, SpecialKind.TANK, -6);
            tank.setPos(base.add(-6, 0, 2));
            tank.setSilent(false);
        }
        // Visibility is checked before the wall goes up; the wall at z+5 then sits between the
        // Tank at z+2 and the bots at z+8.
        if (tick == 780) {
            check(!tank.alerted() && ellis.hasLineOfSight(tank), "The idle Tank is genuinely visible");
            check(!BotSpeech.seen(ellis, tank) && !BotSpeech.spotted(nick, tank),
                    "Neither sighting entry point calls out an idle Tank");
            check(!BotSpeech.announced(tank) && !BotSpeech.visuallySeen(tank),
                    "Idle Tank visibility does not consume its heard or later angry warning");
            tankWall(level, true);
        }
        // The wall blocks Nick's sight, so only the real ambient sound can make the Tank count as
        // heard.
        if (tick == 790) {
            tank.playAmbientSound();
            check(!nick.hasLineOfSight(tank) && tank.audibleTo(nick) && BotSpeech.heard(nick, tank),
                    "An actual idle Tank sound behind cover can trigger its heard line");
            check(BotSpeech.heard(tank) && !BotSpeech.announced(tank),
                    "Hearing the Tank does not consume its later combat warning");
        }
        if (tick == 800) tankWall(level, false);
        // Yaw 180 faces negative z, toward the Tank, so every bot can see it once the wall is
        // gone.
        if (tick == 810) {
            for (SurvivorBot bot : bots) {
                bot.setYRot(180);
                bot.setXRot(0);
                bot.yHeadRot = 180;
            }
            // A real shot from the player's eye to the Tank's eye is what alerts the Tank, rather
            // than setting its state directly.
            check(new ShotDamage(player, player.getEyePosition(),
                    tank.getEyePosition(), Vec3.ZERO, 1, 0, false).apply(tank),
                    "A real bullet hit is accepted in the campaign");
            // Kept invulnerable so the Tank survives the 30-second live-perception phase.
            tank.setInvulnerable(true);
            check(tank.alerted() && BotSpeech.seen(ellis, tank),
                    "Damage angers the real Tank and starts a visible combat warning");
            check(!BotSpeech.seen(nick, tank) && !BotSpeech.spotted(bill, tank),
                    "Other observers cannot immediately repeat that Tank warning");
            // Samples the team-wide repeat deadline stored on the Tank; a warning at time T must
            // schedule the next one 40 to 60 ticks later.
            tankVoiceNext = tank.getPersistentData().getLong("survivorTankVoiceNext");
            lastTankVoiceAt = level.getGameTime();
            tankWarnings = 1;
            check(tankVoiceNext >= lastTankVoiceAt + 40 && tankVoiceNext <= lastTankVoiceAt + 60,
                    "Tank repeat cadence is two to three seconds for the whole team");
            // Round-trips the Tank through saveWithoutId and load on an unspawned copy to show the
            // deadline survives saving, then discards the copy.
            SpecialInfected copy = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            copy.load(tank.saveWithoutId(new CompoundTag()));
            check(copy.getPersistentData().getLong("survivorTankVoiceNext") == tankVoiceNext,
                    "Saving the Tank retains its repeat deadline");
            copy.discard();
            ellis.inventory.set(0, ItemStack.EMPTY);
            ellis.inventory.set(1, ItemStack.EMPTY);
            // From here Ellis runs his own AI, so repeat warnings come from live bot updates
            // rather than from this script.
            ellis.setNoAi(false);
        }
        // Thirty real seconds. Each loaded bot's live update must own the repeat decision,
        // rather than this harness duplicating the production branch.
        if (tick > 810 && tick <= 1410) {
            // Ellis is pinned each tick with zero velocity, so his AI cannot walk him away from
            // the sight line.
            ellis.setPos(base.add(-6, 0, 8));
            ellis.setDeltaMovement(Vec3.ZERO);
            long now = level.getGameTime();
            long next = tank.getPersistentData().getLong("survivorTankVoiceNext");
            // A changed deadline means a live update issued a new warning; the gap since the
            // previous one may reach 68 ticks, 8 beyond the latest deadline.
            if (next != tankVoiceNext) {
                check(now - lastTankVoiceAt >= 40 && now - lastTankVoiceAt <= 68,
                        "Live bot perception repeated the Tank warning after its short shared cooldown");
                check(next >= now + 40 && next <= now + 60,
                        "Every repeat samples the same two-to-three-second cadence");
                check(!BotSpeech.spotted(nick, tank),
                        "The direct observer path respects a repeat scheduled by live bot perception");
                tankVoiceNext = next;
                lastTankVoiceAt = now;
                tankWarnings++;
            }
        }
        // Ticks 811 to 1410 cover 600 ticks, 30 seconds; afterwards the Tank is made killable and
        // killed with a generic kill of maximum damage.
        if (tick == 1415) {
            check(tankWarnings >= 9,
                    "The same Tank must be called out throughout thirty seconds of live perception");
            ellis.setNoAi(true);
            tank.setInvulnerable(false);
            tank.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
            check(!tank.isAlive(), "The real Tank died at the end of the encounter");
        }
        // Five ticks after death, neither sighting path may produce another Tank callout.
        if (tick == 1420) check(!BotSpeech.seen(ellis, tank) && !BotSpeech.spotted(nick, tank),
                "A dead Tank cannot produce another combat callout");
        // Removes the bots and stops the session, then sets done so the client tick runs its final
        // assertions.
        if (tick == 1460) {
            for (SurvivorBot bot : bots) bot.discard();
            GameSessions.stop(level);
            done = true;
        }
    }

    /**
     * Places or clears a 17-wide, 4-high wall across x -8..8 at z offset 5, sending each block
     * change to clients.
     */
    private static void tankWall(ServerLevel level, boolean present) {
        for (int x = -8; x <= 8; x++) for (int y = 0; y < 4; y++)
            level.setBlock(BlockPos.containing(base).offset(x, y, 5),
                    (present ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
    }

    /**
     * Spawns a frozen, floating, silent special on the z+8 row and tracks it in specials so later
     * phases can discard it.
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
     * Throws with the given message; on the server it is caught into failure, on the client it
     * propagates out of tick().
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Builds the pass summary; its only live value is the tankWarnings count from the Tank phase.
     */
    static String report() {
        return "PASS: Focused connected-client speech test verified entity-bound survivor voices following moving speakers, overlapping immediate danger lines, special-callout speaker fallback, silent no-queue failure while all survivors were busy, immediate friendly-fire complaints overlapping teammates but silently dropping while the victim is speaking, overlapping downed cries, Hunter-capture struggles repeating every three to five seconds while ignoring a speaking teammate, a live Charger capture stamping Bill's scared line in the exact capture tick, and bile/acid complaints starting in the exact application/contact tick and interrupting their victim without blocking teammates or queuing. Simultaneous and staggered team bile hits produce one immediate complaint; a silent first victim does not consume the shared cooldown. One acid pool damages both victims but selects one speaker. Suppressed victims keep their active line and never queue a later complaint. Bile and acid have independent five-second team cooldowns; later incidents can select another survivor, including the original cast. Idle Tanks are excluded from both visible callout paths without consuming their heard warning. A real occluded idle sound triggers a heard line; damage angers the Tank. Live bot perception produced " + tankWarnings
                + " shared, rotating combat warnings in thirty seconds with two-to-three-second repeat deadlines, preserved on save/load, without duplicate observers or post-removal callouts.\n";
    }

    /**
     * Static-only holder; never instantiated.
     */
    private BotUrgentSpeechVerification() {}
}
