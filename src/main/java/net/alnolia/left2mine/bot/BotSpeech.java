/*
 * Decides when survivor bots speak, picks the sound, plays it, and records per-bot timing and the
 * active line in each bot's persistent data. Game hooks such as kills, rescues, captures, hazards,
 * witch and tank events, sightings, heard sound cues and nearby loot either speak at once through
 * say or queue Pending entries in the shared BotTeam.pendingSpeech list, usually after a chance
 * roll. The per-bot tick repeats capture cries, then lets the bot voice at most one due queued
 * line it was chosen for, which may queue a reply from another bot. Team-wide state lives in
 * BotTeam: speechUntil is the routine speech window, speechTopics maps topic keys to cooldown
 * expiry ticks, and announcedAmmo holds ammo piles already called out. Lines with no fixed speaker
 * go to the survivor fairSpeakers ranks first, which is the one that spoke least recently.
 */
package net.alnolia.left2mine.bot;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Rate-limits survivor bot callouts. Interrupting lines stop the survivor's previous voice line by its
 * sound ID.
 */
public final class BotSpeech {
    /**
     * ROUTINE lines wait for the team window and the bot's own current line; IMMEDIATE skips the
     * team window but still waits for the bot's line to end; HELP may also be spoken while down or
     * restrained; the two interrupting kinds cut off the current line, and INTERRUPTING_HELP also
     * ignores the per-event cooldown.
     */
    enum Urgency { ROUTINE, IMMEDIATE, HELP, INTERRUPTING_HELP, INTERRUPTING_REACTION }

    /**
     * Which supply kinds are worth calling out for a target, built by needs and read by priority;
     * weapon is true only when the nearby group offers a useful finite-ammo gun.
     */
    record SupplyNeeds(boolean weapon, boolean medkit, boolean pills, boolean ammo, boolean throwable) {
    }

    /**
     * The id is the family word that itemEvent turns into an event name, for example PIPEBOMB
     * gives "item_pipebomb", or "item_pipebombs" when more than one is counted.
     */
    enum Supply {
        WEAPON("weapon"), MEDKIT("medkit"), PILLS("pills"), AMMO("ammo"),
        PIPEBOMB("pipebomb"), MOLOTOV("molotov");

        final String id;

        Supply(String id) { this.id = id; }
    }

    /**
     * A follow-up line queued after a pending line is spoken: the given speaker says event with
     * probability chance, after a delay from minimumDelay to maximumDelay ticks inclusive.
     */
    record Reply(String event, UUID speaker, double chance, int minimumDelay, int maximumDelay) {
    }

    /**
     * A queued line; ready and expires are game ticks. A null speaker lets processPending pick any
     * eligible survivor through fairSpeakers, excluded must not voice it, and subject is the
     * entity the line is about, used as the sound recipient, for the distance check and for the
     * fairness rotation.
     */
    record Pending(String event, UUID speaker, UUID excluded, UUID subject, long ready, long expires, Reply reply) {
    }

    /**
     * Every event name this class can speak; supports rejects anything not listed, and the
     * cooldown migration in say walks this list.
     */
    public static final List<String> EVENTS = List.of(
            "down", "rescue", "revive", "heal", "healself", "reload", "thanks", "pills", "pickup",
            "incoming", "hunter", "smoker", "boomer", "charger", "jockey", "spitter", "tank", "witch",
            "heard_hunter", "heard_smoker", "heard_boomer", "heard_charger", "heard_jockey", "heard_spitter",
            "heard_tank", "heard_witch",
            "item_weapon", "item_weapons", "item_medkit", "item_medkits", "item_pills", "item_molotov",
            "item_molotovs", "item_pipebomb", "item_pipebombs", "item_ammo", "friendlyfire",
            "killconfirm", "niceshot", "nicejob", "welcome", "rescue_coming", "rescue_thanks",
            "suggest_health", "behind", "reaction_boomer", "reaction_spitter", "reaction_witch_angry",
            "reaction_witch_chasing", "reaction_tank_pound",
            "captured_hunter", "captured_smoker", "captured_charger", "captured_jockey",
            "ally_pounced_bill", "ally_pounced_zoey", "ally_pounced_louis", "ally_pounced_francis",
            "ally_pounced_coach", "ally_pounced_nick", "ally_pounced_ellis", "ally_pounced_rochelle");
    /**
     * Per-event cooldown in ticks that say stores after a bot speaks a line, 5 seconds at 20 ticks
     * per second.
     */
    public static final int CATEGORY_COOLDOWN = 100;
    /**
     * Inclusive bounds in ticks for the delay between repeated capture cries; see
     * captureRepeatDelay.
     */
    static final int CAPTURE_REPEAT_MIN = 60, CAPTURE_REPEAT_MAX = 100;
    /**
     * Prefix for per-event cooldown expiry keys in the bot's persistent data, such as
     * "voice_down".
     */
    private static final String VOICE_KEY = "voice_";
    /**
     * ANNOUNCED, HEARD and SEEN are flags set on the subject entity (a special or loot); the later
     * keys, except TANK_VOICE_NEXT and the hearing-cue keys, are stored on the speaking bot.
     */
    private static final String ANNOUNCED = "survivorCallout";
    private static final String HEARD = "survivorHeardCallout";
    private static final String SEEN = "survivorVisuallySeen";
    /**
     * Game tick of the bot's last spoken line; fairSpeakers ranks bots by it.
     */
    private static final String LAST_SPOKE = "survivorLastSpokeAt";
    /**
     * Tick until which the bot counts as mid-line, 65 ticks after each line starts.
     */
    private static final String VOICE_BUSY_UNTIL = "survivorVoiceBusyUntil";
    /**
     * Event and sound id of the bot's latest line, read by interrupt to stop that sound.
     */
    private static final String ACTIVE_VOICE = "survivorActiveVoice";
    private static final String ACTIVE_SOUND = "survivorActiveVoiceSound";
    /**
     * On a special: the last audible cue value already rolled for, and a cue that passed the
     * hearing roll but has not yet been voiced.
     */
    private static final String HEARING_CUE = "survivorHearingCue";
    private static final String PENDING_HEARING_CUE = "survivorPendingHearingCue";
    /**
     * On the bot: tick of the next capture cry repeat; on a tank: tick before which it is not
     * called out again.
     */
    private static final String CAPTURE_VOICE_NEXT = "survivorCaptureVoiceNext";
    private static final String TANK_VOICE_NEXT = "survivorTankVoiceNext";
    /**
     * Seen-special callouts, named by kind id; urgency treats them as IMMEDIATE.
     */
    private static final Set<String> SPECIAL_CALLOUTS = Set.of("hunter", "smoker", "boomer", "charger", "jockey", "spitter", "tank", "witch");
    /**
     * About 0.643; behindPlayer accepts directions up to 50 degrees either side of straight behind
     * the player.
     */
    private static final double BEHIND_CONE_COS = Math.cos(Math.toRadians(50.0));

