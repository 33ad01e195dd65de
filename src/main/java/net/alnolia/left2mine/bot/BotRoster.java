/*
 * Keeps the survivor roster of a running mission in the map's saved data under KEY: character
 * order and cast, human seats, an overflow queue of unseated humans, per-slot snapshots, bot UUIDs
 * and dead flags. reconcile is the central step. It runs every 40 game ticks from tick, and also
 * from logout, the player-count setter, reset and checkpoint. It seats humans, hands slots between
 * humans and bots, and spawns missing bots. Snapshots are written whenever a slot is left or
 * refreshed, then restored onto whoever fills that slot next. The placement helpers choose a
 * formation behind a human or a ring inside a saferoom for each new bot.
 */
package net.alnolia.left2mine.bot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SplittableRandom;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.MissionStats;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Owns the four-per-cast survivor roster: seats humans in slots and fills the remaining slots with bots. */
@EventBusSubscriber(modid = "left2mine")
public final class BotRoster {
    public static final String KEY = "survivorRoster";
    public static final String PLAYER_COUNT_KEY = "playerCount";
    public static final String BOT_TEAM_KEY = "botTeam";
    public static final int DEFAULT_PLAYERS = 4;
    public static final int MAX_PLAYERS = 8;
    /**
     * Persistent-data flag that reconcile sets on creative players. It is read and removed when
     * that player next holds a slot, so the restore keeps their own position instead of
     * teleporting them.
     */
    private static final String CREATIVE_BYPASS = "left2mineRosterCreativeBypass";

    /**
     * Each cast owns four consecutive ids; for example characters(1) yields 4, 5, 6, 7.
     */
    public static List<Integer> characters(int cast) { return IntStream.range(cast * 4, cast * 4 + 4).boxed().toList(); }

    static List<Integer> randomCharacters(long seed) { return randomCharacters(seed, DEFAULT_PLAYERS); }

    static List<Integer> randomCharacters(long seed, int count) { return randomCharacters(seed, count, -1); }

    /**
     * The preferred cast is used only when it is 0 or 1; otherwise a random cast goes first. Both
     * casts are shuffled and concatenated, and the count is clamped to 1..8. For example, count 3
     * with preferredCast 1 gives three of 4..7 in shuffled order, and count 0 still gives one id.
     */
    static List<Integer> randomCharacters(long seed, int count, int preferredCast) {
        var random = new SplittableRandom(seed);
        int firstCast = preferredCast >= 0 && preferredCast < 2 ? preferredCast : random.nextInt(2);
        ArrayList<Integer> order = new ArrayList<>(shuffledCharacters(firstCast, random));
        order.addAll(shuffledCharacters(1 - firstCast, random));
        return List.copyOf(order.subList(0, Math.clamp(count, 1, MAX_PLAYERS)));
    }

    /** Saves validate slot costumes: missing characters refill slots randomly while each team keeps four roles. */
    static List<Integer> coherentCharacters(int[] saved, int recordedCast, long seed) {
        // Only the first four entries vote on the cast; out-of-range ids and repeats are skipped,
        // so a corrupt save cannot outweigh a valid one.
        var unique = new HashSet<Integer>();
        var firstFourCounts = new int[]{0, 0};
        for (int i = 0; i < Math.min(saved.length, DEFAULT_PLAYERS); i++) {
            int id = saved[i];
            if (id >= 0 && id < SurvivorCharacter.values().length && unique.add(id))
                firstFourCounts[SurvivorCharacter.byId(id).cast()]++;
        }
        var random = new SplittableRandom(seed);
        // A recorded cast of 0 or 1 wins. Otherwise the majority of the first four decides, and a
        // tie is broken randomly; for example counts {1, 2} pick cast 1.
        int cast = recordedCast >= 0 && recordedCast < 2 ? recordedCast
                : firstFourCounts[0] == firstFourCounts[1] ? random.nextInt(2)
                : firstFourCounts[0] > firstFourCounts[1] ? 0 : 1;
        // Slots 0-3 may keep only ids still left in the first cast's pool, and slots 4-7 only ids
        // from the second. The remove-by-object call rejects wrong-cast ids and duplicates,
        // leaving -1. Example with cast 0 and saved [2, 2, 9, 1]: slot 0 keeps 2, slot 1
        // (duplicate) and slot 2 (9) become -1, slot 3 keeps 1. Each pool has exactly as many ids
        // left as its half has -1 slots, so the iterators below never run dry.
        var result = new ArrayList<>(Collections.nCopies(MAX_PLAYERS, -1));
        ArrayList<Integer> first = new ArrayList<>(characters(cast));
        ArrayList<Integer> second = new ArrayList<>(characters(1 - cast));
        for (int i = 0; i < Math.min(saved.length, MAX_PLAYERS); i++) {
            var remaining = i < DEFAULT_PLAYERS ? first : second;
            if (remaining.remove((Integer) saved[i])) result.set(i, saved[i]);
        }
        shuffle(first, random);
        shuffle(second, random);
        var firstReplacements = first.iterator();
        var secondReplacements = second.iterator();
        for (int i = 0; i < result.size(); i++)
            if (result.get(i) < 0) result.set(i, (i < DEFAULT_PLAYERS ? firstReplacements : secondReplacements).next());
        return List.copyOf(result);
    }

