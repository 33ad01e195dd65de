/*
 * Runs a scripted ladder-climbing test on a disposable map, one scenario per pass, driven by the
 * server level tick once tick() has been called. Eighteen scenarios use the eight ladder scenes:
 * each scene with a tank alone, each with a common infected alone, then two crowds of a tank
 * leading two commons. Each scenario resets game state, spawns climbers at a rung and pins the
 * player on the walkway above, samples height, climbing and terrain clearance every tick, and
 * after a fixed tick count records pass or fail lines. Results and a movement trace go next to the
 * report path, and any exception stops the run and is rethrown by tick().
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Subscribed only on the client side, yet its handler works on the integrated server's level, so a
 * single client session drives the whole test.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ChamberLadderVerification {
    /**
     * Pairs a ladder block with the walkway point the climber must reach; in every entry the
     * target is four blocks above the rung.
     */
    private record Scene(BlockPos rung, Vec3 target) {}

    private static final List<Scene> SCENES = List.of(
            new Scene(new BlockPos(-485, -31, 151), new Vec3(-483.5, -27, 153.5)),
            new Scene(new BlockPos(-485, -26, 151), new Vec3(-483.5, -22, 153.5)),
            new Scene(new BlockPos(-485, -31, 165), new Vec3(-483.5, -27, 162.5)),
            new Scene(new BlockPos(-485, -26, 165), new Vec3(-483.5, -22, 163.5)),
            new Scene(new BlockPos(-508, -31, 152), new Vec3(-505.5, -27, 153.5)),
            new Scene(new BlockPos(-508, -26, 152), new Vec3(-505.5, -22, 153.5)),
            new Scene(new BlockPos(-508, -31, 164), new Vec3(-505.5, -27, 162.5)),
            new Scene(new BlockPos(-508, -26, 164), new Vec3(-505.5, -22, 163.5)));
    /**
     * These three flags are volatile because tick() and the level-tick handler share them and may
     * run on different threads.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * Ticks elapsed in the current scenario; zero means the next tick builds the scenario from
     * scratch.
     */
    private static int age;
    private static int scenario;
    /**
     * The leader climber, whose navigation is traced and which the crowd followers trail.
     */
    private static Mob mob;
    private static final List<Mob> group = new ArrayList<>();
    /**
     * Last sampled Y per climber, compared with the current Y to measure downward steps between
     * ticks.
     */
    private static final Map<Mob, Double> heights = new HashMap<>();
    private static double highest;
    private static double drop;
    private static boolean climbed;
    private static boolean collision;
    private static final StringBuilder checks = new StringBuilder();
    private static final StringBuilder trace = new StringBuilder();

    /**
     * Starts the test on first call and reports completion, rethrowing a stored failure so the
     * caller stops instead of waiting forever.
     */
    static boolean tick() {
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        // The test stays idle unless the system property is set, tick() has started it, and a
        // player exists to act as target.
        if (!Boolean.getBoolean("left2mine.chamberLaddersOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            run(level, level.players().getFirst());
        } catch (Exception ex) {
            // The failure keeps the checks gathered so far, so the thrown message shows which
            // scenarios passed before the error.
            failure = ex + "\n" + report();
        }
    }

    private static void run(ServerLevel level, ServerPlayer p) throws Exception {
        // Scenarios 0-15 cycle through the scenes, so scenario 11 uses scene 3; crowd scenario 16
        // uses scene 0 and 17 uses scene 3.
        var scene = SCENES.get(scenario < 16 ? scenario % SCENES.size() : scenario == 16 ? 0 : 3);
        if (age == 0) {
            // Setup wipes runtime and map state, so it refuses to run on any world whose folder
            // lacks the disposable map name.
            if (!level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .toString().contains("combat-client-smoke-chamber")) throw new IllegalStateException("Disposable Chamber map required");
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            MapSavedData.get(level).edit(t -> {
                t.putBoolean("inGame", false);
                t.putBoolean("survivalStarted", false);
                t.putBoolean("survivalInGame", false);
                t.putBoolean("inPanicEvent", true);
            });
            SurvivorState.clear(p);
            p.setGameMode(GameType.ADVENTURE);
            // An invulnerable player in adventure mode stays put as a fixed target however long
            // the climbers attack.
            p.getAbilities().invulnerable = true;
            p.onUpdateAbilities();
            p.teleportTo(level, scene.target.x, scene.target.y, scene.target.z, 0, 0);
            InfectedPaths.clear(level);
            // Scenarios 8-15 use a common infected; 0-7 and both crowd scenarios use a tank as
            // leader.
            mob = scenario >= SCENES.size() && scenario < 16
                    ? new CommonInfected(CombatContent.COMMON.get(), level)
                    : SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            var face = CommonClimbing.climbableFacing(level, scene.rung);
            // A rung with no climbable facing means the map lacks the expected ladder, so the
            // scenario cannot be staged.
            if (face == null) throw new IllegalStateException("Missing map ladder: " + scene.rung);
            var start = CommonClimbing.climbablePosition(level, mob, scene.rung, face);
            if (!CommonClimbing.clear(level, mob, start, start) || !CommonClimbing.clear(level, mob, scene.target, scene.target))
                throw new IllegalStateException("Blocked fixture location " + scene);
            mob.setPos(start);
            mob.setTarget(p);
            mob.setOnGround(false);
            level.addFreshEntity(mob);
            group.clear();
            heights.clear();
            group.add(mob);
            // Crowd followers start 0.35 and 0.70 blocks below the leader, stacked on the same
            // ladder.
            if (scenario >= 16) for (int i = 1; i <= 2; i++) {
                var follower = new CommonInfected(CombatContent.COMMON.get(), level);
                follower.setPos(start.add(0, -i * .35, 0));
                follower.setTarget(p);
                level.addFreshEntity(follower);
                group.add(follower);
            }
            highest = mob.getY();
            drop = 0;
            collision = climbed = false;
            trace.append("SCENARIO ").append(scenario).append(' ').append(mob.getType()).append(' ')
                    .append(scene).append('\n');
        }
        age++;
        // The player is re-pinned each tick so the climbers keep one fixed goal on the walkway.
        p.teleportTo(level, scene.target.x, scene.target.y, scene.target.z, 0, 0);
        p.setDeltaMovement(Vec3.ZERO);
        for (var actor : group) {
            highest = Math.max(highest, actor.getY());
            var previous = heights.put(actor, actor.getY());
            // Drops count only once an actor was within half a block of the floor: a step from
            // -27.0 to -27.02 gives drop 0.02, inside the 0.025 limit.
            if (previous != null && previous >= scene.target.y - .5) drop = Math.max(drop, previous - actor.getY());
            // Climbing is sticky: one tick of any actor climbing is enough for the reach check.
            climbed |= actor instanceof SpecialInfected s ? s.climbing() : ((CommonInfected) actor).climbing();
            collision |= !CommonClimbing.clear(level, actor, actor.position(), actor.position());
        }
        if (age % 2 == 0) {
            var nav = mob.getNavigation();
            var path = nav.getPath();
            trace.append(age).append(" pos=").append(mob.position()).append(" action=")
                    .append(mob instanceof SpecialInfected s ? s.action() : 0)
                    .append(" next=").append(path == null ? -1 : path.getNextNodeIndex());
            if (path != null) for (int i = 0; i < path.getNodeCount(); i++) trace.append(" -> ").append(path.getNodePos(i));
            // Private navigation state is read reflectively for the movement trace
            for (var name : List.of("climb", "approachTicks", "waitingTicks")) {
                // A navigation class lacking one of these fields throws here, and server() turns
                // that into a failure.
                Field f = nav.getClass().getDeclaredField(name);
                f.setAccessible(true);
                trace.append(' ').append(name).append('=').append(f.get(nav));
            }
            if (group.size() > 1) trace.append(" group=").append(group.stream().map(Entity::position).toList());
            trace.append('\n');
        }
        // The trace is rewritten every 20 ticks, so a hung or crashed run still leaves recent
        // movement on disk.
        if (age % 20 == 0) Files.writeString(folder().resolve("movement.txt"), trace);
        // Solo climbers get 200 ticks; crowds get 300 because three bodies share one ladder.
        if (age == (scenario >= 16 ? 300 : 200)) {
            // Every group member must stand within 0.1 of the floor height and within 3 blocks
            // horizontally, since the squared distance must be under 9.
            check(climbed && group.stream().allMatch(m -> Math.abs(m.getY() - scene.target.y) < .1
                    && m.position().subtract(scene.target).horizontalDistanceSqr() < 9),
                    "Reaches walkway from " + scene.rung + ": " + group.stream().map(Entity::position).toList());
            check(highest <= scene.target.y + .05 && drop <= .025,
                    "No over-climb or bounce: highest=" + highest + ", floor=" + scene.target.y + ", drop=" + drop);
            check(!collision, "Body stays clear of terrain");
            group.forEach(Entity::discard);
            Files.writeString(folder().resolve("checks.txt"), checks);
            // Resetting age makes the next tick stage the following scenario; after scenario 17
            // the run is marked done.
            if (++scenario == 18) done = true;
            else age = 0;
        }
    }

    private static void check(boolean ok, String text) {
        // Labels restart numbering per group, so scenario 11 reads "Common 3" and scenario 17
        // reads "Crowd 1".
        checks.append(ok ? "PASS: " : "FAIL: ")
                .append(scenario >= 16 ? "Crowd " : scenario < SCENES.size() ? "Tank " : "Common ")
                .append(scenario >= 16 ? scenario - 16 : scenario % SCENES.size())
                .append(": ").append(text).append('\n');
    }

    private static java.nio.file.Path folder() {
        // Output files are placed in the folder that holds the configured report file.
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    static String report() { return checks.toString(); }

    private ChamberLadderVerification() {}
}
