/*
 * Keeps a bot wandering near a home point while roaming is enabled, and removes unmanaged bots
 * that belong to an ended or different game session. When a bot joins a level, the handler stamps
 * the map seed it was spawned under into its persistent data, and the join is cancelled once
 * expired finds that seed stale. tick picks short random hops inside the radius, or heads home
 * when the bot is outside it, and goes through move, which only paths across loaded chunks. save
 * and load persist the mode, radius and home, and load stops the bot's legs when any of these
 * changed.
 */
package net.alnolia.left2mine.bot;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.alnolia.left2mine.combat.CombatSight;
import net.alnolia.left2mine.map.MapSavedData;

/** Roaming within a radius around the bot's home point. */
@EventBusSubscriber(modid = "left2mine")
public final class BotRoaming {
    /**
     * Persistent-data key for the map seed a bot spawned under; a stored 0 means the bot is not
     * tied to a session and never expires.
     */
    private static final String SPAWN_SEED = "left2mineNpcSpawnSeed";
    private final SurvivorBot bot;
    /**
     * Empty means no explicit mode, so enabled falls back to whether the bot is unmanaged; load
     * only ever leaves "roam", "follow" or "".
     */
    private String mode = "";
    /**
     * Null until home() first captures the bot's position, and reset to null by load unless a
     * valid saved point was read.
     */
    private Vec3 home;
    private double radius = 8;
    /**
     * Game tick before which tick won't choose a new destination.
     */
    private long nextMove;
    /**
     * Game tick when the current path began, used for the 120-tick path timeout.
     */
    private long startedMoving;

    BotRoaming(SurvivorBot bot) {
        this.bot = bot;
    }

    boolean sessionBound() {
        return bot.getPersistentData().getInt(SPAWN_SEED) != 0;
    }

    /**
     * Only unmanaged, session-bound bots expire: when no game is running, or when the stored seed
     * differs from the current one (stored 42 against current 7 expires).
     */
    boolean expired(MapSavedData data) {
        return !bot.managed() && sessionBound()
                && (!data.inGame() || bot.getPersistentData().getInt(SPAWN_SEED) != data.seed());
    }

    /**
     * The seed is written only when the key is absent, so a bot keeps its first stamp across
     * reloads. A bot spawned during a game gets the current seed; one loaded from disk or spawned
     * outside a game gets 0. Cancelling the event keeps an expired bot out of the level.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof SurvivorBot bot && event.getLevel() instanceof ServerLevel level
                && !bot.managed()) {
            MapSavedData data = MapSavedData.get(level);
            CompoundTag state = bot.getPersistentData();
            if (!state.contains(SPAWN_SEED))
                state.putInt(SPAWN_SEED, !event.loadedFromDisk() && data.inGame() ? data.seed() : 0);
            if (bot.roam.expired(data)) event.setCanceled(true);
        }
    }

    public boolean enabled() {
        return mode.equals("roam") || mode.isEmpty() && !bot.managed();
    }

    public Vec3 home() {
        return home == null ? home = bot.position() : home;
    }

    /**
     * Always true when roaming is off. With radius 8, a point exactly 8 blocks away passes (64 <=
     * 64) and one 8.1 blocks away does not.
     */
    public boolean allows(Vec3 point) {
        return !enabled() || home().distanceToSqr(point) <= radius * radius;
    }

    boolean pathAllows(Vec3 point) {
        // Allows any point no farther from home than the bot already is, so a bot outside the
        // radius can still path back; the .01 absorbs rounding.
        return !enabled() || home().distanceToSqr(point) <= Math.max(radius * radius, home().distanceToSqr(bot.position())) + .01;
    }