    private static List<Integer> shuffledCharacters(int cast, SplittableRandom random) {
        ArrayList<Integer> order = new ArrayList<>(characters(cast));
        shuffle(order, random);
        return List.copyOf(order);
    }

    /**
     * Fisher-Yates shuffle driven by the caller's random, so the same seed always gives the same
     * order; reconcile relies on this by passing the session seed.
     */
    private static void shuffle(List<Integer> values, SplittableRandom random) {
        for (int i = values.size() - 1; i > 0; i--) Collections.swap(values, i, random.nextInt(i + 1));
    }

    /** Configured survivor count, falling back to the default when unset or out of range. */
    public static int playerCount(ServerLevel level) {
        int count = MapSavedData.get(level).intValue(PLAYER_COUNT_KEY);
        return count >= 1 && count <= MAX_PLAYERS ? count : DEFAULT_PLAYERS;
    }

    /** Sets the survivor count and reconciles the roster at once while a game is running. */
    public static void playerCount(ServerLevel level, int count) {
        // Rejects counts outside 1..MAX_PLAYERS. During a game the reconcile runs at once, so
        // lowering the count immediately snapshots and removes bots in slots that are now out of
        // range.
        if (count < 1 || count > MAX_PLAYERS) throw new IllegalArgumentException("Player count must be between 1 and " + MAX_PLAYERS + '.');
        MapSavedData data = MapSavedData.get(level);
        data.edit(t -> t.putInt(PLAYER_COUNT_KEY, count));
        if (data.inGame()) reconcile(level, data.position("respawn"), false, null);
    }

    /** Cast preferred when a new game picks its characters; -1 means random. */
    public static int botTeam(ServerLevel level) {
        var data = MapSavedData.get(level);
        // The key's presence is checked first so an absent key yields -1 rather than whatever
        // intValue reports for it.
        if (!data.contains(BOT_TEAM_KEY)) return -1;
        int cast = data.intValue(BOT_TEAM_KEY);
        return cast >= 0 && cast < 2 ? cast : -1;
    }

    public static void botTeam(ServerLevel level, int cast) {
        // Accepts -1, 0 or 1; -1 removes the key so later reads fall back to random.
        if (cast < -1 || cast > 1) throw new IllegalArgumentException("Bot team must be random, L4D1, or L4D2.");
        MapSavedData.get(level).edit(t -> {
            if (cast < 0) t.remove(BOT_TEAM_KEY);
            else t.putInt(BOT_TEAM_KEY, cast);
        });
    }

    /**
     * Any value other than 0 or 1 reads as "random", matching botTeam's fallback.
     */
    public static String botTeamName(int cast) { return cast == 0 ? "L4D1" : cast == 1 ? "L4D2" : "random"; }

    private static boolean enabled() {
        // Boolean.getBoolean reads system properties: the roster runs unless freezeRuntime is set,
        // in which case only botsOnly turns it back on.
        return !Boolean.getBoolean("left2mine.verification.freezeRuntime") || Boolean.getBoolean("left2mine.botsOnly");
    }

    /** Chooses this mission's character order and cast. */
    public static void newGame(ServerLevel level) {
        // Draws all eight characters up front so overflow slots 4-7 already have costumes. The
        // stored cast is taken from the first character.
        List<Integer> order = randomCharacters(level.random.nextLong(), MAX_PLAYERS, botTeam(level));
        MapSavedData.get(level).edit(t -> {
            CompoundTag roster = new CompoundTag();
            roster.putInt("cast", SurvivorCharacter.byId(order.getFirst()).cast());
            roster.putIntArray("characters", order);
            t.put(KEY, roster);
        });
    }

