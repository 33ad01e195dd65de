/*
 * Runs a client-driven check that infected mobs climbing a ladder or vine step off onto a walkway
 * cleanly, across five scenarios in turn. Each tick() call hands at most one task to the
 * integrated server through server() and waits on the pending flag. Tick 1 builds the arena, ticks
 * 2–260 sample the mobs, tick 261 records pass/fail lines and tick 265 moves to the next scenario.
 * Verdicts build up in a shared StringBuilder that report() returns, and logs go to files beside a
 * report path.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

final class LadderExitVerification {
    /**
     * Volatile because the server thread writes these flags and the client thread reads them.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    private static int tick;
    private static int scenario;
    private static BlockPos base;
    private static Vec3 goal;
    private static double highest;
    private static double drop;
    private static boolean collision;
    private static final List<Mob> mobs = new ArrayList<>();
    private static final Map<Mob, Double> heights = new HashMap<>();
    private static final StringBuilder results = new StringBuilder();

    /**
     * Returns true only once scenarios 0–4 are all done; it rethrows any error captured on the
     * server thread.
     */
    static boolean tick() {
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        if (failure != null) throw new IllegalStateException(failure);
        // While a server task is in flight the counter does not advance, so tick numbers count
        // finished steps rather than frames.
        if (pending) return false;
        if (scenario == 5) return true;
        int t = ++tick;
        if (t == 1) server(LadderExitVerification::setup);
        if (t > 1 && t <= 260) server(p -> {
            // The player is pinned at the goal each step so the mobs' target stays at the walkway
            // exit.
            p.teleportTo(p.serverLevel(), goal.x, goal.y, goal.z, 0f, 0f);
            p.setDeltaMovement(Vec3.ZERO);
            for (Mob m : mobs) {
                highest = Math.max(highest, m.getY());
                Double previous = heights.put(m, m.getY());
                // Drops count only for a mob last seen above base+5.5, close to the walkway at
                // base+6, so normal falls lower down are ignored.
                if (previous != null && previous >= base.getY() + 5.5) {
                    drop = Math.max(drop, previous - m.getY());
                    if (previous - m.getY() > .025) write("drops.txt", label() + " tick=" + t + " " + m.getType()
                            + " " + previous + " -> " + m.position() + " action="
                            + (m instanceof SpecialInfected s ? s.action() : 0) + "\n");
                }
                // The |= keeps the flag set once any sample shows the body overlapping blocks.
                collision |= !net.alnolia.left2mine.combat.CommonClimbing.clear(p.level(), m,
                        m.position(), m.position());
            }
            if (t % 5 == 0) write("movement.txt", label() + " tick=" + t + " "
                    + mobs.stream().map(m -> {
                        var path = m.getNavigation().getPath();
                        var nodes = new ArrayList<BlockPos>();
                        if (path != null) for (int i = 0; i < path.getNodeCount(); i++) nodes.add(path.getNodePos(i));
                        return m.position() + " climb=" + (m instanceof CommonInfected c ? c.climbing()
                                : ((SpecialInfected) m).climbing()) + " next=" + (path == null ? -1 : path.getNextNodeIndex())
                                + " nodes=" + nodes;
                    }).toList() + "\n");
        });
        if (t == 261) server(p -> {
            // A squared horizontal distance under 9 means within 3 blocks of the goal, and height
            // must match to within .05.
            check(mobs.stream().allMatch(m -> m.position().subtract(goal).horizontalDistanceSqr() < 9
                            && Math.abs(m.getY() - goal.y) < .05),
                    "All infected leave the ladder for the walkway: "
                            + mobs.stream().map(Entity::position).toList());
            check(highest <= goal.y + .05, "No climbing beyond walkway height: maximum="
                    + highest + ", walkway=" + goal.y);
            check(drop <= .025, "No bounce or drop at the exit: maximum drop=" + drop);
            check(!collision, "Full body stays clear of the rungs, floor and ceiling");
            mobs.forEach(Entity::discard);
        });
        // Ticks 262–264 are idle, which gives the discards time to take effect before the next
        // setup.
        if (t == 265) { tick = 0; scenario++; }
        return false;
    }

    private static void setup(ServerPlayer p) {
        var level = p.serverLevel();
        // Blocks are overwritten, so the world folder name must contain the disposable-world
        // marker.
        if (!level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .toString().contains("combat-client-smoke-"))
            throw new IllegalStateException("Disposable world required");
        CombatRuntime.cleanup(level);
        BotRoster.clear(level);
        SurvivorState.clear(p);
        MapSavedData.get(level).edit(tag -> { tag.putBoolean("inGame", false); tag.putBoolean("inPanicEvent", true); });
        // The base is fixed on the first scenario at y=150, so every later scenario rebuilds the
        // same spot.
        if (base == null) base = p.blockPosition().atY(150);
        // Scenario 1 exits sideways, scenario 2 has no roof and scenario 3 uses vines; all others
        // are low-ceiling ladders.
        boolean side = scenario == 1, roof = scenario != 2, vine = scenario == 3;
        // Clears a 12×12×15 box with a stone floor one block below the base.
        for (int x = -8; x <= 3; x++) for (int z = -3; z <= 8; z++) for (int y = -1; y <= 13; y++)
            level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        // The stone column east of the climb column gives the west-facing ladder or east-attached
        // vine a block to hang on.
        for (int y = 0; y <= 11; y++) level.setBlock(base.offset(1, y, 0), Blocks.STONE.defaultBlockState(), 2);
        // With a roof the climb stops at y+7, under the roof at y+8. Without one it reaches y+11,
        // above the walkway.
        for (int y = 0; y < (roof ? 8 : 12); y++) level.setBlock(base.offset(0, y, 0),
                vine ? Blocks.VINE.defaultBlockState().setValue(net.minecraft.world.level.block.VineBlock.EAST, true)
                        : Blocks.LADDER.defaultBlockState().setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.WEST), 2);
        // Three-wide grate walkway at height 5, seven blocks long, running toward −x, or toward +z
        // for the side exit.
        for (int i = 1; i <= 7; i++) for (int w = -1; w <= 1; w++)
            level.setBlock(base.offset(side ? w : -i, 5, side ? i : w), Blocks.COPPER_GRATE.defaultBlockState(), 2);
        if (roof) for (int x = -7; x <= 2; x++) for (int z = -2; z <= 7; z++)
            level.setBlock(base.offset(x, 8, z), Blocks.STONE.defaultBlockState(), 2);
        // Standing height on the walkway: with base y 150 the goal y is 156.0, six blocks out from
        // the ladder.
        goal = base.offset(side ? 0 : -6, 6, side ? 6 : 0).getBottomCenter();
        p.setGameMode(GameType.ADVENTURE);
        p.setHealth(20);
        p.getAbilities().invulnerable = true;
        p.onUpdateAbilities();
        p.teleportTo(level, goal.x, goal.y, goal.z, 0, 0);
        highest = base.getY(); drop = 0; collision = false; mobs.clear(); heights.clear();
        InfectedPaths.clear(level);
        // Scenario 4 spawns three mobs with a Boomer at index 1. They are stacked .1 apart and
        // only the first starts on the ground.
        for (int i = 0; i < (scenario == 4 ? 3 : 1); i++) {
            Mob m = i == 1 ? (Mob) SpecialContent.TYPES.get(net.alnolia.left2mine.combat.SpecialKind.BOOMER).get().create(level)
                    : new CommonInfected(CombatContent.COMMON.get(), level);
            m.setPos(base.getX() + .4725, base.getY() + i * .1, base.getZ() + .5);
            m.setOnGround(i == 0);
            m.setTarget(p);
            level.addFreshEntity(m);
            mobs.add(m);
        }
    }

    private static String label() {
        return scenario == 0 ? "Ladder, low ceiling" : scenario == 1 ? "Ladder, side exit"
                : scenario == 2 ? "Ladder extending above walkway" : scenario == 3 ? "Vine, low ceiling"
                : "Crowded ladder, low ceiling";
    }

    private static void check(boolean ok, String message) {
        results.append(ok ? "PASS: " : "FAIL: ").append(label()).append(": ").append(message).append('\n');
    }

    private static void write(String name, String text) {
        try {
            // The report system property must be set; logs are appended to files that sit next to
            // it.
            Files.writeString(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name), text,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Exceptions become a string rethrown on the next client tick, and finally clears pending so
     * the loop never stalls.
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // The player is looked up by UUID on the server side because the client's player
            // object is a different entity.
            try { work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception e) { failure = e.toString(); }
            finally { pending = false; }
        });
    }

    static String report() { return results.toString(); }

    private LadderExitVerification() {}
}