    /**
     * Checks run in order, so the captured_ prefix wins first; for example "hunter" gives
     * IMMEDIATE, "heard_hunter" ROUTINE and "down" HELP.
     */
    static Urgency urgency(String event) {
        if (event.startsWith("captured_")) return Urgency.INTERRUPTING_HELP;
        if (event.equals("reaction_boomer") || event.equals("reaction_spitter")) return Urgency.INTERRUPTING_REACTION;
        if (event.equals("down")) return Urgency.HELP;
        if (event.equals("incoming") || event.equals("behind") || event.equals("friendlyfire") || SPECIAL_CALLOUTS.contains(event)) return Urgency.IMMEDIATE;
        return Urgency.ROUTINE;
    }

    /**
     * Uses the event's default urgency and no recipient; returns whether a sound was played.
     */
    public static boolean say(SurvivorBot bot, String event) {
        return say(bot, event, (Entity) null);
    }

    /**
     * The recipient is passed to BotDialogue.soundId to choose the sound for this line.
     */
    public static boolean say(SurvivorBot bot, String event, Entity recipient) {
        return say(bot, event, urgency(event), recipient);
    }

    /**
     * Lets internal callers force an urgency, as capture cries and friendly fire do.
     */
    private static boolean say(SurvivorBot bot, String event, Urgency urgency) {
        return say(bot, event, urgency, null);
    }

    /** Routine callouts respect the team speech window; each line also keeps its own cooldown. */
    private static boolean say(SurvivorBot bot, String event, Urgency urgency, Entity recipient) {
        // Server side only, only events the character has a line for, and only a living, present,
        // non-silent bot.
        if (!(bot.level() instanceof ServerLevel level) || !supports(bot.character(), event) || !bot.isAlive() || bot.isRemoved() || bot.isSilent()) return false;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        var state = bot.getPersistentData();
        boolean interrupting = urgency == Urgency.INTERRUPTING_HELP || urgency == Urgency.INTERRUPTING_REACTION;
        boolean help = urgency == Urgency.HELP || interrupting;
        // Only help and interrupting lines may be spoken while down or restrained.
        if (!help && (SurvivorState.down(bot) || SpecialContent.restrained(bot))) return false;
        // Rebase per-line cooldowns that were stored with the older, longer timings.
        if (state.getInt("voiceTimingVersion") < 1) {
            // One-time rebase per bot, since the version is then set to 1: a stored voice_down of
            // 1000 becomes 1000 - 200 + 100 = 900, any other stored event 1000 - 600 + 100 = 500,
            // clamped at 0.
            for (String name : EVENTS) {
                if (state.contains(VOICE_KEY + name)) {
                    state.putLong(VOICE_KEY + name,
                            Math.max(0L, state.getLong(VOICE_KEY + name) - (name.equals("down") ? 200 : 600) + CATEGORY_COOLDOWN));
                }
            }
            state.putInt("voiceTimingVersion", 1);
        }
        // Captured cries ignore their own line cooldown.
        if (urgency != Urgency.INTERRUPTING_HELP && state.getLong(VOICE_KEY + event) > now) return false;
        // Routine lines wait for the shared team window, which every non-interrupting line extends
        // to 65 ticks ahead.
        if (urgency == Urgency.ROUTINE && team.speechUntil > now) return false;
        // Interrupting lines cut off this survivor's current line instead of waiting for it.
        if (!interrupting && state.getLong(VOICE_BUSY_UNTIL) > now) return false;
        // Must run before ACTIVE_VOICE and ACTIVE_SOUND are overwritten below, or it would stop
        // the new line instead of the old one.
        if (interrupting) interrupt(bot, level, state);
        // Interrupting lines never extend the team window, so they do not silence routine lines
        // from other bots.
        if (!interrupting) team.speechUntil = Math.max(team.speechUntil, now + 65L);
        String sound = BotDialogue.soundId(bot.character(), event, recipient);
        // Every spoken line, interrupting or not, marks the bot busy for 65 ticks and records what
        // is playing.
        state.putLong(VOICE_BUSY_UNTIL, now + 65L);
        state.putString(ACTIVE_VOICE, event);
        state.putString(ACTIVE_SOUND, sound);
        // Set for captured cries too, though they bypass it; other urgencies of the same event
        // still see it.
        state.putLong(VOICE_KEY + event, now + CATEGORY_COOLDOWN);
        state.putLong(LAST_SPOKE, now);
        // A null player excludes nobody, so every nearby client hears the line from the bot's
        // position.
        level.playSound(null, bot, CombatContent.weaponSound(sound), SoundSource.NEUTRAL, 1.0F, 1.0F);
        return true;
    }

