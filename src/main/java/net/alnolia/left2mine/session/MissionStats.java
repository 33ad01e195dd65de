/*
 * Keeps per-survivor mission statistics in two copies: one in each entity's persistent data under
 * left2mineStats, and one in a roster under missionPlayers in the map's saved data, keyed by a
 * participant UUID. start opens a new mission. enroll creates or refreshes a roster entry and
 * mirrors its stats onto the entity. add raises one counter and copies the whole stats compound
 * into the roster. Kill, boss-damage and login/logout events feed these, and snapshot packs the
 * roster into a report tag.
 */
package net.alnolia.left2mine.session;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine")
public final class MissionStats {
    /**
     * Stat names a report can hold; the kill and boss-damage handlers build their keys at runtime
     * from kind.id() plus sKilled or Damage rather than reading this list.
     */
    public static final List<String> KEYS = List.of(
            "deaths", "incapacitations", "medpacksUsed", "pillsUsed", "adrenalineUsed",
            "pipebombsUsed", "molotovsUsed", "bilebombsUsed", "commonKilled", "huntersKilled",
            "boomersKilled", "smokersKilled", "chargersKilled", "jockeysKilled", "spittersKilled",
            "tankDamage", "witchDamage", "revives");
    private MissionStats() {
    }

    /**
     * Sets a fresh missionId with missionAdopted false and an empty roster, then clears each
     * non-creative player's own stats before enrolling them. enroll still returns early outside a
     * game, so a call before the game runs only resets.
     */
    public static void start(ServerLevel level) {
        MapSavedData.get(level).edit(tag -> {
            tag.putUUID("missionId", UUID.randomUUID());
            tag.putBoolean("missionAdopted", false);
            tag.put("missionPlayers", new CompoundTag());
        });
        for (ServerPlayer player : level.players())
            if (!player.isCreative()) {
                player.getPersistentData().put("left2mineStats", new CompoundTag());
                enroll(player);
            }
    }

    /**
     * Creates the roster entry on first sight, then refreshes its id, name, bot slot and deceased
     * flag and copies the entry's stats back onto the entity; repeat calls only refresh those
     * fields.
     */
    public static void enroll(LivingEntity player) {
        if (!(player.level() instanceof ServerLevel level) || !SurvivorActor.is(player)
                || (player instanceof Player human && human.isCreative()))
            return;
        if (player instanceof SurvivorBot bot && !BotRoster.canonical(bot)) return;
        MapSavedData data = MapSavedData.get(level);
        if (!data.inGame())
            return;
        data.edit(tag -> {
            // A game running without a start call gets a mission id here, marked adopted so stats
            // players already carry can be kept.
            if (!tag.hasUUID("missionId")) {
                tag.putUUID("missionId", UUID.randomUUID());
                tag.putBoolean("missionAdopted", true);
            }
            UUID participant = participantId(player, tag.getUUID("missionId"));
            String key = participant.toString();
            CompoundTag roster = tag.getCompound("missionPlayers");
            // getCompound gives a detached empty tag for a missing key, which is why the new entry
            // and the roster are put back explicitly.
            CompoundTag entry = roster.getCompound(key);
            if (!roster.contains(key)) {
                boolean sameSession = player.getPersistentData().hasUUID("left2mineMission")
                        && player.getPersistentData().getUUID("left2mineMission").equals(tag.getUUID("missionId"));
                // A player whose stored mission matches keeps its stats; otherwise the entry
                // starts empty, except in an adopted mission for a player with no stored mission
                // id. For example, an adopted mission and a player holding 5 commonKilled but no
                // left2mineMission gives an entry starting at 5.
                CompoundTag initial = !sameSession && (!tag.getBoolean("missionAdopted")
                        || player.getPersistentData().hasUUID("left2mineMission"))
                        ? new CompoundTag() : player.getPersistentData().getCompound("left2mineStats").copy();
                entry.put("stats", initial);
                roster.put(key, entry);
            }
            entry.putUUID("id", participant);
            // Anything that is not a Player is named here as a SurvivorBot through its character.
            entry.putString("name", player instanceof Player named ? named.getGameProfile().getName()
                    : ((SurvivorBot) player).character().displayName);
            if (player instanceof SurvivorBot bot) {
                entry.putBoolean("bot", true);
                entry.putInt("slot", bot.rosterSlot);
            }
            // Down counts as deceased, and the flag is recomputed on each enroll.
            entry.putBoolean("deceased", SurvivorState.down(player) || SurvivorState.dead(player));
            tag.put("missionPlayers", roster);
            player.getPersistentData().putUUID("left2mineMission", tag.getUUID("missionId"));
            player.getPersistentData().put("left2mineStats", entry.getCompound("stats").copy());
        });
    }

