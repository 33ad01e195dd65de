/*
 * Builds a walled test arena twelve blocks above the player, places zombie and horde spawn nodes,
 * and drives the special director through scripted placement, population-cap and Tank-combat
 * scenarios. Any unmet expectation throws; if all pass, a PASS summary string is returned. Each
 * scenario rewrites the map's saved configuration and then calls the director directly: queued
 * enqueues a kind and runs one tick, mobs gathers every live special in the level, and clear
 * discards them between steps. The steps must run in order, because later ones rely on node
 * blocks, session generation bumps and route-cache resets made earlier. The finally block undoes
 * world and configuration changes whether the run passed or threw.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.combat.AmbushRoutes;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.SpecialDirector;

final class AmbushSpawnVerification {
    /**
     * Returns the PASS text or propagates the first failure as an IllegalStateException carrying
     * the check's message; any other exception also escapes, and cleanup still runs.
     */
    static String run(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        MapSavedData data = MapSavedData.get(level);
        // Snapshot of the configuration that the finally block merges back after wiping every key.
        CompoundTag original = data.configuration();
        Vec3 origin = p.position();
        // Arena coordinates are relative to base: the first zombie node sits 12 blocks along +z, a
        // second one 3 blocks east of it, and the horde node at (8, 0, 18).
        BlockPos base = p.blockPosition().above(12);
        BlockPos zombie = base.offset(0, 0, 12);
        BlockPos blocked = base.offset(3, 0, 12);
        BlockPos horde = base.offset(8, 0, 18);
        try {
            // Lays a 49 by 33 stone floor one block below base and clears five air layers above
            // it, so terrain cannot block routes or sight lines; flag 2 sends the change to
            // clients without neighbour updates.
            for (int x = -24; x <= 24; x++)
                for (int z = -4; z <= 28; z++) {
                    level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                    for (int y = 0; y < 5; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            // An 11-wide, 4-high stone wall at z+6 stands between the player and both nodes,
            // keeping them out of view until it is removed near the end.
            for (int x = -5; x <= 5; x++) for (int y = 0; y < 4; y++)
                level.setBlock(base.offset(x, y, 6), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(zombie, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), 3);
            level.setBlock(horde, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
            // The cast relies on the zombiespawn block carrying a MapBlockEntity; its active flag
            // starts false so a later check can prove placement never sets it.
            MapBlockEntity node = (MapBlockEntity) level.getBlockEntity(zombie);
            node.edit(t -> t.putBoolean("active", false));
            // Director, special and boss readiness are switched off so only explicit queue calls
            // spawn anything; the generation bump starts a fresh session whose node lists name
            // only the two new nodes.
            data.edit(t -> {
                t.putLong("sessionGeneration", data.generation() + 1);
                t.putBoolean("directorEnabled", false);
                t.putBoolean("readyToSpecial", false);
                t.putBoolean("readyToBoss", false);
                t.putBoolean("survivalStarted", true);
                t.remove("disabledDirectorFeatures");
                t.remove("lurkingSpecialList");
                SpecialDirector.clearBurst(t);
                MapSavedData.putPositions(t, "sessionNodes", List.of(zombie, horde));
                MapSavedData.putPositions(t, "activeList", List.of());
                MapSavedData.putPositions(t, "hordeList", List.of(horde));
                MapSavedData.putPositions(t, "bossList", List.of());
            });
            // Stands the player in the centre of the base block with yaw 0, which faces +z toward
            // the wall and the nodes.
            p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            AmbushRoutes.clear(level);
            // In campaign mode each ambusher kind must land exactly on the hidden zombie node, not
            // on the horde node.
            for (String kind : List.of("boomer", "jockey")) {
                modes(p, false, false);
                SpecialInfected spawned = queued(p, kind);
                check(spawned != null && spawned.blockPosition().equals(zombie),
                        kind + " campaign spawn must prefer the unseen zombie node");
                clear(p);
            }
            // Proves the special used the node without flipping its active flag or recording it as
            // explored in AmbushRoutes.
            check(!node.flag("active") && !AmbushRoutes.seen(level, node),
                    "Special placement must not consume the common spawn or mark it explored");

            // With no horde nodes at all, campaign ambushers still place at a zombie node.
            data.edit(t -> MapSavedData.putPositions(t, "hordeList", List.of()));
            // Only existence is checked here: the horde list is empty, so the zombie node is the
            // only possible site.
            check(queued(p, "jockey") != null,
                    "Campaign ambushers can use zombie nodes without a horde node");
            clear(p);

            // Wall in both zombie nodes so they are unreachable and placement
            // must fall back to the horde node.
            data.edit(t -> MapSavedData.putPositions(t, "hordeList", List.of(horde)));
            // A second zombie node 3 blocks east joins the session so both preferred nodes can be
            // sealed together.
            level.setBlock(blocked, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), 3);
            data.edit(t -> {
                t.putLong("sessionGeneration", data.generation() + 1);
                MapSavedData.putPositions(t, "sessionNodes", List.of(zombie, blocked, horde));
            });
            AmbushRoutes.clear(level);
            // Surrounds each zombie node with the eight neighbouring columns of stone, four blocks
            // high, leaving the node itself open but unreachable.
            for (BlockPos point : List.of(zombie, blocked))
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0)
                    for (int y = 0; y < 4; y++) level.setBlock(point.offset(x, y, z),
                            Blocks.STONE.defaultBlockState(), 2);
            // The boomer must reach the horde node, which needs a route search that still runs
            // after both zombie nodes fail.
            SpecialInfected fallback = queued(p, "boomer");
            check(fallback != null && fallback.blockPosition().equals(horde),
                    "Unreachable preferred nodes must leave a route search for the horde fallback");
            clear(p);
            // Reopen the routes, drop the second node and mark the first one explored.
            for (BlockPos point : List.of(zombie, blocked))
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0)
                    for (int y = 0; y < 4; y++) level.setBlock(point.offset(x, y, z),
                            Blocks.AIR.defaultBlockState(), 2);
            // With the second node gone and the first marked seen, the only unseen zombie node is
            // removed, so placement must again choose the horde node.
            level.removeBlock(blocked, false);
            AmbushRoutes.markSeen(level, node);
            fallback = queued(p, "boomer");
            check(fallback != null && fallback.blockPosition().equals(horde),
                    "Explored campaign nodes fall back to horde placement");
            clear(p);
            // Bumping the generation and clearing routes forgets the explored mark, so the zombie
            // node counts as unseen for the next steps.
            data.edit(t -> t.putLong("sessionGeneration", data.generation() + 1));
            AmbushRoutes.clear(level);

            // Panic and Survival place at horde nodes even with an unseen zombie node available.
            for (boolean survival : new boolean[] {false, true}) {
                // First pass is panic only (survival false, panic true), second is survival only;
                // both must ignore the unseen zombie node.
                modes(p, survival, !survival);
                SpecialInfected spawned = queued(p, "jockey");
                check(spawned != null && spawned.blockPosition().equals(horde),
                        (survival ? "Survival" : "Panic") + " must use horde nodes despite available unseen zombie nodes");
                clear(p);
            }
            modes(p, false, false);

            // Disable every non-boss special except the Jockey so random selection can only pick it.
            data.edit(t -> {
                // Every special that is neither a boss nor the Jockey is disabled, leaving the
                // Jockey as the only non-boss choice for a random queue.
                CompoundTag disabled = new CompoundTag();
                for (SpecialKind feature : SpecialKind.values())
                    if (!feature.boss() && feature != SpecialKind.JOCKEY) disabled.putBoolean(feature.id(), true);
                t.put("disabledDirectorFeatures", disabled);
            });
            SpecialInfected random = queued(p, "random");
            check(random != null && random.kind == SpecialKind.JOCKEY && random.blockPosition().equals(zombie),
                    "Random selection honours feature exclusions and ambusher placement");
            clear(p);
            data.edit(t -> t.remove("disabledDirectorFeatures"));
            // Four idle Smokers 18 blocks east fill the population cap, so the queued boomer must
            // stay in lurkingSpecialList: four live mobs and one queued entry.
            for (int i = 0; i < 4; i++) {
                SpecialInfected m = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
                m.setNoAi(true); m.setPos(base.getX() + 18, base.getY(), base.getZ() + i); level.addFreshEntity(m);
            }
            SpecialDirector.queue(level, "boomer"); InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 4 && data.configuration().getList("lurkingSpecialList", 10).size() == 1,
                    "Preferred placement cannot bypass the four-special cap");
            clear(p); data.edit(t -> t.remove("lurkingSpecialList"));

            // One lingering special with the automatic special timer already elapsed.
            SpecialInfected linger = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(level);
            linger.setNoAi(true); linger.setPos(base.getX() + 18, base.getY(), base.getZ());
            level.addFreshEntity(linger);
            // Backdates the timer one tick past the interval for the configured difficulty; if
            // interval returned 600 at game time 10000, readyAt would be 9399 and the automatic
            // timer counts as elapsed.
            long readyAt = level.getGameTime() - SpecialDirector.interval(
                    data.configuration().getInt("difficulty"), false) - 1L;
            data.edit(t -> {
                // specialCount 1 matches the lone Smoker; the expected outcome is that Smoker plus
                // exactly one new special, with no burst left pending.
                t.putInt("specialCount", 1);
                t.putLong("lastSpecialTime", readyAt);
                t.putLong("lastSpecialDropTime", readyAt);
                t.putBoolean("readyToSpecial", true);
            });
            InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 2 && data.configuration().getInt("specialBurstRemaining") == 0,
                    "One lingering campaign special leaves one pressure slot without admitting a full new group");

            // With two specials out, the survivor-scaled cap blocks another automatic spawn.
            data.edit(t -> { t.putLong("lastSpecialTime", readyAt); t.putBoolean("readyToSpecial", true); });
            SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 2, "The survivor-scaled campaign pressure cap blocks another automatic group");
            // Discards one of the two specials to make the live count fall from two to one.
            mobs(p).getLast().discard();
            data.edit(t -> { t.putLong("lastSpecialTime", readyAt); t.putBoolean("readyToSpecial", true); });
            SpecialDirector.tick(level, List.of(p));
            // The count has just dropped, so even with the timer elapsed the director must hold
            // back and leave one special.
            check(mobs(p).size() == 1, "A falling special count receives a ten-second reinforcement grace");
            // Once the grace has passed, the remaining special can be joined by one more.
            data.edit(t -> t.putLong("lastSpecialDropTime", level.getGameTime() - SpecialDirector.REINFORCEMENT_GRACE));
            InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 2,
                    "A lone leftover can use an open pressure slot after the reinforcement grace");
            clear(p); data.edit(t -> t.putBoolean("readyToSpecial", false));

            // An angry Tank nobody fights does not block specials; a real hit
            // starts the combat lockout.
            angryTank(p, base);
            SpecialDirector.queue(level, "boomer"); InfectedPaths.clear(level);
            SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 2 && data.configuration().getList("lurkingSpecialList", 10).isEmpty()
                            && !data.configuration().getBoolean("tankFightActive"),
                    "An angry Tank that survivors do not fight leaves campaign special spawning active");
            clear(p);
            SpecialInfected tank = angryTank(p, base);
            check(shoot(p, tank), "A real survivor bullet damages the Tank");
            // The expected deadline equals the current game time plus TANK_COMBAT_PAUSE, so the
            // hit must have recorded it during this same tick.
            check(data.configuration().getLong("tankCombatUntil") == level.getGameTime() + SpecialDirector.TANK_COMBAT_PAUSE,
                    "A Tank hit starts the 20-second combat window");
            SpecialDirector.queue(level, "boomer");
            // Readiness flags and a two-special burst are armed so the next tick can show that
            // Tank combat cancels all three.
            data.edit(t -> {
                t.putBoolean("readyToSpecial", true);
                t.putBoolean("readyToBoss", true);
                t.putInt("specialBurstRemaining", 2);
            });
            SpecialDirector.tick(level, List.of(p));
            CompoundTag paused = data.configuration();
            // Only the Tank is alive; the boomer stays queued because the combat window is still
            // open.
            check(mobs(p).size() == 1 && paused.getList("lurkingSpecialList", 10).size() == 1,
                    "Recent Tank combat blocks queued special placement");
            check(paused.getBoolean("tankFightActive") && !paused.getBoolean("readyToSpecial")
                            && !paused.getBoolean("readyToBoss")
                            && paused.getInt("specialBurstRemaining") == 0,
                    "Starting Tank combat cancels automatic readiness and unfinished bursts");
            // Setting the deadline to the current time closes the combat window while the Tank
            // stays alive.
            data.edit(t -> t.putLong("tankCombatUntil", level.getGameTime()));
            InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
            check(mobs(p).size() == 2 && !data.configuration().getBoolean("tankFightActive")
                            && data.configuration().getList("lurkingSpecialList", 10).isEmpty(),
                    "Queued placement resumes after 20 seconds even while the angry Tank remains alive");
            clear(p);

            // Panic events and Survival keep spawning specials while a fought Tank is alive.
            for (boolean survival : new boolean[] {false, true}) {
                // Panic is on in both passes; the second also enables survival.
                modes(p, survival, true);
                data.edit(t -> {
                    // Starts each pass with an empty queue and no recorded Tank fight, so the
                    // previous pass cannot affect the result.
                    t.put("lurkingSpecialList", new ListTag());
                    t.remove("tankFightActive");
                    t.remove("tankCombatUntil");
                });
                SpecialInfected eventTank = angryTank(p, base);
                check(shoot(p, eventTank), "A real survivor bullet damages the event Tank");
                SpecialDirector.queue(level, "boomer");
                InfectedPaths.clear(level); SpecialDirector.tick(level, List.of(p));
                CompoundTag eventState = data.configuration();
                check(mobs(p).size() == 2 && eventState.getList("lurkingSpecialList", 10).isEmpty()
                                && !eventState.getBoolean("tankFightActive"),
                        (survival ? "Survival" : "A panic event") + " keeps spawning specials during an angry Tank");
                clear(p);
            }
            modes(p, false, false);

            // With the wall gone the nodes are in view, so the special stays queued.
            for (int x = -5; x <= 5; x++) for (int y = 0; y < 4; y++)
                level.setBlock(base.offset(x, y, 6), Blocks.AIR.defaultBlockState(), 2);
            // A visible node must refuse placement: nothing spawns and the boomer stays queued.
            check(queued(p, "boomer") == null && !data.configuration().getList("lurkingSpecialList", 10).isEmpty(),
                    "Visible nodes retain the queue instead of spawning in view");
            return "PASS: campaign zombie-node placement for both ambushers, no-horde-node support, unreachable/explored-node fallback, panic/survival horde placement, random feature exclusions, layered campaign pressure, population cap, hit-driven 20-second campaign Tank isolation, ignored-Tank continuation, event spawning through fought Tanks and visible-node rejection";
        } finally {
            // Cleanup runs on pass or failure: mobs and bots first, then the three node blocks,
            // then the configuration, caches and player position.
            clear(p);
            level.removeBlock(zombie, false); level.removeBlock(blocked, false); level.removeBlock(horde, false);
            data.edit(t -> {
                // Iterates over a copy of the key set so keys can be removed from the tag during
                // the loop.
                for (String key : new HashSet<>(t.getAllKeys())) t.remove(key);
                t.merge(original);
            });
            AmbushRoutes.clear(level); InfectedPaths.clear(level);
            p.teleportTo(level, origin.x, origin.y, origin.z, 0, 0);
        }
    }

    /**
     * Writes both mode flags together; callers use (false, false) to return to plain campaign
     * mode.
     */
    private static void modes(ServerPlayer p, boolean survival, boolean panic) {
        MapSavedData.get(p.serverLevel()).edit(t -> {
            t.putBoolean("survivalInGame", survival); t.putBoolean("inPanicEvent", panic);
        });
    }

    /**
     * The Tank has AI disabled so it stays still; the Attacking flag is set by a save-data round
     * trip before the entity enters the level.
     */
    private static SpecialInfected angryTank(ServerPlayer p, BlockPos base) {
        // Spawn an inert Tank and mark it angry through its saved data.
        SpecialInfected tank = SpecialContent.TYPES.get(SpecialKind.TANK).get()
                .create(p.serverLevel());
        // Two blocks east and two blocks along +z from base, inside the arena on the player's side
        // of the wall.
        tank.setNoAi(true); tank.setPos(base.getX() + 2, base.getY(), base.getZ() + 2);
        CompoundTag state = new CompoundTag();
        tank.addAdditionalSaveData(state); state.putBoolean("Attacking", true);
        tank.readAdditionalSaveData(state);
        p.serverLevel().addFreshEntity(tank);
        return tank;
    }

    // Fire a real hitscan shot through the Tank and report whether it lost health.
    private static boolean shoot(ServerPlayer p, SpecialInfected tank) {
        float health = tank.getHealth();
        // The trace starts three blocks west of the Tank at half its height and runs six blocks
        // along +x, so it passes through the body using the gun spec of the player's main-hand
        // item.
        Hitscan.trace(p, GunItem.spec(p.getMainHandItem()),
                tank.position().add(-3, tank.getBbHeight() * 0.5, 0), new Vec3(6, 0, 0));
        return tank.getHealth() < health;
    }

    /**
     * Runs one full director tick for a single queued kind and returns the first live special, or
     * null if nothing spawned.
     */
    private static SpecialInfected queued(ServerPlayer p, String kind) {
        SpecialDirector.queue(p.serverLevel(), kind);
        // Cached infected paths are dropped first so route results from an earlier step cannot
        // decide this placement.
        InfectedPaths.clear(p.serverLevel());
        SpecialDirector.tick(p.serverLevel(), List.of(p));
        List<SpecialInfected> mobs = mobs(p);
        // The first element is the new spawn only when the level held no other specials, which is
        // why callers clear between steps.
        return mobs.isEmpty() ? null : mobs.getFirst();
    }

    /**
     * Scans every entity in the level, not just those near the player, skipping ones already
     * marked removed.
     */
    private static List<SpecialInfected> mobs(ServerPlayer p) {
        ArrayList<SpecialInfected> result = new ArrayList<>();
        for (Entity e : p.serverLevel().getAllEntities())
            if (e instanceof SpecialInfected s && !s.isRemoved()) result.add(s);
        return result;
    }

    /**
     * Also clears the level's bot team so bots from one step cannot affect the next.
     */
    private static void clear(ServerPlayer p) {
        mobs(p).forEach(Entity::discard);
        BotTeam.clear(p.serverLevel());
    }

    /**
     * Turns a false expectation into an IllegalStateException that ends run with this message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Private constructor; the class is used only through its static members.
     */
    private AmbushSpawnVerification() {}
}