    /** Stops this survivor's active voice line on every client and records when it was interrupted. */
    private static void interrupt(SurvivorBot bot, ServerLevel level, CompoundTag state) {
        // Nothing to stop if this bot has never spoken.
        if (!state.contains(ACTIVE_VOICE)) return;
        // Falls back to an id built as "survivor_" + character id + "_" + event when no sound id
        // was stored.
        var id = CombatContent.id(state.contains(ACTIVE_SOUND) ? state.getString(ACTIVE_SOUND)
                : "survivor_" + bot.character().id() + "_" + state.getString(ACTIVE_VOICE));
        // A null sound source in the stop packet stops that sound id in every source.
        var packet = new ClientboundStopSoundPacket(id, null);
        for (var player : level.players()) player.connection.send(packet);
        state.putLong("survivorVoiceInterruptedAt", level.getGameTime());
    }

    /**
     * getBoolean reads false for a missing key, so entities never marked count as not announced,
     * heard or seen.
     */
    public static boolean announced(Entity subject) { return subject.getPersistentData().getBoolean(ANNOUNCED); }

    public static boolean heard(Entity subject) { return subject.getPersistentData().getBoolean(HEARD); }

    public static boolean visuallySeen(Entity subject) { return subject.getPersistentData().getBoolean(SEEN); }

    /** Whether the character has a line for the event; cast 0 only has heard lines for some specials. */
    public static boolean supports(SurvivorCharacter character, String event) {
        if (!EVENTS.contains(event)) return false;
        // Cast 1 has every heard_ line; cast 0 only hunter, smoker, boomer and witch, so
        // "heard_tank" is false for cast 0.
        if (event.startsWith("heard_")) { return character.cast() == 1 || switch (event.substring("heard_".length())) {
            case "hunter", "smoker", "boomer", "witch" -> true; default -> false; }; }
        if (event.equals("reaction_witch_chasing")) return character.cast() == 1;
        // 13 is the length of "ally_pounced_". The victims coach, nick, ellis and rochelle count
        // as cast 1 and all others as cast 0; the speaker must share the victim's cast and must
        // not be the victim, so a cast 0 character may say "ally_pounced_zoey" unless its id is
        // "zoey".
        if (event.startsWith("ally_pounced_")) { var victim = event.substring(13);
            boolean sameCast = character.cast() == (List.of("coach", "nick", "ellis", "rochelle").contains(victim) ? 1 : 0);
            return sameCast && !character.id().equals(victim); }
        return true;
    }

    public static void friendlyFire(SurvivorBot bot) { friendlyFire(bot, null); }

    /** Complains about friendly fire, optionally addressed to the shooter. */
    public static void friendlyFire(SurvivorBot bot, Entity shooter) {
        // Spoken as IMMEDIATE, so it skips the team window but still respects the bot's busy time
        // and the friendlyfire cooldown.
        if (!(bot.level() instanceof ServerLevel) || !SurvivorActor.able(bot) || bot.isSilent()) return;
        say(bot, "friendlyfire", Urgency.IMMEDIATE, shooter);
    }

    /** Repeats capture cries and speaks at most one due pending line; expired pending lines are dropped. */
    public static void tick(SurvivorBot bot) {
        if (!(bot.level() instanceof ServerLevel level)) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        var state = bot.getPersistentData();
        // Capture cries run first; a cry spoken now makes the bot busy, so its queued
        // non-interrupting lines fail say this tick and wait.
        tickCaptured(bot, team, now, state);
        // Clear any stored friendly-fire reservation.
        state.remove("friendlyFirePendingUntil");
        processPending(bot, level, team, now);
    }

    /** Repeats the capture cry at random intervals while the bot is held by a special. */
    private static void tickCaptured(SurvivorBot bot, BotTeam team, long now, CompoundTag state) {
        var captor = team.captor(bot);
        // A bot no longer held loses its repeat time, so a later capture starts on a clean
        // schedule.
        if (captor == null) { state.remove(CAPTURE_VOICE_NEXT); return; }
        if (state.contains(CAPTURE_VOICE_NEXT) && state.getLong(CAPTURE_VOICE_NEXT) > now) return;
        // captureLine falls back to "down" when the character has no line for this captor.
        say(bot, captureLine(bot.character(), "captured_" + captor.kind.id()), Urgency.INTERRUPTING_HELP);
        scheduleCaptureRepeat(bot, now);
    }

    private static void scheduleCaptureRepeat(SurvivorBot bot, long now) {
        bot.getPersistentData().putLong(CAPTURE_VOICE_NEXT, now + captureRepeatDelay(bot.getRandom().nextInt()));
    }

    /**
     * floorMod keeps negative random ints in range: randomValue -5 gives floorMod(-5, 41) = 36, so
     * 60 + 36 = 96 ticks; results span 60 to 100.
     */
    static int captureRepeatDelay(int randomValue) {
        return CAPTURE_REPEAT_MIN + Math.floorMod(randomValue, CAPTURE_REPEAT_MAX - CAPTURE_REPEAT_MIN + 1);
    }