    /** Removes the session bots, drops saved slot state and rebuilds the team at the spawn. */
    public static void reset(ServerLevel level, BlockPos spawn) {
        // Existing session bots go first, so the reset-mode reconcile below spawns a fresh team
        // rather than adopting old bodies.
        clear(level);
        MapSavedData data = MapSavedData.get(level);
        // A new character order is drawn only when no roster exists yet; an existing order is
        // revalidated and kept.
        if (!data.fields(KEY).contains(KEY)) newGame(level);
        data.edit(t -> {
            CompoundTag roster = t.getCompound(KEY);
            List<Integer> order = coherentCharacters(
                    roster.getIntArray("characters"), roster.getInt("cast"), level.random.nextLong());
            roster.putInt("cast", SurvivorCharacter.byId(order.getFirst()).cast());
            roster.putIntArray("characters", order);
            // Seats are deliberately kept, so present humans stay in their slots across the reset.
            roster.remove("dead");
            roster.remove("entities");
            roster.remove("snapshots");
            roster.remove("assigned");
            roster.remove("overflow");
        });
        // reset=true makes reconcile keep each human's live state and place every new bot fresh
        // rather than restoring it.
        reconcile(level, spawn, true, null);
    }

    public static void clear(ServerLevel level) {
        // Bots are collected before any are discarded, so the entity iteration is never modified
        // while it runs.
        var bots = new ArrayList<SurvivorBot>();
        for (var entity : level.getAllEntities())
            if (entity instanceof SurvivorBot bot && (bot.managed() || bot.roam.sessionBound())) bots.add(bot);
        for (var bot : bots) {
            bot.brain.cancel();
            bot.discard();
        }
        BotTeam.clear(level);
    }

    /** Prevents disk-streamed reconcile duplicates from living beside their canonical UUID. */
    public static boolean canonical(SurvivorBot bot) {
        // A bot is canonical when it is managed and the UUID saved for its slot is either absent
        // or its own. A bot reloaded from disk after its slot was given to a newer bot fails this,
        // so reconcile ignores it.
        return bot.managed() && MapSavedData.get((ServerLevel) bot.level())
                .nestedUuidMissingOrEqual(KEY, "entities", "" + bot.rosterSlot, bot.getUUID());
    }

    public static void markDead(ServerLevel level, int slot) {
        // Negative slots belong to no seat and are ignored.
        if (slot < 0) return;
        MapSavedData.get(level).edit(t -> {
            CompoundTag roster = t.getCompound(KEY);
            CompoundTag dead = roster.getCompound("dead");
            // The dead flag stops reconcile from spawning a replacement in this slot until
            // checkpoint clears it.
            dead.putBoolean("" + slot, true);
            roster.put("dead", dead);
            CompoundTag snapshots = roster.getCompound("snapshots");
            CompoundTag snapshot = snapshots.getCompound("" + slot);
            snapshot.getCompound("state").putBoolean("dead", true);
            // Emptying the items means a later restore into this slot starts with no inventory.
            snapshot.put("items", new ListTag());
            snapshots.put("" + slot, snapshot);
            roster.put("snapshots", snapshots);
        });
    }

