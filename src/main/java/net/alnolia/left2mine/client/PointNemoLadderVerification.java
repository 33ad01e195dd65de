/*
 * Runs a ladder-climbing test by hooking server level ticks, only while the
 * left2mine.pointNemoLaddersOnly property is true and after the client-side tick has set started.
 * Each of four scenarios spawns common infected that target an invulnerable Adventure player at
 * TARGET. It lets them move for a fixed number of ticks and counts each mob that reaches Y 4.9 or
 * above. A per-mob movement trace is written to movement.txt every 20 ticks, and results go to
 * checks or errors. After the fourth scenario done is set, and failure holds the report if any
 * scenario failed, so the client tick throws it.
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

/** Checks that common infected on the bottom rungs of Point Nemo's ladder reach the upper floor. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class PointNemoLadderVerification {
    /**
     * Shared between the client tick and the server level tick, hence volatile.
     */
    private static volatile boolean started, done;
    private static volatile String failure;
    /**
     * age counts server ticks within the current scenario, with 0 meaning the next scenario still
     * needs setting up; scenario runs from 0 to 3.
     */
    private static int age, scenario;
    private static final List<CommonInfected> mobs = new ArrayList<>();
    /**
     * A set of mob IDs, so each mob counts once even if it drops back below the height.
     */
    private static final Set<Integer> reached = new HashSet<>();
    private static final List<String> checks = new ArrayList<>(), errors = new ArrayList<>();
    private static final StringBuilder trace = new StringBuilder();
    private static final Vec3 TARGET = new Vec3(427.58641047522644, 13, 289.3689100959371);
    /**
     * Sixteen start positions used by scenario 0, one mob each.
     */
    private static final List<Vec3> SAVED = List.of(
            new Vec3(431.5091974989539, 3.200000047683716, 286.44486252085073),
            new Vec3(431.5, 3.7391999888420107, 286.51249998807907),
            new Vec3(431.4991196047755, 3.200000047683716, 286.45069494440355),
            new Vec3(431.51640881274955, 3.121600046157837, 286.50363298535507),
            new Vec3(431.4904999414264, 3.121600046157837, 286.3334264391487),
            new Vec3(431.4323435744744, 3.121600046157837, 286.4309231461823),
            new Vec3(431.5623408152246, 3.121600046157837, 286.47278508358556),
            new Vec3(431.43764700594767, 3.419999986886978, 286.51249998807907),
            new Vec3(431.4022643662306, 3.121600046157837, 286.36817967742064),
            new Vec3(431.5235876437687, 3.419999986886978, 286.51249998807907),
            new Vec3(431.50337364104666, 3.419999986886978, 286.5035243444416),
            new Vec3(431.30000001192093, 3, 285.6871331408058),
            new Vec3(431.5908479433296, 3.121600046157837, 286.4027895611571),
            new Vec3(431.69999998807907, 3, 285.7174341675299),
            new Vec3(431.30000001192093, 3, 285.2099328280906),
            new Vec3(431.69999998807907, 3, 285.22472252240766))
            ;

    static boolean tick() {
        // Turns off pause on lost focus so the integrated server keeps ticking while the window is
        // unfocused.
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void server(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.pointNemoLaddersOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            run(level, level.players().getFirst());
        } catch (Exception ex) {
            // The report so far is attached so results from earlier scenarios survive the failure.
            failure = ex + "\n" + report();
        }
    }

    private static void run(ServerLevel level, ServerPlayer player) throws Exception {
        if (age == 0) {
            // Setup clears bots and combat state and rewrites map flags, so it refuses any world
            // whose directory path lacks this name.
            if (!level.getServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-point-nemo")) {
                throw new IllegalStateException("Disposable Point Nemo copy required");
            }
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            MapSavedData.get(level).edit(tag -> {
                tag.putBoolean("inGame", false);
                tag.putBoolean("survivalStarted", false);
                tag.putBoolean("inPanicEvent", true);
            });
            SurvivorState.clear(player);
            player.setGameMode(GameType.ADVENTURE);
            // Marks the player invulnerable and sends the updated abilities to the client.
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            player.teleportTo(level, TARGET.x, TARGET.y, TARGET.z, 140, 25);
            player.setDeltaMovement(Vec3.ZERO);
            mobs.clear();
            reached.clear();
            InfectedPaths.clear(level);
            // Scenario counts: 0 uses all 16 saved positions, 1 spawns 1 mob, 2 spawns 3 and 3
            // spawns 12.
            int count = scenario == 0 ? SAVED.size() : scenario == 1 ? 1 : scenario == 2 ? 3 : 12;
            for (int i = 0; i < count; i++) {
                CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
                // Generated positions repeat in groups of three: i=0 at Y 3, Z 286.5125; i=1 at Y
                // 3.1216, Z 286.4165; i=2 at Y 3.1216, Z 286.3205. Only the first of each group is
                // marked as on the ground.
                mob.setPos(scenario == 0 ? SAVED.get(i) : new Vec3(431.5, 3 + (i % 3 == 0 ? 0 : .1216),
                        286.5125 - i % 3 * .096));
                mob.setOnGround(i % 3 == 0);
                mob.setTarget(player);
                level.addFreshEntity(mob);
                mobs.add(mob);
            }
            trace.append("TARGET ").append(TARGET).append(" SCENARIO ").append(scenario).append(" count=").append(count).append('\n');
        }

        age++;
        // Every 20 ticks it logs each mob's state and up to four path nodes, from one before the
        // next node to two after it.
        if (age % 20 == 0) for (CommonInfected mob : mobs) {
            PathNavigation nav = mob.getNavigation();
            Path path = nav.getPath();
            trace.append(age).append(" id=").append(mob.getId()).append(" pos=").append(mob.position())
                    .append(" pose=").append(mob.climbPose()).append(" ground=").append(mob.onGround())
                    .append(" ladder=").append(mob.onClimbable()).append(" path=")
                    .append(path == null ? "null" : path.getNextNodeIndex() + "/" + path.getNodeCount()
                            + " reaches=" + path.canReach());
            if (path != null) for (int i = Math.max(0, path.getNextNodeIndex() - 1);
                    i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3); i++) trace.append(" -> ")
                    .append(path.getNodePos(i));
            for (String name : List.of("approachTicks", "waitingTicks", "climb")) {
                // Reads private fields of the navigation's own class by reflection. If that class
                // lacks any of them, NoSuchFieldException reaches server and becomes the failure.
                Field field = nav.getClass().getDeclaredField(name);
                field.setAccessible(true);
                trace.append(' ').append(name).append('=').append(field.get(nav));
            }
            trace.append('\n');
        }
        for (CommonInfected mob : mobs) if (mob.getY() >= 4.9) reached.add(mob.getId());
        // Rewrites the whole file from the accumulated trace, which still holds the earlier
        // scenarios.
        if (age % 20 == 0) Files.writeString(folder().resolve("movement.txt"), trace);
        // Scenario 0 runs 640 ticks and the others 320. A scenario passes only if every spawned
        // mob reached the height.
        if (age == (scenario == 0 ? 640 : 320)) {
            String result = "Point Nemo bottom ladder, " + mobs.size() + " infected: " + reached.size() + " reached the upper floor";
            if (reached.size() == mobs.size()) checks.add("PASS: " + result);
            else errors.add("FAIL: " + result);
            for (CommonInfected mob : mobs) mob.discard();
            // Stops after the fourth scenario. Otherwise resetting age to 0 makes the next call
            // set up the following scenario.
            if (++scenario == 4) {
                done = true;
                if (!errors.isEmpty()) failure = report();
            } else age = 0;
        }
    }

    private static java.nio.file.Path folder() {
        return java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    static String report() {
        // Failures are listed before passes, with a separating newline only when there are
        // failures.
        return String.join("\n", errors) + (errors.isEmpty() ? "" : "\n") + String.join("\n", checks) + "\n";
    }
}