    /**
     * Every bot's tick scans the same shared queue in order; an entry is voiced only when its
     * chosen bot ticks, and expired or unspeakable entries are removed by whichever bot ticks
     * first.
     */
    private static void processPending(SurvivorBot bot, ServerLevel level, BotTeam team, long now) {
        for (var it = team.pendingSpeech.iterator(); it.hasNext();) {
            Pending pending = it.next();
            // expires is 160 ticks after ready, so a line that cannot be spoken in that time is
            // dropped.
            if (pending.expires < now) { it.remove(); continue; }
            if (pending.ready > now) continue;
            var subject = pending.subject == null ? null : level.getEntity(pending.subject);
            // A witch chase reaction is dropped unless the witch is still alive and still
            // targeting the intended speaker.
            if (pending.event.equals("reaction_witch_chasing")
                    && (!(subject instanceof SpecialInfected witch) || !witch.isAlive()
                    || witch.getTarget() == null || !witch.getTarget().getUUID().equals(pending.speaker))) {
                it.remove(); continue;
            }
            // A fixed speaker is looked up by UUID among team survivors; otherwise the first fair
            // candidate that can speak the event, is not excluded and is within 32 blocks of the
            // subject (1024 = 32 squared). The choice is recomputed on each scan.
            SurvivorBot chosen = pending.speaker != null
                    ? team.survivors.stream().filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast)
                    .filter(candidate -> candidate.getUUID().equals(pending.speaker)).findFirst().orElse(null)
                    : fairSpeakers(level, subject, candidate -> SurvivorActor.able(candidate) && !candidate.isSilent()
                    && supports(candidate.character(), pending.event)
                    && (pending.excluded == null || !candidate.getUUID().equals(pending.excluded))
                    && (subject == null || candidate.distanceToSqr(subject) < 1024.0)).findFirst().orElse(null);
            // No speaker at all drops the entry instead of keeping it queued.
            if (chosen == null) { it.remove(); continue; }
            // Only the chosen speaker voices the line; if it cannot speak yet, the entry stays queued
            // until it expires.
            if (chosen == bot && say(bot, pending.event, subject)) {
                it.remove();
                // The reply is rolled once, right after the line is spoken; its subject is this
                // bot and it has no excluded survivor.
                if (pending.reply != null && chance(bot, pending.reply.chance)) {
                    var replySpeaker = team.survivors.stream().filter(SurvivorBot.class::isInstance)
                            .map(SurvivorBot.class::cast).filter(candidate -> candidate.getUUID().equals(pending.reply.speaker))
                            .findFirst().orElse(null);
                    if (replySpeaker != null) schedule(level, pending.reply.event, replySpeaker, null, bot,
                            pending.reply.minimumDelay, pending.reply.maximumDelay, null);
                }
                // At most one queued line per bot per tick.
                return;
            }
        }
    }

    /**
     * Queues event unless the speaker lacks the line or the same event is already queued for the
     * same speaker; Objects.equals treats two null speakers as equal, so only one open-speaker
     * entry per event exists. Delay example: minimum 18, maximum 42 gives 18 + nextInt(25), so 18
     * to 42 ticks; an empty range uses the minimum. The random source is the speaker, else the
     * subject, so with no speaker a subject is needed unless the range is empty.
     */
    private static void schedule(ServerLevel level, String event, SurvivorBot speaker, LivingEntity excluded,
                                 Entity subject, int minimumDelay, int maximumDelay, Reply reply) {
        if (speaker != null && !supports(speaker.character(), event)) return;
        UUID speakerId = speaker == null ? null : speaker.getUUID();
        var team = BotTeam.get(level);
        if (team.pendingSpeech.stream().anyMatch(pending -> pending.event.equals(event)
                && Objects.equals(pending.speaker, speakerId))) return;
        int delay = minimumDelay + (maximumDelay <= minimumDelay ? 0
                : (speaker != null ? speaker.getRandom() : subject.getRandom()).nextInt(maximumDelay - minimumDelay + 1));
        long now = level.getGameTime();
        team.pendingSpeech.add(new Pending(event, speakerId, excluded == null ? null : excluded.getUUID(),
                subject == null ? null : subject.getUUID(), now + delay, now + delay + 160, reply));
    }

    private static boolean chance(Entity source, double probability) {
        // Debug system properties make every chance roll pass.
        if (Boolean.getBoolean("left2mine.botSpeechOnly") || Boolean.getBoolean("left2mine.botUrgentSpeechOnly")
                || Boolean.getBoolean("left2mine.botDialogueOnly")) return true;
        // Otherwise a plain uniform roll against probability, from 0.0 to 1.0.
        return source.getRandom().nextDouble() < probability;
    }

    /**
     * Per-event probability for optional social lines; any event not listed gets 0.60.
     */
    static double socialChance(String event) {
        return switch (event) {
            case "killconfirm" -> 0.68;
            case "nicejob" -> 0.52;
            case "niceshot" -> 0.36;
            case "rescue_thanks", "thanks" -> 0.72;
            case "welcome" -> 0.45;
            case "rescue_coming" -> 0.68;
            case "suggest_health", "behind" -> 0.55;
            case "reaction_boomer", "reaction_spitter" -> 0.68;
            case "reaction_witch_angry" -> 0.58;
            case "reaction_witch_chasing" -> 0.72;
            case "reaction_tank_pound" -> 0.62;
            case "captured_hunter", "captured_smoker",
                    "captured_charger", "captured_jockey" -> 0.72;
            default -> 0.60;
        };
    }

    /** Queues a kill confirmation from the killing bot and praise for the killer from another survivor. */
    public static void specialKilled(SpecialInfected infected, DamageSource source) {
        if (!(infected.level() instanceof ServerLevel level)) return;
        // Only kills by a survivor actor (player or bot) produce lines.
        if (source.getEntity() instanceof LivingEntity killer && SurvivorActor.is(killer)) {
            // Only a bot killer confirms its own kill, 2 to 10 ticks later.
            if (killer instanceof SurvivorBot bot && chance(infected, socialChance("killconfirm"))) {
                schedule(level, "killconfirm", bot, null, infected, 2, 10, null);
            }
            // Gun damage earns "niceshot", anything else "nicejob".
            String praise = source instanceof ShotDamage ? "niceshot" : "nicejob";
            if (chance(killer, socialChance(praise))) {
                // Open speaker with the killer excluded, so another survivor praises the killer 18
                // to 42 ticks later.
                schedule(level, praise, null, killer, killer, 18, 42, null);
            }
        }
    }

    /** The helped bot thanks its helper; a helping bot may reply. */
    public static void helped(LivingEntity helper, LivingEntity target, boolean rescue) {
        // Both entities must share the server level, and helping oneself says nothing.
        if (!(helper.level() instanceof ServerLevel level) || target.level() != level || helper == target) return;
        if (!(target instanceof SurvivorBot grateful) || !chance(target, socialChance(rescue ? "rescue_thanks" : "thanks"))) return;
        String event = rescue ? "rescue_thanks" : "thanks";
        // A reply is offered only when the helper is a bot; it gets its own "welcome" roll after
        // the thanks is spoken.
        var reply = helper instanceof SurvivorBot bot ? new Reply("welcome", bot.getUUID(), socialChance("welcome"), 18, 40) : null;
        schedule(level, event, grateful, null, helper, 10, 28, reply);
    }

    /** A rescuing bot may announce that it is coming. */
    public static void rescueStarted(SurvivorBot rescuer, LivingEntity target) {
        if (chance(rescuer, socialChance("rescue_coming"))) {
            // Queued for the rescuer itself 0 to 8 ticks later, with the downed target as subject.
            schedule((ServerLevel) rescuer.level(), "rescue_coming", rescuer, null, target, 0, 8, null);
        }
    }

    /** A captured bot cries for help; a hunter pounce may prompt another survivor to call it out. */
    public static void captured(SpecialInfected captor, LivingEntity target) {
        if (!(captor.level() instanceof ServerLevel level)) return;
        String event = "captured_" + captor.kind.id();
        if (target instanceof SurvivorBot victim) {
            // The victim cries at once, cutting off its current line.
            say(victim, captureLine(victim.character(), event), Urgency.INTERRUPTING_HELP);
            // Sets the next repeat 60 to 100 ticks ahead so tickCaptured does not cry again right
            // away.
            scheduleCaptureRepeat(victim, level.getGameTime());
        }
        // Hunter pounces only: another survivor, with the victim excluded, may call out the victim
        // by name 6 to 22 ticks later.
        if (captor.kind == SpecialKind.HUNTER && target instanceof SurvivorBot victim && chance(target, 0.62))
            schedule(level, "ally_pounced_" + victim.character().id(), null, target, captor, 6, 22, null);
    }

    static String captureLine(SurvivorCharacter character, String event) {
        return supports(character, event) ? event : "down";
    }

    public static void boomerVomit(LivingEntity target) {
        immediateReaction(target, "reaction_boomer");
    }

    /** Immediate reaction from a bot hit by spit; rate-limited per hazard type across the team. */
    public static void spitterGoo(LivingEntity target) {
        immediateReaction(target, "reaction_spitter");
    }

    /**
     * Speaks at once with the event's default urgency, INTERRUPTING_REACTION for both hazards; one
     * topic per hazard type is shared by the whole team for 100 ticks, and only a spoken line
     * starts it.
     */
    private static void immediateReaction(LivingEntity target, String event) {
        if (!(target.level() instanceof ServerLevel level) || !SurvivorActor.valid(target)) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        String topic = "hazard:" + event;
        if (team.speechTopics.getOrDefault(topic, 0L) > now) return;
        boolean spoken = target instanceof SurvivorBot victim && say(victim, event);
        if (spoken) team.speechTopics.put(topic, now + 100L);
    }

    /** Reaction to a tank hit; a queued reaction starts a 12-second cooldown for this target. */
    public static void tankPound(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        String key = "tank_pound:" + target.getUUID();
        if (team.speechTopics.getOrDefault(key, 0L) > now) return;
        // reaction returns nothing, so a grown queue is how this method learns that a line was
        // queued.
        int before = team.pendingSpeech.size();
        reaction(target, "reaction_tank_pound", false);
        // Only a successful roll with a speaker starts the cooldown.
        if (team.pendingSpeech.size() > before) team.speechTopics.put(key, now + 240L);
    }

    private static void reaction(LivingEntity target, String event, boolean delegate) {
        // With delegate false only a target bot that has the line queues it; with delegate true an
        // open-speaker entry would be queued instead.
        if (!(target.level() instanceof ServerLevel level) || !chance(target, socialChance(event))) return;
        SurvivorBot speaker = target instanceof SurvivorBot bot && supports(bot.character(), event) ? bot : null;
        if (speaker != null || delegate) schedule(level, event, speaker, null, target, 2, 14, null);
    }

    /** Someone may react to a startled witch, at most once every 30 seconds per witch. */
    public static void witchAngry(SpecialInfected witch) {
        if (!(witch.level() instanceof ServerLevel level)) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        String key = "witch_angry:" + witch.getUUID();
        // One reaction per witch per 600 ticks; the cooldown starts when the roll passes, even if
        // no survivor ends up speaking.
        if (team.speechTopics.getOrDefault(key, 0L) > now) return;
        if (chance(witch, socialChance("reaction_witch_angry"))) {
            team.speechTopics.put(key, now + 600L);
            // Open speaker: any able survivor within 32 blocks of the witch may voice it.
            schedule(level, "reaction_witch_angry", null, null, witch, 4, 18, null);
        }
    }

    /** The bot the witch is chasing may react; the line is dropped if the witch changes target. */
    public static void witchChasing(SpecialInfected witch, LivingEntity target) {
        if (!(witch.level() instanceof ServerLevel level) || !chance(witch, socialChance("reaction_witch_chasing"))) return;
        SurvivorBot speaker = target instanceof SurvivorBot bot && supports(bot.character(), "reaction_witch_chasing") ? bot : null;
        // processPending later drops this line if the witch stops targeting the speaker.
        if (speaker != null) schedule(level, "reaction_witch_chasing", speaker, null, witch, 2, 12, null);
    }

    /** Warns the nearest survivor player targeted by a threat the observer can see behind them. */
    public static void behind(SurvivorBot observer, List<LivingEntity> threats) {
        if (!(observer.level() instanceof ServerLevel level) || !SurvivorActor.able(observer)) return;
        // Picks the valid player nearest the observer that some live threat, visible to the
        // observer and targeting that player as a Mob, is approaching from behind.
        var player = level.players().stream().filter(SurvivorActor::valid)
                .filter(candidate -> threats.stream().filter(LivingEntity::isAlive).filter(observer::hasLineOfSight)
                        .anyMatch(threat -> threat instanceof Mob mob && mob.getTarget() == candidate
                                && behindPlayer(candidate.position(), candidate.getLookAngle(), threat.position())))
                .min(Comparator.comparingDouble(observer::distanceToSqr)).orElse(null);
        if (player == null) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        String key = "behind";
        // Short cooldown even if nobody speaks; a longer one once the warning is given.
        if (team.speechTopics.getOrDefault(key, 0L) > now) return;
        // Set before the roll, so the check cannot repeat for 160 ticks even when nobody speaks.
        team.speechTopics.put(key, now + 160L);
        if (chance(observer, socialChance("behind")) && fairSpeakers(level, player, candidate -> SurvivorActor.able(candidate)
                && !candidate.isSilent()).anyMatch(candidate -> say(candidate, "behind", player))) {
            team.speechTopics.put(key, now + 400L);
        }
    }

    /** Whether the threat is within 14 blocks and inside a 50 degree cone behind the player's facing. */
    static boolean behindPlayer(Vec3 playerPosition, Vec3 playerLook, Vec3 threatPosition) {
        // Directions are flattened to the horizontal plane, and 196 is 14 squared. Example: player
        // facing (0, 0, 1) with a threat 5 blocks at (0, 0, -5) gives a dot of 1, inside the cone;
        // a threat at (5, 0, 0) gives 0, outside. The tiny-length checks avoid normalizing a zero
        // vector when looking straight up or down or with the threat directly overhead.
        Vec3 facing = playerLook.multiply(1, 0, 1);
        Vec3 offset = threatPosition.subtract(playerPosition);
        Vec3 direction = offset.multiply(1, 0, 1);
        return facing.lengthSqr() > 0.0001 && offset.lengthSqr() < 196.0 && direction.lengthSqr() > 0.0001
                && facing.normalize().scale(-1).dot(direction.normalize()) >= BEHIND_CONE_COS;
    }

    /** Suggests that a badly hurt survivor carrying a medkit heals up. */
    public static void suggestHealth(SurvivorBot observer, LivingEntity target) {
        if (!(observer.level() instanceof ServerLevel level) || target == observer
                || !SurvivorActor.able(target) || SurvivorSupport.beingHealed(target)) return;
        // Only when health plus absorption is at most 9.
        if (target.getHealth() + target.getAbsorptionAmount() > 9.0F) return;
        // Requires something in slot 2, the slot needs treats as the medkit slot, and a target
        // within 16 blocks.
        if (SurvivorActor.item(target, 2).isEmpty() || observer.distanceToSqr(target) > 256.0) return;
        var team = BotTeam.get(level);
        long now = level.getGameTime();
        String key = "health:" + target.getUUID();
        if (team.speechTopics.getOrDefault(key, 0L) > now) return;
        // Retry after 15 seconds if the roll fails, 45 seconds once the suggestion is queued.
        team.speechTopics.put(key, now + 300L);
        if (chance(observer, socialChance("suggest_health"))) {
            team.speechTopics.put(key, now + 900L);
            schedule(level, "suggest_health", observer, null, target, 4, 20, null);
        }
    }

    public static void remember(Entity subject) { subject.getPersistentData().putBoolean(ANNOUNCED, true); }

    /**
     * The stream is lazy and sorted once consumed. Bots that never spoke sort first as
     * Long.MIN_VALUE; ties go to the character whose ordinal minus rotation is 0 modulo the
     * character count, then wrap upward. Without a subject the rotation changes every 20 ticks;
     * with one it is fixed by the subject's entity id.
     */
    private static Stream<SurvivorBot> fairSpeakers(ServerLevel level, Entity subject,
                                                    Predicate<SurvivorBot> eligible) {
        // Eligible survivors, least recently spoken first; ties rotate through the character order.
        int rotation = subject == null ? (int) (level.getGameTime() / 20L) : subject.getId();
        return BotTeam.get(level).survivors.stream().filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast)
                .filter(eligible)
                .sorted(Comparator
                        .comparingLong((SurvivorBot bot) -> bot.getPersistentData().contains(LAST_SPOKE)
                                ? bot.getPersistentData().getLong(LAST_SPOKE) : Long.MIN_VALUE)
                        .thenComparingInt(bot -> Math.floorMod(bot.character().ordinal() - rotation, SurvivorCharacter.values().length)));
    }

    private static boolean notices(SurvivorBot bot, SpecialInfected infected) {
        // Needs line of sight within 32 blocks.
        if (bot.distanceToSqr(infected) > 1024.0 || !bot.hasLineOfSight(infected)) return false;
        Vec3 direction = infected.position().subtract(bot.position());
        // Within 7 blocks (49 = 7 squared) anything visible is noticed; farther away, only a
        // special more than about 114 degrees from the look direction (dot at most -0.4) is
        // missed.
        return direction.lengthSqr() < 49.0 || bot.getLookAngle().dot(direction.normalize()) > -0.4;
    }

    /** Certain within 8 blocks, falling linearly to 15% at 32 blocks, none beyond. */
    static double hearingChance(double distance) {
        // Example: 20 blocks gives 0.15 + 0.85 * 12 / 24 = 0.575; at 8 blocks the formula also
        // reaches 1.0, so the curve is continuous.
        if (distance <= 8.0) return 1.0;
        if (distance > 32.0) return 0.0;
        return 0.15 + 0.85 * (32.0 - distance) / 24.0;
    }

    /** The observer itself calls out the special. */
    public static boolean spotted(SurvivorBot bot, SpecialInfected infected) {
        return sighting(bot, infected, false);
    }

    /** Any survivor that notices the special may call it out, chosen fairly. */
    public static boolean seen(SurvivorBot observer, SpecialInfected infected) {
        return sighting(observer, infected, true);
    }

    private static boolean sighting(SurvivorBot observer, SpecialInfected infected, boolean share) {
        if (!(observer.level() instanceof ServerLevel level) || !infected.isAlive() || infected.isRemoved()
                || !observer.hasLineOfSight(infected)) return false;
        boolean tank = infected.kind == SpecialKind.TANK;
        // A dormant tank is not called out until it is alerted.
        if (tank && !infected.alerted()) return false;
        // Marked seen whenever the observer has line of sight, even if no line is spoken, which
        // blocks later heard callouts.
        infected.getPersistentData().putBoolean(SEEN, true);
        long now = level.getGameTime();
        var state = infected.getPersistentData();
        // A tank is gated by its repeat time; any other special is called out only once.
        if (tank ? state.getLong(TANK_VOICE_NEXT) > now : announced(infected)) return false;
        boolean spoken = share
                ? fairSpeakers(level, infected, bot -> SurvivorActor.able(bot) && !bot.isSilent() && notices(bot, infected))
                .anyMatch(bot -> say(bot, infected.kind.id()))
                : say(observer, infected.kind.id());
        // Other specials are marked as called out either way; a tank only when a line was spoken, and it
        // may be called out again after a short delay.
        if (!tank || spoken) remember(infected);
        // The next tank callout waits 40 to 60 ticks.
        if (tank && spoken) state.putLong(TANK_VOICE_NEXT, now + 40 + infected.getRandom().nextInt(21));
        return spoken;
    }

    /**
     * Calls out a special that survivors can hear but not see. Whether a new sound cue is noticed depends
     * on the closest listener's distance; the speaker is chosen fairly among eligible listeners.
     */
    public static boolean heard(SurvivorBot listener, SpecialInfected infected) {
        // Only a special alive for at least 20 ticks, never announced, seen or heard, that this
        // listener cannot see but can hear.
        if (!(listener.level() instanceof ServerLevel level) || !infected.isAlive() || infected.isRemoved()
                || infected.tickCount < 20 || announced(infected) || visuallySeen(infected)
                || heard(infected) || listener.hasLineOfSight(infected) || !infected.audibleTo(listener)) return false;
        // A positive cue value marks an audible sound; a changed value counts as a new cue.
        int cue = infected.audibleCue();
        if (cue <= 0) return false;
        CompoundTag state = infected.getPersistentData();
        // A cue that already passed the roll retries speaking without rolling again.
        boolean pending = state.getInt(PENDING_HEARING_CUE) == cue;
        if (!pending) {
            // Each cue value is rolled for at most once.
            if (state.getInt(HEARING_CUE) == cue) return false;
            state.putInt(HEARING_CUE, cue);
            // The closest listener decides whether the cue is noticed at all.
            double closest = BotTeam.get(level).survivors.stream()
                    .filter(SurvivorBot.class::isInstance).map(SurvivorBot.class::cast)
                    .filter(bot -> SurvivorActor.able(bot) && infected.audibleTo(bot) && !bot.hasLineOfSight(infected))
                    .mapToDouble(infected::distanceTo).min().orElse(Double.POSITIVE_INFINITY);
            if (infected.getRandom().nextDouble() >= hearingChance(closest)) return false;
            state.putInt(PENDING_HEARING_CUE, cue);
        }
        String event = "heard_" + infected.kind.id();
        boolean spoken = fairSpeakers(level, infected, bot -> SurvivorActor.able(bot) && !bot.isSilent()
                && supports(bot.character(), event) && infected.audibleTo(bot) && !bot.hasLineOfSight(infected))
                .anyMatch(bot -> say(bot, event));
        // The pending cue stays stored so a later call can retry the line.
        if (!spoken) return false;
        state.remove(PENDING_HEARING_CUE);
        state.putBoolean(HEARD, true);
        return true;
    }

    /** Announces an incoming horde from the fairest available survivor. */
    public static boolean incoming(ServerLevel level) {
        // Fails when every able survivor is busy, silent or on cooldown for "incoming".
        return fairSpeakers(level, null, bot -> SurvivorActor.able(bot) && !bot.isSilent())
                .anyMatch(bot -> say(bot, "incoming"));
    }

    private static Supply family(MapLoot loot) {
        var item = loot.getItem().getItem();
        if (item instanceof GunItem) return Supply.WEAPON;
        // Adrenaline and bile bombs give null and are never announced.
        if (item instanceof HealingItem kit) return kit.adrenaline() ? null : kit.medkit() ? Supply.MEDKIT : Supply.PILLS;
        if (item instanceof GrenadeItem grenade) return switch (grenade.kind) {
            case PIPE_BOMB -> Supply.PIPEBOMB; case MOLOTOV -> Supply.MOLOTOV; case BILE_BOMB -> null; };
        return null;
    }

    /** Plural line for more than one item, except pills. */
    public static String itemEvent(String family, int count) {
        // ("medkit", 3) gives "item_medkits" and ("pills", 2) gives "item_pills"; supplies passes
        // a count of 0 for ammo, since no loot maps to AMMO, giving "item_ammo".
        return "item_" + family + (count > 1 && !family.equals("pills") ? "s" : "");
    }

    /** Needed supplies first in order weapon, medkit, pills, ammo, throwable; otherwise any available one. */
    static Supply priority(Set<Supply> available, SupplyNeeds needs) {
        // Example: needs only medkit and ammo with {PILLS, AMMO} available returns AMMO; with no
        // needs met the fallback order puts AMMO last, so PILLS would be chosen.
        if (needs.weapon && available.contains(Supply.WEAPON)) return Supply.WEAPON;
        if (needs.medkit && available.contains(Supply.MEDKIT)) return Supply.MEDKIT;
        if (needs.pills && available.contains(Supply.PILLS)) return Supply.PILLS;
        if (needs.ammo && available.contains(Supply.AMMO)) return Supply.AMMO;
        if (needs.throwable) {
            if (available.contains(Supply.PIPEBOMB)) return Supply.PIPEBOMB;
            if (available.contains(Supply.MOLOTOV)) return Supply.MOLOTOV;
        }
        for (Supply fallback : List.of(Supply.WEAPON, Supply.MEDKIT, Supply.PILLS, Supply.PIPEBOMB, Supply.MOLOTOV, Supply.AMMO)) {
            if (available.contains(fallback)) return fallback;
        }
        return null;
    }

    private static boolean lowAmmo(LivingEntity target) {
        ItemStack primary = SurvivorActor.item(target, 0);
        // Finite-ammo guns only; loaded plus reserve rounds are compared with full magazine plus
        // reserve capacity by BotRules.lowAmmo.
        return primary.getItem() instanceof GunItem gun && !gun.spec.infinite()
                && BotRules.lowAmmo(GunItem.ammo(primary) + GunItem.reserve(primary),
                gun.spec.ammo.magazine() + gun.spec.ammo.reserve());
    }

    private static SupplyNeeds needs(LivingEntity target, List<MapLoot> group) {
        ItemStack primary = SurvivorActor.item(target, 0);
        // A held infinite gun counts as no primary, so any finite gun on offer becomes a weapon
        // need.
        boolean hasPrimary = primary.getItem() instanceof GunItem current && !current.spec.infinite();
        int rounds = hasPrimary ? GunItem.ammo(primary) + GunItem.reserve(primary) : 0;
        boolean low = hasPrimary && BotRules.lowAmmo(rounds,
                ((GunItem) primary.getItem()).spec.ammo.magazine()
                        + ((GunItem) primary.getItem()).spec.ammo.reserve());
        boolean usefulWeapon = group.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.getItem() instanceof GunItem offered && !offered.spec.infinite())
                .anyMatch(stack -> {
                    GunItem offered = (GunItem) stack.getItem();
                    // A finite gun is useful when the target has none, is low on ammo, or
                    // BotRules.upgrade favours the offered spec over the held one.
                    return !hasPrimary || low || BotRules.upgrade(((GunItem) primary.getItem()).spec, rounds, offered.spec);
                });
        // Medkit, pills and throwable needs mean slots 2, 3 and 4 are empty.
        return new SupplyNeeds(usefulWeapon, SurvivorActor.item(target, 2).isEmpty(),
                SurvivorActor.item(target, 3).isEmpty(), low,
                SurvivorActor.item(target, 4).isEmpty());
    }

    /** Visible ammo piles near the loot that have not been announced yet. */
    private static Set<BlockPos> nearbyAmmo(ServerLevel level, SurvivorBot bot, MapLoot first) {
        HashSet<BlockPos> result = new HashSet<>();
        BlockPos origin = first.blockPosition();
        // Scans a 9 by 5 by 9 block box around the first loot; betweenClosed reuses one mutable
        // position, hence immutable() before storing.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-4, -2, -4), origin.offset(4, 2, 4))) {
            if (MapRuntime.is(level.getBlockState(pos), "ammopile")
                    && !BotTeam.get(level).announcedAmmo.contains(pos)
                    && CombatSight.visible(level, bot.getEyePosition(), pos.getCenter(), bot)) result.add(pos.immutable());
        }
        return result;
    }

    /** Announces supplies for the nearest survivor player, or for the bot itself if there is none. */
    public static boolean supplies(SurvivorBot bot) {
        if (!(bot.level() instanceof ServerLevel level)) return false;
        // Targets the valid player nearest the bot, or the bot itself when there is none.
        LivingEntity target = level.players().stream().filter(SurvivorActor::valid)
                .min(Comparator.comparingDouble(bot::distanceToSqr)).map(LivingEntity.class::cast).orElse(bot);
        return supplies(bot, target);
    }

    /** Calls out the most useful nearby loot for the target; returns whether a line was spoken. */
    public static boolean supplies(SurvivorBot bot, LivingEntity target) {
        // Treated like a routine line: nothing is scanned while the team window is open.
        if (!(bot.level() instanceof ServerLevel level) || !SurvivorActor.able(bot) || bot.isSilent()
                || BotTeam.get(level).speechUntil > level.getGameTime()) return false;
        // Consider only the 48 nearest candidates.
        List<MapLoot> visible = level.getEntitiesOfClass(MapLoot.class, bot.getBoundingBox().inflate(12, 4, 12),
                loot -> loot.onGround() && !loot.isRemoved() && !announced(loot) && family(loot) != null
                        && bot.hasLineOfSight(loot)).stream()
                .sorted(Comparator.comparingDouble(bot::distanceToSqr)).limit(48).toList();
        // Walk ready loot outward and announce the first group with something worth calling out.
        for (MapLoot first : visible.stream().filter(MapLoot::readyForBot).toList()) {
            List<MapLoot> group = visible.stream()
                    .filter(loot -> loot.distanceToSqr(first) <= 16.0
                            && Math.abs(loot.getY() - first.getY()) < 2.0)
                    .toList();
            EnumSet<Supply> available = EnumSet.noneOf(Supply.class);
            group.stream().map(BotSpeech::family).filter(Objects::nonNull).forEach(available::add);
            Set<BlockPos> ammo = nearbyAmmo(level, bot, first);
            if (!ammo.isEmpty()) available.add(Supply.AMMO);
            Supply selected = priority(available, needs(target, group));
            // Nothing here matches a need or is available; try the next group.
            if (selected == null) continue;
            int count = group.stream().filter(loot -> family(loot) == selected)
                    .mapToInt(loot -> loot.getItem().getCount()).sum();
            if (say(bot, itemEvent(selected.id, count))) {
                // After a spoken line the whole group and its ammo piles are marked, so none of
                // them is called out again.
                group.forEach(BotSpeech::remember);
                BotTeam.get(level).announcedAmmo.addAll(ammo);
                return true;
            }
        }
        return false;
    }

    /** Calls out an ammo pile once when the target is low on ammo. */
    public static void ammo(SurvivorBot bot, BlockPos pos, LivingEntity target) {
        if (!(bot.level() instanceof ServerLevel level)) return;
        var team = BotTeam.get(level);
        // Piles next to unannounced visible loot are left to supplies().
        if (!level.getEntitiesOfClass(MapLoot.class, new AABB(pos).inflate(4, 2, 4),
                loot -> loot.onGround() && !loot.isRemoved() && !announced(loot) && family(loot) != null
                        && bot.hasLineOfSight(loot))
                .isEmpty()) return;
        // A pile is announced at most once, and only while the target's finite gun is low on ammo.
        if (lowAmmo(target) && !team.announcedAmmo.contains(pos) && say(bot, "item_ammo")) {
            team.announcedAmmo.add(pos.immutable());
        }
    }

    /**
     * Static methods only; never instantiated.
     */
    private BotSpeech() {
    }
}
