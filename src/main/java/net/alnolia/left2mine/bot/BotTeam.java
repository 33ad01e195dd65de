/*
 * Caches, for each server level, its non-creative players and survivor bots, its live special
 * infected and its acid pools. get rebuilds these lists at most once per game tick, and any join
 * or leave of such an entity forces a rebuild. Bots share targets through short claims keyed by
 * target UUID, and each rebuild drops expired claims. hazard tells whether a point lies near an
 * idle witch or dangerous acid, and recoveryPossible checks the round's team. The speech fields
 * hold state shared by all bots on the level.
 */
package net.alnolia.left2mine.bot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.alnolia.left2mine.combat.AcidPool;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.SurvivorState;

/** Per-level cache of survivors, specials and acid pools, plus target claims between bots. */
@EventBusSubscriber(modid = "left2mine")
public final class BotTeam {
    /**
     * Weak keys let an unloaded level's team be collected; clear removes an entry explicitly.
     */
    private static final Map<ServerLevel, BotTeam> TEAMS = new WeakHashMap<>();
    /**
     * Owner is the claiming bot's UUID; expires is the last game tick the claim holds.
     */
    private record Claim(java.util.UUID owner, long expires) {
    }

    private final Map<java.util.UUID, Claim> claims = new HashMap<>();
    /**
     * Long.MIN_VALUE never equals a game time, so the next get rescans; invalidate sets it back to
     * this value.
     */
    private long scanned = Long.MIN_VALUE;
    /**
     * Each rescan replaces these with new immutable copies, so a list a caller already holds stays
     * as it was.
     */
    public List<LivingEntity> survivors = List.of();
    public List<SpecialInfected> specials = List.of();
    public List<AcidPool> acid = List.of();
    public long speechUntil;
    final Set<BlockPos> announcedAmmo = new HashSet<>();
    final List<BotSpeech.Pending> pendingSpeech = new ArrayList<>();
    final Map<String, Long> speechTopics = new HashMap<>();

    public static BotTeam get(ServerLevel level) {
        BotTeam team = TEAMS.computeIfAbsent(level, l -> new BotTeam());
        if (team.scanned != level.getGameTime()) {
            // One entity sweep per game tick serves all callers in that tick.
            team.scanned = level.getGameTime();
            ArrayList<LivingEntity> survivors = new ArrayList<>();
            ArrayList<SpecialInfected> specials = new ArrayList<>();
            ArrayList<AcidPool> acid = new ArrayList<>();
            // Only creative players are left out here; callers filter spectators and the dead
            // through SurvivorActor.
            for (var p : level.players()) if (!p.isCreative()) survivors.add(p);
            for (var e : level.getAllEntities()) {
                // Removed entities are skipped; specials must also be alive, while bots are kept
                // regardless of health.
                if (e.isRemoved()) continue;
                if (e instanceof SurvivorBot b) survivors.add(b);
                else if (e instanceof SpecialInfected s && s.isAlive()) specials.add(s);
                else if (e instanceof AcidPool a) acid.add(a);
            }
            team.survivors = List.copyOf(survivors);
            team.specials = List.copyOf(specials);
            team.acid = List.copyOf(acid);
            // A claim made at tick 100 expires at 140 and survives rescans through tick 140,
            // dropping at 141.
            team.claims.entrySet().removeIf(e -> e.getValue().expires < level.getGameTime());
        }
        return team;
    }

    /**
     * Fails only while another bot holds a claim that has not yet been pruned; the owner claiming
     * again extends it to now + 40.
     */
    public boolean claim(SurvivorBot bot, Entity target) {
        Claim old = claims.get(target.getUUID());
        if (old != null && !old.owner.equals(bot.getUUID())) return false;
        claims.put(target.getUUID(), new Claim(bot.getUUID(), bot.level().getGameTime() + 40));
        return true;
    }

    public void release(SurvivorBot bot) {
        claims.entrySet().removeIf(e -> e.getValue().owner.equals(bot.getUUID()));
    }

    public boolean hazard(Vec3 point) {
        return hazard(point, 0);
    }

    public boolean hazard(Vec3 point, double clearance) {
        return hazard(point, clearance, null);
    }

    /**
     * A point is hazardous within 3 + clearance of a witch in action 0. It is also hazardous near
     * an acid pool that reports danger, using the bot's own reaction variation when a bot is
     * given, lies within 8 + clearance of the point, and has a surface within 1 vertically and 1 +
     * clearance on each horizontal axis. With clearance .5, a witch 3.4 blocks away counts.
     */
    public boolean hazard(Vec3 point, double clearance, SurvivorBot bot) {
        return specials.stream().anyMatch(s -> s.kind == SpecialKind.WITCH && s.action() == 0
                && s.distanceToSqr(point) < (3 + clearance) * (3 + clearance))
                || acid.stream().anyMatch(a -> (bot == null ? a.hazardousForBots()
                : a.hazardousForBots(acidReactionVariation(bot, a)))
                && a.distanceToSqr(point) < (8 + clearance) * (8 + clearance)
                && a.surfaces().stream().anyMatch(p -> Math.abs(p.y - point.y) < 1
                && Math.abs(p.x - point.x) < 1 + clearance && Math.abs(p.z - point.z) < 1 + clearance));
    }

    /** Stable per-bot, per-pool variation in 0..20 for the acid reaction time. */
    private static int acidReactionVariation(SurvivorBot bot, AcidPool acid) {
        // Uses the roster slot when set and otherwise the UUID hash, so the variation stays the
        // same for a bot while these are unchanged.
        int identity = bot.rosterSlot >= 0 ? bot.rosterSlot : bot.getUUID().hashCode();
        // floorMod keeps the result in 0..20 even for negative hashes; on one pool, slots 0 and 1
        // differ by 5.
        return Math.floorMod(acid.getUUID().hashCode() + identity * 5, 21);
    }

    /**
     * Returns the first special whose victimId equals this survivor's entity id, or null.
     */
    public SpecialInfected captor(LivingEntity survivor) {
        return specials.stream().filter(s -> s.victimId() == survivor.getId()).findFirst().orElse(null);
    }

    /**
     * Requires a valid human among round members and at least one valid member, human or bot, who
     * is not down.
     */
    public static boolean recoveryPossible(ServerLevel level) {
        List<LivingEntity> team = get(level).survivors.stream().filter(SurvivorActor::roundMember).toList();
        boolean humanAlive = team.stream().anyMatch(p -> p instanceof Player && SurvivorActor.valid(p));
        return humanAlive && team.stream().anyMatch(p -> SurvivorActor.valid(p) && !SurvivorState.down(p));
    }

    public static void clear(ServerLevel level) {
        TEAMS.remove(level);
    }

    /**
     * Does nothing for a level that has no team yet.
     */
    public static void invalidate(ServerLevel level) {
        BotTeam t = TEAMS.get(level);
        if (t != null) t.scanned = Long.MIN_VALUE;
    }

    /**
     * A new survivor, special or acid pool forces the next get in this tick to rescan instead of
     * returning the tick's earlier lists.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && (SurvivorActor.is(event.getEntity())
                || event.getEntity() instanceof SpecialInfected || event.getEntity() instanceof AcidPool)) {
            invalidate(level);
        }
    }

    /**
     * Removal likewise forces a rescan, so departed entities drop out within the same tick.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && (SurvivorActor.is(event.getEntity())
                || event.getEntity() instanceof SpecialInfected || event.getEntity() instanceof AcidPool)) {
            invalidate(level);
        }
    }

    private BotTeam() {
    }
}