    /** Stores only natural chunk unloads; kill/remove paths leave the old snapshot usable. */
    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        // Only chunk unloads of canonical bots are stored. Kills and discards keep whatever
        // snapshot was already saved.
        if (!(event.getEntity() instanceof SurvivorBot bot)
                || !(event.getLevel() instanceof ServerLevel level)
                || bot.getRemovalReason() != Entity.RemovalReason.UNLOADED_TO_CHUNK
                || !canonical(bot)) return;
        MissionStats.enroll(bot);
        MapSavedData.get(level).edit(root -> {
            CompoundTag session = root.getCompound(KEY);
            CompoundTag snapshots = session.getCompound("snapshots");
            // The next reconcile finds no live bot for this slot and creates one from this
            // snapshot under a new UUID. If the unloaded original comes back with its chunk, it is
            // then no longer canonical.
            snapshots.put("" + bot.rosterSlot, snapshot(bot));
            session.put("snapshots", snapshots);
        });
    }

    public static CompoundTag snapshot(LivingEntity entity) {
        // Always writes five item entries; an empty stack is stored as an entry holding only its
        // slot.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("health", entity.getHealth());
        tag.putFloat("temp", entity.getAbsorptionAmount());
        tag.put("state", SurvivorState.data(entity).copy());
        tag.putInt("selected", SurvivorActor.selected(entity));
        tag.putDouble("x", entity.getX());
        tag.putDouble("y", entity.getY());
        tag.putDouble("z", entity.getZ());
        ListTag items = new ListTag();
        for (int i = 0; i < 5; i++) {
            CompoundTag item = new CompoundTag();
            item.putInt("slot", i);
            ItemStack stack = SurvivorActor.item(entity, i);
            if (!stack.isEmpty()) item.put("item", stack.save(entity.registryAccess()));
            items.add(item);
        }
        tag.put("items", items);
        return tag;
    }

    public static void restore(LivingEntity entity, CompoundTag tag) { restore(entity, tag, true); }

    private static void restore(LivingEntity entity, CompoundTag tag, boolean moveActors) {
        // All five slots are cleared first, so slots missing from the tag end up empty; entries
        // with slots outside 0-4 are ignored.
        for (int i = 0; i < 5; i++) SurvivorActor.item(entity, i, ItemStack.EMPTY);
        for (Tag t : tag.getList("items", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) t;
            int slot = item.getInt("slot");
            if (slot >= 0 && slot < 5)
                SurvivorActor.item(entity, slot,
                        ItemStack.parseOptional(entity.registryAccess(), item.getCompound("item")));
        }
        // State is cleared before merging, so keys absent from the snapshot do not survive from
        // the entity's previous state.
        SurvivorState.clear(entity);
        SurvivorState.data(entity).merge(tag.getCompound("state"));
        // Health is floored at 1 so restoring a zero-health snapshot cannot kill the entity;
        // selected is clamped to 0-4.
        entity.setHealth(Math.max(1.0F, tag.getFloat("health")));
        SurvivorRuntime.absorption(entity, tag.getFloat("temp"));
        SurvivorActor.select(entity, Math.clamp(tag.getInt("selected"), 0, 4));
        if (entity instanceof ServerPlayer player) {
            if (moveActors) player.connection.teleport(tag.getDouble("x"), tag.getDouble("y"),
                    tag.getDouble("z"), player.getYRot(), player.getXRot());
            // Players get spectator mode when the restored state is dead, and adventure mode
            // otherwise.
            player.setGameMode(SurvivorState.dead(entity) ? GameType.SPECTATOR : GameType.ADVENTURE);
        } else if (moveActors) entity.setPos(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        // A downed survivor is put in the swimming pose and made to glow; otherwise the pose is
        // reset with null.
        SurvivorActor.pose(entity, SurvivorState.down(entity) ? Pose.SWIMMING : null);
        entity.setGlowingTag(SurvivorState.down(entity)); SurvivorActor.sync(entity);
    }

    /**
     * Runs at lowest priority, after other logout handlers. Creative players and players outside a
     * game leave the roster untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !enabled()) return;
        ServerLevel level = player.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame() || player.isCreative()) return;
        CompoundTag roster = data.fields(KEY).getCompound(KEY);
        CompoundTag seats = roster.getCompound("seats");
        // A player without a seat was at most queued in the overflow, so only that queue entry is
        // dropped.
        if (!seats.contains(player.getStringUUID())) {
            data.edit(t -> {
                CompoundTag current = t.getCompound(KEY);
                CompoundTag overflow = current.getCompound("overflow");
                overflow.remove(player.getStringUUID()); current.put("overflow", overflow);
            });
            return;
        }
        // The slot's snapshot, seat removal and dead flag are saved before reconcile. Reconcile
        // skips the leaving player, so it spawns a bot restored from this snapshot, keeping
        // inventory and health in the slot.
        int slot = seats.getInt(player.getStringUUID());
        CompoundTag snapshots = roster.getCompound("snapshots");
        snapshots.put("" + slot, snapshot(player));
        roster.put("snapshots", snapshots);
        seats.remove(player.getStringUUID());
        roster.put("seats", seats);
        CompoundTag assigned = roster.getCompound("assigned");
        assigned.remove(player.getStringUUID());
        roster.put("assigned", assigned);
        CompoundTag dead = roster.getCompound("dead");
        dead.putBoolean("" + slot, SurvivorState.dead(player));
        roster.put("dead", dead);
        data.edit(t -> t.put(KEY, roster));
        reconcile(level, data.position("respawn"), false, player);
        // Special infected targeting the departed player are handed over to the bot that now fills
        // the slot.
        for (var entity : level.getAllEntities())
            if (entity instanceof SurvivorBot bot && bot.rosterSlot == slot)
                for (var special : BotTeam.get(level).specials) special.handoverVictim(player, bot);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs only on the overworld and only every 40 game ticks (two seconds at 20 ticks per
        // second), while a game runs with players online.
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()
                || level.getGameTime() % 40 != 0 || !MapSavedData.get(level).inGame()
                || level.players().isEmpty() || !enabled()) return;
        reconcile(level, MapSavedData.get(level).position("respawn"), false, null);
    }

    /** Seats present humans in stable slots and creates bots only for unoccupied, living slots. */
    public static void reconcile(ServerLevel level, BlockPos spawn, boolean reset, ServerPlayer leaving) {
        if (!enabled()) return;
        for (ServerPlayer player : level.players()) {
            // The leaving player is skipped so a departing creative player gets no flag.
            if (player == leaving || !player.isCreative()) continue;
            // Creative is outside the L4D cast and keeps its own position while the bots are aligned.
            player.getPersistentData().putBoolean(CREATIVE_BYPASS, true);
        }
        // Humans are sorted by UUID string, so free seats are handed out in the same order on
        // every call.
        List<ServerPlayer> humans = level.players().stream()
                .filter(p -> !p.isCreative() && p != leaving)
                .sorted(Comparator.comparing(p -> p.getUUID().toString()))
                .toList();
        MapSavedData data = MapSavedData.get(level);
        CompoundTag roster = data.fields(KEY).getCompound(KEY);
        // Uses the session seed, so a roster missing ids is refilled the same way on every pass;
        // the result is written back to the roster.
        List<Integer> order = coherentCharacters(
                roster.getIntArray("characters"), roster.getInt("cast"), data.seed());
        int[] chars = order.stream().mapToInt(Integer::intValue).toArray();
        int target = playerCount(level);
        roster.putInt("cast", SurvivorCharacter.byId(chars[0]).cast());
        roster.putIntArray("characters", chars);
        CompoundTag seats = roster.getCompound("seats");
        CompoundTag assigned = roster.getCompound("assigned");
        CompoundTag overflow = roster.getCompound("overflow");
        CompoundTag snapshots = roster.getCompound("snapshots");
        CompoundTag entities = roster.getCompound("entities");
        var occupied = new HashSet<Integer>();
        var present = new HashSet<String>(); humans.forEach(p -> present.add(p.getStringUUID()));
        // Seats, assignments and queue entries of humans no longer present are dropped, which
        // frees their slots for bots or queued humans.
        for (String id : List.copyOf(seats.getAllKeys())) if (!present.contains(id)) {
            seats.remove(id); assigned.remove(id); overflow.remove(id);
        }
        for (String id : List.copyOf(overflow.getAllKeys())) if (!present.contains(id)) overflow.remove(id);
        for (ServerPlayer human : humans) {
            if (!seats.contains(human.getStringUUID())) continue;
            int seat = seats.getInt(human.getStringUUID());
            // A seat outside the current count, for example seat 3 after the count drops from 4 to
            // 2, or a seat already claimed by an earlier human in UUID order, sends that human
            // back to the overflow.
            if (seat < 0 || seat >= target || !occupied.add(seat)) {
                seats.remove(human.getStringUUID()); overflow.putBoolean(human.getStringUUID(), true);
            }
        }
        for (ServerPlayer human : humans) {
            if (seats.contains(human.getStringUUID())) continue;
            boolean waiting = overflow.getBoolean(human.getStringUUID());
            // Each unseated human takes the lowest free slot. For example, with target 4 and seats
            // {0, 2} taken, the next human gets slot 1. A human promoted from the overflow is
            // marked assigned, so their own state is kept rather than restored.
            for (int i = 0; i < target; i++) if (occupied.add(i)) {
                seats.putInt(human.getStringUUID(), i); overflow.remove(human.getStringUUID());
                if (waiting) assigned.putBoolean(human.getStringUUID(), true); break;
            }
            // When no slot is free the human waits in the overflow until one opens.
            if (!seats.contains(human.getStringUUID())) overflow.putBoolean(human.getStringUUID(), true);
        }
        var bots = new HashMap<Integer, SurvivorBot>();
        for (var entity : level.getAllEntities())
            if (entity instanceof SurvivorBot bot && bot.isAlive() && canonical(bot)) {
                // Live canonical bots in out-of-range slots are snapshotted (when the slot is
                // non-negative) and removed along with their UUID entry. When two bots claim one
                // slot, the first seen is kept and the other discarded.
                if (bot.rosterSlot < 0 || bot.rosterSlot >= target) {
                    if (bot.rosterSlot >= 0) snapshots.put("" + bot.rosterSlot, snapshot(bot));
                    entities.remove("" + bot.rosterSlot); bot.discard();
                } else if (bots.putIfAbsent(bot.rosterSlot, bot) != null) bot.discard();
            }
        // Each slot below the target ends up with at most one occupant: the seated human, the
        // existing bot, or a newly created bot.
        for (int i = 0; i < target; i++) {
            int slot = i;
            ServerPlayer human = humans.stream()
                    .filter(p -> seats.contains(p.getStringUUID()) && seats.getInt(p.getStringUUID()) == slot)
                    .findFirst().orElse(null);
            SurvivorBot bot = bots.get(slot);
            if (human != null) {
                // Restore once at slot promotion; players promoted from the overflow keep their own state.
                boolean creativeTransition = human.getPersistentData().getBoolean(CREATIVE_BYPASS);
                human.getPersistentData().remove(CREATIVE_BYPASS);
                if (bot != null) {
                    // An unassigned human taking over from a bot inherits the bot's live state;
                    // the bot's targeters are handed over before the bot is removed.
                    if (!assigned.getBoolean(human.getStringUUID())) restore(human, snapshot(bot), !creativeTransition);
                    for (var special : BotTeam.get(level).specials) special.handoverVictim(bot, human);
                    bot.discard(); entities.remove("" + slot);
                } else if (reset || assigned.getBoolean(human.getStringUUID())
                        || !snapshots.contains("" + slot)) {
                    // Already assigned players and roster resets keep the human's live state.
                } else restore(human, snapshots.getCompound("" + slot), !creativeTransition);
                CombatRuntime.markEquipmentSession(human, data.seed());
                // Marking the human assigned prevents a second restore on later passes, and the
                // snapshot is refreshed on every pass.
                assigned.putBoolean(human.getStringUUID(), true);
                snapshots.put("" + slot, snapshot(human));
                continue;
            }
            if (bot != null) {
                // A bot already in the slot only refreshes the slot's snapshot.
                snapshots.put("" + slot, snapshot(bot));
                continue;
            }
            // Slots flagged dead by markDead or logout stay empty until checkpoint clears the
            // flags.
            if (roster.getCompound("dead").getBoolean("" + slot)) continue;
            // Creation can return null; the slot is then retried on the next pass.
            bot = BotContent.SURVIVOR.get().create(level); if (bot == null) continue;
            bot.rosterSlot = slot; bot.sessionSeed = data.seed();
            bot.character(SurvivorCharacter.byId(chars[slot])); bot.equip();
            bot.moveTo(spawn.getX() + .5, spawn.getY(), spawn.getZ() + .5, 0, 0);
            // Bots are restored from a snapshot only outside a reset and only when the slot has
            // one.
            boolean restored = !reset && snapshots.contains("" + slot);
            if (restored) restore(bot, snapshots.getCompound("" + slot));
            // A position in an unloaded chunk falls back to the first human or the spawn.
            if (!level.hasChunkAt(bot.blockPosition())) {
                BlockPos anchor = humans.isEmpty() ? spawn : humans.getFirst().blockPosition();
                bot.setPos(anchor.getX() + .5, anchor.getY(), anchor.getZ() + .5);
            }
            // Fresh bots are placed by the saferoom rings when the spawn block is a saferoom node,
            // and by the formation behind the nearest human otherwise; this overrides the fallback
            // above.
            if (!restored) bot.setPos(isSaferoom(level, spawn)
                    ? saferoomSpawnPosition(level, bot, spawn) : spawnPosition(level, bot, humans, spawn));
            // The UUID and snapshot are recorded only when the level accepted the entity, so a
            // failed add leaves the slot to be retried.
            if (level.addFreshEntity(bot)) { entities.putUUID("" + slot, bot.getUUID()); snapshots.put("" + slot, snapshot(bot)); }
        }
        roster.put("seats", seats);
        roster.put("assigned", assigned);
        roster.put("overflow", overflow);
        roster.put("entities", entities);
        roster.put("snapshots", snapshots);
        // All sub-compounds are put back before one edit, so the roster is saved in a single
        // write.
        data.edit(t -> t.put(KEY, roster));
        BotTeam.invalidate(level);
        for (var entity : level.getAllEntities())
            if (entity instanceof SurvivorBot bot && bot.isAlive() && canonical(bot)) MissionStats.enroll(bot);
    }

    public static void checkpoint(ServerLevel level, BlockPos spawn) {
        MapSavedData data = MapSavedData.get(level);
        CompoundTag roster = data.fields(KEY).getCompound(KEY);
        // Clearing dead flags and dropping dead snapshots lets the reconcile below refill those
        // slots with fresh bots.
        roster.remove("dead");
        CompoundTag snapshots = roster.getCompound("snapshots");
        for (String key : List.copyOf(snapshots.getAllKeys()))
            if (snapshots.getCompound(key).getCompound("state").getBoolean("dead")) snapshots.remove(key);
        // Every surviving snapshot is moved to the checkpoint centre, so bots recreated from them
        // appear at the checkpoint.
        for (String key : snapshots.getAllKeys()) {
            CompoundTag snapshot = snapshots.getCompound(key);
            snapshot.putDouble("x", spawn.getX() + .5);
            snapshot.putDouble("y", spawn.getY());
            snapshot.putDouble("z", spawn.getZ() + .5);
        }
        roster.put("snapshots", snapshots);
        data.edit(t -> t.put(KEY, roster));
        reconcile(level, spawn, false, null);
        var checkpoint = new HashMap<String, CompoundTag>();
        level.players().stream().filter(player -> !player.isCreative()).toList();
        // Each live canonical bot gets the runtime checkpoint step, is re-placed inside the
        // saferoom with its motion stopped, and is re-snapshotted. The new snapshots are merged
        // over the saved ones below.
        for (var entity : level.getAllEntities()) {
            if (!(entity instanceof SurvivorBot bot) || !bot.isAlive() || !canonical(bot)) continue;
            SurvivorRuntime.checkpoint(bot);
            bot.setPos(saferoomSpawnPosition(level, bot, spawn));
            bot.setDeltaMovement(Vec3.ZERO);
            if (bot.rosterSlot >= 0) checkpoint.put("" + bot.rosterSlot, snapshot(bot));
        }
        data.edit(t -> {
            CompoundTag session = t.getCompound(KEY);
            CompoundTag saved = session.getCompound("snapshots");
            checkpoint.forEach(saved::put);
            t.getCompound(KEY).put("snapshots", saved);
        });
        BotTeam.invalidate(level);
    }

    /** Formation behind the nearest human, then rings around it; each spot must be safe, visible and free. */
    private static Vec3 spawnPosition(ServerLevel level, SurvivorBot bot, List<ServerPlayer> humans, BlockPos fallback) {
        // Anchors on the human nearest the bot, which at this point stands at the spawn or at the
        // fallback anchor.
        ServerPlayer anchor = humans.stream().min(Comparator.comparingDouble(bot::distanceToSqr)).orElse(null);
        Vec3 origin = anchor == null ? fallback.getBottomCenter() : anchor.position();
        if (anchor != null) {
            Vec3 forward = anchor.getLookAngle().multiply(1, 0, 1);
            // A look vector that is almost vertical has no usable horizontal part, so the yaw
            // alone supplies the direction.
            if (forward.lengthSqr() < 1.0E-4) forward = Vec3.directionFromRotation(0, anchor.getYRot()).multiply(1, 0, 1);
            forward = forward.normalize();
            // side is forward rotated a quarter turn. For example, forward (0, 0, 1) gives behind
            // (0, 0, -1) and side (-1, 0, 0), so offset {2.25, -1.25} lands at origin + (1.25, 0,
            // -2.25).
            Vec3 behind = forward.scale(-1), side = new Vec3(-forward.z, 0, forward.x);
            // Offsets as {distance behind the anchor, sideways}; nearer ranks are probed first.
            double[][] formationSlots = {
                    {2.0, 0.0},  {2.25, -1.25}, {2.25, 1.25},   {3.5, 0.0},
                    {3.5, -1.5}, {3.5, 1.5},    {5.0, 0.0},     {5.0, -2.0}, {5.0, 2.0}
            };
            for (double[] offset : formationSlots) {
                Vec3 candidate = openAt(level, bot, origin, origin.add(behind.scale(offset[0])).add(side.scale(offset[1])));
                if (candidate != null) return candidate;
            }
        }
        // Tries 16 angles in 22.5 degree steps on rings of radius 1.5, 3 and 4.5, with each slot
        // starting at its own phase. This path is also the only one used when there are no humans.
        for (double radius : new double[]{1.5, 3, 4.5}) for (int i = 0; i < 16; i++) {
            double theta = (i + spawnPhase(bot.rosterSlot)) * Math.PI / 8.0;
            Vec3 candidate = openAt(level, bot, origin, origin.add(Math.sin(theta) * radius, 0, Math.cos(theta) * radius));
            if (candidate != null) return candidate;
        }
        Vec3 center = openAt(level, bot, origin, origin);
        // When no probe succeeds, the origin is returned unchecked.
        return center != null ? center : origin;
    }

    /** Rings around the checkpoint centre, keeping only spots inside the saferoom doors. */
    private static Vec3 saferoomSpawnPosition(ServerLevel level, SurvivorBot bot, BlockPos checkpoint) {
        Vec3 origin = checkpoint.getBottomCenter();
        // Same 16-angle rings, but each candidate must also lie on the inner side of the saferoom
        // doors.
        for (double radius : new double[]{1.25, 2.25, 3.25, 4.25}) {
            for (int i = 0; i < 16; i++) {
                double theta = (i + spawnPhase(bot.rosterSlot)) * Math.PI / 8.0;
                Vec3 candidate = openAt(level, bot, origin,
                        origin.add(Math.sin(theta) * radius, 0, Math.cos(theta) * radius));
                if (candidate != null && insideSaferoom(level, checkpoint, candidate)) return candidate;
            }
        }
        Vec3 center = openAt(level, bot, origin, origin);
        return center != null ? center : origin;
    }

    private static boolean isSaferoom(ServerLevel level, BlockPos checkpoint) {
        return MapRuntime.is(level.getBlockState(checkpoint), "saferoomnode");
    }

    private static boolean insideSaferoom(ServerLevel level, BlockPos checkpoint, Vec3 candidate) {
        // A checkpoint that is not a saferoom map block accepts every spot.
        if (!(level.getBlockEntity(checkpoint) instanceof MapBlockEntity room) || !isSaferoom(level, checkpoint)) return true;
        for (String role : List.of("entrance", "exit")) {
            BlockPos marker = MapSavedData.position(room.configuration(), role);
            if (!(level.getBlockEntity(marker) instanceof MapBlockEntity door)
                    || !MapRuntime.is(door.getBlockState(), "saferoomdoornode")) continue;
            // The door block is read one above the marker; markers that are not door nodes, and
            // blocks without FACING, impose no limit.
            BlockPos lower = marker.above();
            BlockState lowerState = level.getBlockState(lower);
            if (!lowerState.hasProperty(DoorBlock.FACING)) continue;
            // A candidate past 0.4 or 0.6 of the door block on the facing side counts as outside.
            // For example, with FACING NORTH and the door at z = 10, a candidate at z = 10.7
            // exceeds 10.6 and is rejected.
            boolean outside = switch (lowerState.getValue(DoorBlock.FACING)) {
                case NORTH -> candidate.z > lower.getZ() + .6;
                case SOUTH -> candidate.z < lower.getZ() + .4;
                case EAST -> candidate.x < lower.getX() + .4;
                case WEST -> candidate.x > lower.getX() + .6;
                default -> false;
            };
            if (outside) return false;
        }
        return true;
    }

    private static boolean visibleFromSpawn(ServerLevel level, SurvivorBot bot, Vec3 origin, Vec3 candidate) {
        // Casts from one block above the origin to one block above the candidate against block
        // colliders, ignoring fluids; a MISS means nothing blocks the line.
        return level.clip(new ClipContext(origin.add(0, 1, 0), candidate.add(0, 1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot)).getType() == HitResult.Type.MISS;
    }

    /** Tests the requested height first, then its floor and ±1 for uneven terrain, avoiding bot/player bodies. */
    private static Vec3 openAt(
            ServerLevel level, SurvivorBot bot, Vec3 origin, Vec3 horizontal) {
        // Height order: for y = 64.3 the probes are 64.3, 64, 65, 63.
        for (double y : new double[]{
                horizontal.y, Math.floor(horizontal.y), Math.floor(horizontal.y) + 1, Math.floor(horizontal.y) - 1}) {
            Vec3 candidate = new Vec3(horizontal.x, y, horizontal.z);
            // The bot's box is shifted to the candidate and grown by 0.1, and any other living
            // entity inside it rejects the spot.
            AABB space = bot.getBoundingBox().move(candidate.subtract(bot.position())).inflate(.1);
            if (bot.brain.legs.safe(candidate) && visibleFromSpawn(level, bot, origin, candidate)
                    && level.getEntities(bot, space, entity -> entity instanceof LivingEntity && entity.isAlive()).isEmpty())
                return candidate;
        }
        return null;
    }

    /** Offsets each four-bot cast by two angular slots so dual-team overflow avoids an exact overlap. */
    static int spawnPhase(int rosterSlot) { return Math.floorMod(rosterSlot, 4) * 4 + (Math.floorMod(rosterSlot, MAX_PLAYERS) / 4) * 2; }

    private BotRoster() {}
}