    /**
     * A bot with a roster slot gets a name-based UUID from mission id, slot and character id, so a
     * recreated bot entity reuses its entry within one mission and gets a new one in the next;
     * everyone else uses the entity UUID.
     */
    private static UUID participantId(LivingEntity player, UUID missionId) {
        return player instanceof SurvivorBot bot && bot.rosterSlot >= 0
                ? UUID.nameUUIDFromBytes(("left2mine:bot:" + missionId + ":" + bot.rosterSlot + ":"
                        + bot.character().id()).getBytes(StandardCharsets.UTF_8))
                : player.getUUID();
    }

    public static void increment(LivingEntity player, String key) {
        add(player, key, 1);
    }

    public static void add(LivingEntity player, String key, int amount) {
        if (!SurvivorActor.is(player)) return;
        enroll(player);
        CompoundTag root = player.getPersistentData();
        CompoundTag stats = root.getCompound("left2mineStats");
        // Negative stored values and amounts count as zero, and the long sum is capped: 2147483600
        // + 100 stores 2147483647 rather than wrapping.
        stats.putInt(key, (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, stats.getInt(key)) + Math.max(0, amount)));
        root.put("left2mineStats", stats);
        // Creative players still get the count on their own data, but the roster is left alone.
        if (!(player.level() instanceof ServerLevel level) || player instanceof Player p && p.isCreative())
            return;
        if (MapSavedData.get(level).inGame())
            MapSavedData.get(level).edit(tag -> {
                if (!tag.hasUUID("missionId")) return;
                // With no roster entry, for example a bot BotRoster.canonical rejected, this is a
                // detached tag and the write has no effect.
                CompoundTag entry = tag.getCompound("missionPlayers")
                        .getCompound(participantId(player, tag.getUUID("missionId")).toString());
                entry.put("stats", stats.copy());
                entry.putBoolean("deceased", SurvivorState.down(player) || SurvivorState.dead(player));
            });
    }

    /**
     * Enrolls every player and SurvivorBot in the level first so entries are current, then copies
     * the entries in UUID-string order under a new report id.
     */
    public static CompoundTag snapshot(ServerLevel level) {
        for (ServerPlayer player : level.players())
            enroll(player);
        for (Entity entity : level.getAllEntities())
            if (entity instanceof SurvivorBot bot)
                enroll(bot);
        var data = MapSavedData.get(level);
        CompoundTag global = data.configuration();
        CompoundTag result = new CompoundTag();
        result.putUUID("id", UUID.randomUUID());
        // Floored at zero: game time 1000 with start 1200 gives 0.
        result.putLong("duration", Math.max(0L, level.getGameTime() - global.getLong("gameStartTime")));
        result.putInt("difficulty", global.getInt("difficulty"));
        result.putInt("restarts", global.getInt("timesRestarted"));
        ListTag players = new ListTag();
        CompoundTag all = global.getCompound("missionPlayers");
        all.getAllKeys().stream().sorted().forEach(id -> players.add(all.getCompound(id).copy()));
        result.put("players", players);
        return result;
    }

    /**
     * LOWEST priority lets earlier handlers cancel the death before this runs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof CommonInfected) && !(victim instanceof SpecialInfected)) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)
                || !SurvivorActor.is(killer) || !(killer.level() instanceof ServerLevel level)
                || !MapSavedData.get(level).inGame()) return;
        Tag expected = MapSavedData.get(level).fields("missionId").get("missionId");
        // Counted a tick later so cancelled deaths and mission changes are ignored
        level.getServer().tell(new TickTask(
                level.getServer().getTickCount(), () -> {
                    if (!event.isCanceled() && victim.isDeadOrDying() && !victim.isRemoved()
                            && MapSavedData.get(level).inGame()
                            && Objects.equals(expected, MapSavedData.get(level).fields("missionId").get("missionId")))
                        if (victim instanceof CommonInfected)
                            increment(killer, "commonKilled");
                        else {
                            SpecialKind kind = ((SpecialInfected) victim).kind;
                            // Bosses are credited through bossDamage, not kill counts.
                            if (!kind.boss()) increment(killer, kind.id() + "sKilled");
                        }
                }));
    }

    @SubscribeEvent
    public static void bossDamage(LivingDamageEvent.Post event) {
        // Credits post-reduction damage to boss specials, rounded, so 6.5 adds 7.
        if (!(event.getEntity() instanceof SpecialInfected mob && mob.kind.boss())
                || !(event.getSource().getEntity() instanceof LivingEntity player)
                || !SurvivorActor.is(player) || !(player.level() instanceof ServerLevel level)
                || !MapSavedData.get(level).inGame()) return;
        add(player, mob.kind.id() + "Damage", Math.round(event.getNewDamage()));
    }

    /**
     * Enrolling at login and logout keeps the roster name and deceased flag fresh and leaves the
     * player's stored stats matching the roster.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) enroll(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) enroll(player);
    }
}
