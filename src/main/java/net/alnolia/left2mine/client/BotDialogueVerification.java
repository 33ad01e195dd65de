/*
 * Runs a scripted survivor-dialogue test inside a client that also hosts the server, and fails on
 * the first broken expectation. The package-visible tick first audits the sound pools, and only
 * then lets the server handler begin. The server handler counts level ticks and runs fixed
 * scenario steps on bots it spawns. The client handler records every survivor sound that is
 * played. Shared volatile statics carry the step counter, a failure message and a done flag
 * between the two sides, and tick rethrows any failure and makes the final client-side checks.
 */
package net.alnolia.left2mine.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotDialogue;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.ShotDamage;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

/** Strict server/client dialogue exercise for the real installed audio pools. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotDialogueVerification {
    /**
     * started gates the server script until the pools are audited, done is set by the last
     * scenario step, and interruptionChecked ensures the stopped-sound check runs once.
     */
    private static volatile boolean started, done, interruptionChecked;
    /**
     * Holds the first error text from either side; tick turns it into an IllegalStateException.
     */
    private static volatile String failure;
    /**
     * Counts server ticks since the script began; only the server handler increments it, and the
     * client reads it for its 720-tick threshold.
     */
    private static volatile int ticks;
    /**
     * Filled at step 1 with one bot per SurvivorCharacter, then looked up by character in later
     * steps.
     */
    private static final Map<SurvivorCharacter, SurvivorBot> bots = new EnumMap<>(SurvivorCharacter.class);
    private static final List<String> heard = new CopyOnWriteArrayList<>();
    private static final List<String> evidence = new CopyOnWriteArrayList<>();
    /**
     * Keeps sound instances until the sound manager has chosen a concrete clip, so the
     * event-to-clip pair can be logged.
     */
    private static final List<SoundInstance> resolving = new ArrayList<>();
    private static Vec3 base;
    private static SpecialInfected witch;
    /**
     * The Bill-to-Zoey revive instance, kept so the client can later confirm it stopped playing.
     */
    private static volatile SoundInstance interrupted;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Does nothing unless the left2mine.botDialogueOnly system property is true.
        if (!Boolean.getBoolean("left2mine.botDialogueOnly") || event.getSound() == null) return;
        SoundInstance sound = event.getSound();
        String id = sound.getLocation().getPath();
        if (!id.startsWith("survivor_")) return;
        // A relative sound plays at the listener instead of the speaking entity; the message is
        // thrown on the next tick.
        if (sound.isRelative()) failure = "Dialogue must retain entity-bound positional playback";
        heard.add(id);
        resolving.add(sound);
        if (id.equals("survivor_bill_revive_to_zoey")) interrupted = sound;
    }

    /**
     * Returns false while the script is still running and true once every check passes; any failed
     * check throws instead.
     */
    static boolean tick() throws Exception {
        if (!started) {
            validatePools();
            started = true;
        }
        if (failure != null) throw new IllegalStateException(failure);
        // A null getSound means no variant has been picked yet, so the entry stays for a later
        // tick; resolved ones are logged as "event -> clip" and removed.
        resolving.removeIf(sound -> {
            if (sound.getSound() == null) return false;
            evidence.add(sound.getLocation() + " -> " + sound.getSound().getLocation());
            return true;
        });
        // By server tick 720 the Boomer vomit at 690 has followed Bill's long revive line from
        // 685, so that exact instance must no longer be active.
        if (ticks >= 720 && interrupted != null && !interruptionChecked) {
            check(!Minecraft.getInstance().getSoundManager().isActive(interrupted), "Urgent distress stopped the exact recipient-specific sound");
            interruptionChecked = true;
        }
        if (!done) return false;
        check(interruptionChecked, "Recipient-specific interruption was checked on the client");
        for (String id : List.of("survivor_zoey_welcome_to_louis", "survivor_zoey_welcome_to_bill", "survivor_zoey_thanks", "survivor_zoey_niceshot_to_bill", "survivor_zoey_niceshot", "survivor_ellis_thanks_to_rochelle", "survivor_ellis_thanks", "survivor_ellis_welcome_to_rochelle", "survivor_ellis_reaction_boomer")) {
            check(heard.contains(id), "Connected client heard " + id);
        }
        // The Witch at 730 and the acid at 735 both target the human, so no bot should voice those
        // reactions.
        check(heard.stream().noneMatch(id -> id.contains("reaction_witch_chasing")), "No bystander claims the human's Witch is chasing them");
        check(heard.stream().noneMatch(id -> id.contains("reaction_spitter")), "No unaffected bystander claims the human's acid hit them");
        return true;
    }

    /**
     * Audits every survivor_ pool in the bundled sounds.json against the restricted_clips table in
     * the catalog file named by the left2mine.dialogueContextCatalog property, then makes sure
     * each contextual event loads on the client.
     */
    private static void validatePools() throws Exception {
        JsonObject sounds;
        try (InputStream stream = BotDialogueVerification.class.getResourceAsStream("/assets/left2mine/sounds.json")) {
            sounds = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(System.getProperty("left2mine.dialogueContextCatalog")))).getAsJsonObject();
        JsonObject restricted = config.getAsJsonObject("restricted_clips");
        int checked = 0;
        for (Map.Entry<String, JsonElement> group : sounds.entrySet()) {
            if (!group.getKey().startsWith("survivor_")) continue;
            // For "survivor_zoey_welcome_to_louis" the text after the last "_to_" gives "louis"; a
            // group without "_to_" gets an empty recipient, so a restricted clip there passes only
            // if its list contains "".
            String recipient = group.getKey().contains("_to_") ? group.getKey().substring(group.getKey().lastIndexOf("_to_") + 4) : "";
            for (JsonElement entry : group.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                // A pool entry is either a bare clip name or an object whose name field holds it.
                String clip = entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("name").getAsString();
                // Strips the "left2mine:survivors/" prefix by length so the rest matches the keys
                // of restricted_clips.
                String recording = clip.substring("left2mine:survivors/".length());
                if (restricted.has(recording)) {
                    check(restricted.getAsJsonArray(recording).asList().stream().anyMatch(value -> value.getAsString().equals(recipient)), "Restricted recording escaped its intended recipient: " + group.getKey() + " -> " + clip);
                }
                if (group.getKey().endsWith("rescue_thanks")) check(!clip.endsWith("/totherescuethanks04") && !clip.endsWith("/totherescuethanks03"), "No closet-specific rescue thanks");
                checked++;
            }
        }
        for (String id : BotDialogue.soundEvents()) {
            check(sounds.has(id), "Registered contextual pool exists: " + id);
            var event = Minecraft.getInstance().getSoundManager().getSoundEvent(CombatContent.id(id));
            check(event != null, "Client loaded contextual pool: " + id);
            // Seeds 0 to 31 sample the pool's random pick 32 times; a path of "empty" marks a pick
            // with no playable clip.
            for (int i = 0; i < 32; i++) check(!event.getSound(RandomSource.create(i)).getLocation().getPath().equals("empty"), "Context pool resolves playable audio: " + id);
        }
        check(sounds.getAsJsonObject("survivor_zoey_welcome_to_louis").toString().contains("youarewelcome32"), "Louis's named recording was preserved");
        check(sounds.getAsJsonObject("survivor_zoey_niceshot_to_bill").toString().contains("niceshot17"), "Bill's old-man recording was preserved");
        evidence.add("Audited " + checked + " sound-pool entries and " + BotDialogue.soundEvents().size() + " contextual events.");
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // Runs only after the client audit, stops for good once done or failed, and needs a player
        // to stage the scene around.
        if (!Boolean.getBoolean("left2mine.botDialogueOnly") || !started || done || failure != null || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            // The pre-increment makes the first call see tick 1, the setup step.
            run(level, level.players().getFirst(), ++ticks);
        } catch (Exception error) {
            // The exception is stored rather than thrown so the client's tick reports it.
            failure = error.toString();
        }
    }

    /**
     * Each later step checks the voice line caused by the step before, clears voice state, then
     * triggers the next case; the gaps give each line time to start.
     */
    private static void run(ServerLevel level, ServerPlayer player, int tick) {
        if (tick == 1) {
            // Ends any running session and clears bots, combat and team state so earlier runs
            // cannot affect the script.
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            BotTeam.clear(level);
            SurvivorRuntime.reset(player);
            MapSavedData.get(level).edit(t -> t.putBoolean("inGame", true));
            base = player.blockPosition().atY(160).getBottomCenter();
            // Clears a 25 by 17 area (x -12 to 12, z -6 to 10) at y 160: stone below each column
            // and five air blocks above it, with flag 2 sending the changes to clients.
            for (int x = -12; x <= 12; x++) for (int z = -6; z <= 10; z++) {
                BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
            }
            player.teleportTo(level, base.x, base.y, base.z, 0, 0);
            int i = 0;
            for (SurvivorCharacter character : SurvivorCharacter.values()) {
                SurvivorBot bot = BotContent.SURVIVOR.get().create(level);
                bot.character(character);
                bot.equip();
                // Without AI or gravity the bots stay at their spawn points, spaced two blocks
                // apart along x from -7.
                bot.setNoAi(true);
                bot.setNoGravity(true);
                bot.setPos(base.add(-7 + i++ * 2, 0, 2));
                level.addFreshEntity(bot);
                bots.put(character, bot);
            }
        }
        SurvivorBot zoey = bots.get(SurvivorCharacter.ZOEY), louis = bots.get(SurvivorCharacter.LOUIS), bill = bots.get(SurvivorCharacter.BILL), ellis = bots.get(SurvivorCharacter.ELLIS), rochelle = bots.get(SurvivorCharacter.ROCHELLE);
        if (tick == 10) BotSpeech.helped(zoey, louis, false);
        if (tick == 120) { expect(zoey, "survivor_zoey_welcome_to_louis"); reset(level); BotSpeech.helped(zoey, bill, false); }
        if (tick == 230) { expect(zoey, "survivor_zoey_welcome_to_bill"); reset(level); BotSpeech.helped(player, zoey, false); }
        // The helper Louis is added, helps Zoey and is removed at once, so the check at 370
        // expects Zoey's generic thanks because the recipient is gone.
        if (tick == 300) { expect(zoey, "survivor_zoey_thanks"); reset(level); SurvivorBot leaving = BotContent.SURVIVOR.get().create(level); leaving.character(SurvivorCharacter.LOUIS); leaving.setPos(base); level.addFreshEntity(leaving); BotSpeech.helped(leaving, zoey, false); leaving.discard(); }
        if (tick == 370) { expect(zoey, "survivor_zoey_thanks"); reset(level); praise(level, bill); }
        if (tick == 430) { expect(zoey, "survivor_zoey_niceshot_to_bill"); reset(level); praise(level, louis); }
        if (tick == 490) { expect(zoey, "survivor_zoey_niceshot"); reset(level); BotSpeech.helped(rochelle, ellis, false); }
        if (tick == 595) { expect(ellis, "survivor_ellis_thanks_to_rochelle"); reset(level); BotSpeech.helped(player, ellis, false); }
        // The first welcome starts the cooldown for the welcome event, so the second call must
        // fail even with Nick as a different recipient.
        if (tick == 650) { expect(ellis, "survivor_ellis_thanks"); reset(level); check(BotSpeech.say(ellis, "welcome", rochelle), "Recipient-specific line started"); check(!BotSpeech.say(ellis, "welcome", bots.get(SurvivorCharacter.NICK)), "Changing recipient cannot bypass the base-event cooldown"); }
        if (tick == 655) BotSpeech.boomerVomit(ellis);
        if (tick == 685) { reset(level); check(BotSpeech.say(bill, "revive", zoey), "Long recipient-specific revive line started"); }
        if (tick == 690) BotSpeech.boomerVomit(bill);
        // The Witch is startled by the human player; no AI and silence keep its own movement and
        // sounds out of the test.
        if (tick == 730) { reset(level); witch = SpecialContent.TYPES.get(SpecialKind.WITCH).get().create(level); witch.setNoAi(true); witch.setSilent(true); witch.setPos(base.add(0, 0, 7)); level.addFreshEntity(witch); witch.startle(player); }
        if (tick == 735) BotSpeech.spitterGoo(player);
        if (tick == 800) {
            // Reads each bot's stored active voice to confirm none took over the human's Witch
            // chase line.
            check(bots.values().stream().noneMatch(bot -> bot.getPersistentData().getString("survivorActiveVoice").equals("reaction_witch_chasing")), "Human Witch chase is not delegated");
            witch.discard();
            bots.values().forEach(Entity::discard);
            GameSessions.stop(level);
            done = true;
        }
    }

    /**
     * Only Zoey stays unsilenced so she is the only bot that can praise; the 10000-damage shot
     * from the killer's eye must kill the Hunter, and the body is removed before the next step
     * checks that the praise still names the right killer.
     */
    private static void praise(ServerLevel level, SurvivorBot killer) {
        bots.values().forEach(bot -> bot.setSilent(bot.character() != SurvivorCharacter.ZOEY));
        SpecialInfected infected = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(level);
        infected.setNoAi(true);
        infected.setSilent(true);
        infected.setPos(base.add(0, 0, 7));
        level.addFreshEntity(infected);
        check(new ShotDamage(killer, killer.getEyePosition(), infected.getEyePosition(), new Vec3(0, 0, 10), 10000, 1, false).apply(infected), "Actual special kill accepted");
        infected.discard();
    }

    /**
     * Removing voice_, survivorVoice and survivorActiveVoice keys clears cooldowns and active
     * lines so each case starts fresh; the keys are copied first because removing while iterating
     * the live key set would throw.
     */
    private static void reset(ServerLevel level) {
        BotTeam.clear(level);
        for (SurvivorBot bot : bots.values()) {
            bot.setSilent(false);
            CompoundTag state = bot.getPersistentData();
            for (String key : List.copyOf(state.getAllKeys())) if (key.startsWith("voice_") || key.startsWith("survivorVoice") || key.startsWith("survivorActiveVoice")) state.remove(key);
        }
    }

    /**
     * Compares the sound id stored as the bot's active voice with the expected one, putting the
     * actual value in the error text.
     */
    private static void expect(SurvivorBot bot, String sound) {
        check(bot.getPersistentData().getString("survivorActiveVoiceSound").equals(sound), "Expected " + sound + ", got " + bot.getPersistentData().getString("survivorActiveVoiceSound"));
    }

    private static void check(boolean condition, String description) {
        if (!condition) throw new IllegalStateException(description);
    }

    /**
     * Only meaningful after tick returns true; appends the audit count and each resolved
     * event-to-clip line.
     */
    static String report() {
        return "PASS: Recipient-safe voice pools, real thanks/welcome chains, correct killer praise after corpse removal, human and departed-recipient fallbacks, shared category cooldowns, contextual audio interruption, and no delegated first-person Witch complaints.\n" + String.join("\n", evidence) + "\n";
    }

    private BotDialogueVerification() {}
}