    void tick() {
        PathNavigation navigation = bot.getNavigation();
        long now = bot.level().getGameTime();
        if (!navigation.isDone()) {
            // A running path is left alone unless it is stuck or has lasted 120 ticks, in which
            // case it is stopped and a new choice is made.
            if (!(navigation.isStuck() || now - startedMoving >= 120)) return;
            navigation.stop();
        }
        if (now < nextMove) return;
        // nextInt(61) yields 0..60, so choices are spaced 40 to 100 ticks apart.
        nextMove = now + 40 + bot.getRandom().nextInt(61);
        if (!allows(bot.position())) {
            move(home(), now);
            return;
        }
        // Up to four random tries. The hop length is 1.5 plus up to min(3.5, radius), so at radius
        // 8 it reaches 5 blocks. Each try starts one block above the bot's height and casts down
        // three blocks to find a floor.
        for (int i = 0; i < 4; i++) {
            double angle = bot.getRandom().nextDouble() * Math.PI * 2;
            double distance = 1.5 + bot.getRandom().nextDouble() * Math.min(3.5, radius);
            Vec3 top = bot.position().add(Math.sin(angle) * distance, 1, Math.cos(angle) * distance);
            if (allows(top.add(0, -1, 0)) && CombatSight.chunksLoaded(bot.level(), top.add(-1, -3, -1), top.add(1, 1, 1))) {
                var hit = bot.level().clip(new ClipContext(top, top.add(0, -3, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, bot));
                if (hit.getType() != HitResult.Type.MISS) {
                    Vec3 destination = hit.getLocation().add(0, .01, 0);
                    // The hit point is lifted .01 above the surface. It must pass legs.safe, be at
                    // least one block away, and yield a started path; otherwise the next try runs.
                    if (bot.brain.legs.safe(destination) && !(bot.distanceToSqr(destination) < 1) && move(destination, now)) return;
                }
            }
        }
    }

    /**
     * Fails when any chunk in the box spanning bot and destination, padded by 16 horizontally and
     * 4 vertically, is unloaded, or when no reachable path exists. On success it stamps
     * startedMoving and walks at speed .8.
     */
    private boolean move(Vec3 destination, long now) {
        Vec3 low = new Vec3(Math.min(bot.getX(), destination.x), Math.min(bot.getY(), destination.y), Math.min(bot.getZ(), destination.z));
        Vec3 high = new Vec3(Math.max(bot.getX(), destination.x), Math.max(bot.getY(), destination.y), Math.max(bot.getZ(), destination.z));
        if (!CombatSight.chunksLoaded(bot.level(), low.add(-16, -4, -16), high.add(16, 4, 16))) return false;
        var path = bot.getNavigation().createPath(destination.x, destination.y, destination.z, 0);
        if (path == null || !path.canReach()) return false;
        startedMoving = now;
        return bot.getNavigation().moveTo(path, .8);
    }

    void save(CompoundTag tag) {
        // An empty mode is resolved through enabled, so the saved mode is always "roam" or
        // "follow"; radius and home are written only while roaming.
        tag.putString("mode", enabled() ? "roam" : "follow");
        if (!enabled()) return;
        tag.putDouble("roamRadius", radius);
        Vec3 point = home();
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(point.x));
        list.add(DoubleTag.valueOf(point.y));
        list.add(DoubleTag.valueOf(point.z));
        tag.put("roamHome", list);
    }

    void load(CompoundTag tag) {
        boolean wasEnabled = enabled();
        double oldRadius = radius;
        Vec3 oldHome = home;
        mode = tag.getString("mode").toLowerCase(java.util.Locale.ROOT);
        if (!mode.equals("roam") && !mode.equals("follow")) mode = "";
        // A missing or non-numeric radius gives 8, and so does a non-finite one. Other values are
        // clamped to 1..32, so 50 becomes 32 and 0.5 becomes 1.
        double requested = tag.contains("roamRadius", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("roamRadius") : 8;
        radius = Double.isFinite(requested) ? Math.clamp(requested, 1, 32) : 8;
        home = null;
        startedMoving = 0;
        // Zeroed timers let the next tick choose a destination at once if navigation is idle.
        nextMove = 0;
        ListTag point = tag.getList("roamHome", Tag.TAG_DOUBLE);
        // Home is restored only while roaming and only from exactly three finite doubles;
        // otherwise home() captures the current position later.
        if (enabled() && point.size() == 3) {
            Vec3 saved = new Vec3(point.getDouble(0), point.getDouble(1), point.getDouble(2));
            if (Double.isFinite(saved.x) && Double.isFinite(saved.y) && Double.isFinite(saved.z)) home = saved;
        }
        // Legs are stopped only on a real change, so reloading the same values doesn't interrupt a
        // walk in progress.
        if (wasEnabled != enabled() || oldRadius != radius || !java.util.Objects.equals(oldHome, home)) bot.brain.legs.stop();
    }
}
