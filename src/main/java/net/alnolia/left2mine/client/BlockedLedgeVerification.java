/*
 * Runs a scripted in-game check of how infected climb toward a survivor on a narrow ledge behind
 * bars, glass panes or a low roof, and of whether the horde and special directors still spawn
 * against that survivor. A caller polls tick(), which arms the run and rethrows any recorded
 * failure. The level-tick handler then moves run() forward by one step per server tick, using the
 * first player. A render-frame handler takes one screenshot during the low-roof scenario. Each
 * scenario goes through phase 0 (one runner climbs and attacks), phase 1 (horde spawn) and phase 2
 * (special spawn), and setup() rebuilds the arena between scenarios.
 */
package net.alnolia.left2mine.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.SpecialDirector;

@net.neoforged.fml.common.EventBusSubscriber(modid = "left2mine", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class BlockedLedgeVerification {
    /**
     * These three flags are volatile so that a write from one event handler's thread is seen by
     * whichever thread calls tick().
     */
    private static volatile boolean started;
    private static volatile boolean done;
    /**
     * Set once anything goes wrong. Both handlers then stop running scenarios, and the next tick()
     * throws it.
     */
    private static volatile String failure;
    /**
     * Index from 0 to 5 into the layouts chosen by height(), label(), setup() and position(). When
     * it reaches 6, the run ends.
     */
    private static int scenario;
    /**
     * Ticks since the current phase began. It is reset to 0 at each phase change, so thresholds
     * such as 180, 188 and 200 count from the phase start.
     */
    private static int age;
    private static int phase;
    /**
     * Counts the ticks on which the player's health was found below 20. Health is put back to 20
     * right away, so every new hit is counted again.
     */
    private static int hits;
    /**
     * Stays null until the first run() call; frame() also waits for it before doing anything.
     */
    private static BlockPos base;
    private static BlockPos spawn;
    private static Mob runner;
    /**
     * When true, only the charger low-roof scenario runs, and it stops after phase 0.
     */
    private static final boolean SPECIAL = Boolean.getBoolean("left2mine.blockedLedgeSpecialOnly");
    /**
     * The highest Y the runner reached while the survivor stood on the ledge; it is compared with
     * the ledge top at age 200.
     */
    private static double highest;
    private static boolean pulledUp;
    /**
     * Client-only viewpoint entity. It is created once and never added to the level; it is used
     * only as the render camera.
     */
    private static net.minecraft.world.entity.decoration.ArmorStand camera;
    private static int cameraFrames;
    private static boolean captured;
    private static final List<String> checks = new ArrayList<>();
    private static final List<String> errors = new ArrayList<>();
    private static final List<String> trace = new ArrayList<>();

    /**
     * Called repeatedly by the driver. The first call lets server() begin. Any failure is rethrown
     * here so the driver sees it on its own thread.
     */
    static boolean tick() {
        started = true;
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return done;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void server(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
        // Does nothing until the property is set and tick() has been called. It also stops for
        // good once the run is done or has failed.
        if (!Boolean.getBoolean("left2mine.blockedLedgeOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) {
            return;
        }
        try {
            run(level, level.players().getFirst());
        } catch (Exception ex) {
            // The report is appended so the thrown failure carries every check and trace line
            // gathered so far.
            failure = ex + "\n" + report();
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void frame(net.neoforged.neoforge.client.event.RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.blockedLedgeOnly") || base == null || runner == null) {
            return;
        }
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Takes over the view only for scenario 1, phase 0, ages 61 to 169, while the runner is
        // under the low roof and the survivor is still on the ledge.
        if (scenario == 1 && phase == 0 && age > 60 && age < 170) {
            if (camera == null) {
                camera = new net.minecraft.world.entity.decoration.ArmorStand(
                        mc.level,
                        base.getX() + 4,
                        base.getY() + 4,
                        base.getZ() - 5
                );
                camera.setYRot(28f);
                camera.setXRot(8f);
                camera.setOldPosAndRot();
            }
            mc.setCameraEntity(camera);
            mc.options.hideGui = true;
            // Waits a few frames so the new camera is actually rendered, then saves exactly one
            // image beside the report file.
            if (++cameraFrames > 5 && !captured) {
                captured = true;
                try (var image = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                            .resolveSibling(SPECIAL ? "special-low-roof-claw.png" : "low-roof-claw.png"));
                } catch (Exception ex) {
                    failure = ex.toString();
                }
            }
        } else if (camera != null) {
            mc.setCameraEntity(mc.player);
            mc.options.hideGui = false;
        }
    }

    private static void run(ServerLevel level, ServerPlayer p) {
        // On the first call, any running session and leftover bots, infected and survivor state
        // are cleared. The arena is placed at Y 180 above the player, and the method returns
        // without counting a tick.
        if (base == null) {
            if (MapSavedData.get(level).inGame()) {
                GameSessions.stop(level);
            }
            net.alnolia.left2mine.bot.BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            net.alnolia.left2mine.survival.SurvivorState.clear(p);
            base = p.blockPosition().atY(180);
            if (SPECIAL) {
                scenario = 1;
            }
            p.setGameMode(GameType.ADVENTURE);
            setup(level, p);
            return;
        }
        age++;
        // After age 180 the survivor leaves the ledge so the runner should give up. In scenario 1,
        // for ages 181 to 190, the survivor first strafes two blocks along z at ledge height,
        // which is what the age-188 drop check tests.
        if (phase == 0 && age > 180) {
            if (scenario == 1 && age <= 190) {
                p.teleportTo(
                        level,
                        base.getX() + .9,
                        base.getY() + 4,
                        base.getZ() + 2.5,
                        90f,
                        0f
                );
            } else {
                p.teleportTo(level, base.getX() + 5.5, base.getY(), base.getZ() + .5, 90f, 0f);
            }
        } else {
            // Every other tick, the survivor is put back on the ledge so pushes from the runner
            // cannot move it.
            position(p);
        }

        if (phase == 0) {
            if (age <= 180) {
                highest = Math.max(highest, runner.getY());
                // "Pulled up" means no climb pose, on the ground, and feet within 0.08 of the
                // ledge top. For heights 0 to 2 that is base Y plus 4, so the feet must lie
                // between 3.92 and 4.08 above base.
                pulledUp |= !climbing()
                        && runner.onGround()
                        && Math.abs(runner.getY() - base.getY() - height()) < .08;
            }
            if (age == 188 && scenario == 1) {
                check(!climbing() && runner.getY() < base.getY() + 3.2,
                        label() + ": drops when survivor strafes out of reach");
            }
            if (p.getHealth() < 20f) {
                hits++;
                p.setHealth(20f);
            }
            if (age % 20 == 0) {
                var path = runner.getNavigation().getPath();
                trace.add(label() + " tick=" + age + " pos=" + runner.position()
                        + " pose=" + pose() + " hits=" + hits + " path=" + (path == null ? "null"
                        : path.isDone() ? "done" : path.getNextNodePos()));
            }
            if (climbing()) {
                // The box is shrunk by 0.006 so that touching a face does not count; only real
                // overlap with wall or roof fails.
                for (VoxelShape shape : level.getBlockCollisions(
                        runner,
                        runner.getBoundingBox().deflate(.006)
                )) {
                    check(shape.isEmpty(), label() + ": body clears wall/roof");
                }
            }
            if (scenario == 0 && climbing()) {
                var entry = ((CommonInfected) runner).climbEntry();
                // The yaw must match the climb entry's wall facing to within 0.01 degrees, even
                // though scenario 0 places the survivor off-centre at z .78.
                check(entry != null && Math.abs(Mth.wrapDegrees(runner.getYRot()
                        - entry.facing().toYRot())) < 0.01,
                        "Flat wall climb keeps facing the wall when the survivor stands at an angle");
            }
            if (age == 200) {
                if (scenario != 1) {
                    check(pulledUp,
                            label() + ": pulls up into the actual exposed standing space");
                }
                check(hits >= 2, label() + ": repeated actual melee attacks, hits=" + hits);
                check(highest < base.getY() + height() + .75,
                        label() + ": does not climb onto roof above survivor, maxY=" + highest);
                // The runner is removed before the director phases so it cannot be counted as a
                // horde spawn.
                runner.discard();
                CombatRuntime.cleanup(level);
                if (SPECIAL) {
                    MapSavedData.get(level).edit(t -> t.putBoolean("inPanicEvent", false));
                    done = true;
                    if (!errors.isEmpty()) {
                        failure = report();
                    }
                    return;
                }
                // The survivor is made invulnerable for the director phases, so horde or special
                // attacks cannot end the run.
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                MapSavedData.get(level).edit(t -> {
                    t.putBoolean("inGame", true);
                    // The flags force an immediate panic event with the director off. Its only
                    // horde spawn point is the marker placed by setup(), so CommonDirector has to
                    // use that hidden spawn.
                    t.putInt("gameSeed", 1837 + scenario);
                    t.putBoolean("survivalInGame", true);
                    t.putBoolean("survivalStarted", true);
                    t.putBoolean("directorEnabled", false);
                    t.putBoolean("readyToPanic", true);
                    t.putBoolean("inPanicEvent", true);
                    t.putInt("lurkingCount", 0);
                    t.putInt("hordeCount", 0);
                    t.putLong("panicDelay", 0);
                    t.putLong("panicWarnTime", 0);
                    MapSavedData.putPositions(t, "hordeList", List.of(spawn));
                });
                phase = 1;
                age = 0;
            }
        } else if (phase == 1) {
            CommonDirector.tick(level, List.of(p));
            level.getEntitiesOfClass(
                    CommonInfected.class,
                    new AABB(base).inflate(45)
            ).forEach(m -> m.setNoAi(true));
            if (age == 40) {
                check(!level.getEntitiesOfClass(
                        CommonInfected.class,
                        new AABB(base).inflate(45)
                ).isEmpty(), label() + ": actual horde spawns");
                CombatRuntime.cleanup(level);
                MapSavedData.get(level).edit(t -> {
                    t.putBoolean("readyToPanic", false);
                    t.putInt("lurkingCount", 0);
                    // Clearing the lurking state and the panic flag means the queued boomer is the
                    // only thing SpecialDirector can spawn.
                    t.remove("lurkingSpecialList");
                });
                SpecialDirector.queue(level, "boomer");
                phase = 2;
                age = 0;
            }
        } else if (phase == 2) {
            SpecialDirector.tick(level, List.of(p));
            level.getEntitiesOfClass(
                    SpecialInfected.class,
                    new AABB(base).inflate(45)
            ).forEach(m -> m.setNoAi(true));
            if (age == 40) {
                check(!level.getEntitiesOfClass(
                        SpecialInfected.class,
                        new AABB(base).inflate(45)
                ).isEmpty(), label() + ": actual special spawns");
                CombatRuntime.cleanup(level);
                MapSavedData.get(level).edit(t -> {
                    t.putBoolean("inGame", false);
                    t.putBoolean("survivalInGame", false);
                });
                // Each scenario runs all three phases before setup() builds the next layout. After
                // scenario 5, the negative path checks run once on the final column.
                if (++scenario < 6) {
                    setup(level, p);
                } else {
                    negativeChecks(level, p);
                    done = true;
                    if (!errors.isEmpty()) {
                        failure = report();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a 25 by 37 by 12 block volume around base. For scenarios 0 to 2 the survivor's
     * ledge is the top of a 5 by 7 stone block; for scenarios 3 to 5 it is the top of a single
     * stone column at base. Flag 2 sends each change to clients without neighbour updates.
     */
    private static void setup(ServerLevel level, ServerPlayer p) {
        for (int x = -12; x <= 12; x++) {
            for (int z = -28; z <= 8; z++) {
                for (int y = -1; y <= 10; y++) {
                    // Stone floor plus the wall (or single pillar) up to ledge height; everything else is air.
                    boolean open = y != -1 && (
                            (scenario < 3 ? x < -4 || x > 0 || Math.abs(z) > 3 : x != 0 || z != 0)
                                    || y >= height()
                    );
                    level.setBlock(base.offset(x, y, z),
                            open ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState(),
                            2);
                }
            }
        }
        // Adds the solid back wall at x -1 above the ledge, so the survivor is walled in behind.
        if (scenario < 3) {
            for (int z = -3; z <= 3; z++) {
                for (int y = height(); y <= 8; y++) {
                    level.setBlock(base.offset(-1, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        for (int z = scenario < 3 ? -3 : 0; z <= (scenario < 3 ? 3 : 0); z++) {
            // Two cells of north-south bars (glass panes in scenario 2) stand in the ledge column
            // at ledge height, with stone two blocks up. Scenario 1 has no bars; a top slab one
            // block up makes the low roof instead.
            if (scenario != 1) {
                for (int y = height(); y < height() + 2; y++) {
                    level.setBlock(
                            base.offset(0, y, z),
                            (scenario == 2 ? Blocks.GLASS_PANE : Blocks.IRON_BARS).defaultBlockState()
                                    .setValue(CrossCollisionBlock.NORTH, true)
                                    .setValue(CrossCollisionBlock.SOUTH, true),
                            2
                    );
                }
            }
            level.setBlock(base.offset(0, height() + (scenario == 1 ? 1 : 2), z), scenario == 1
                    ? Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)
                    : Blocks.STONE.defaultBlockState(), 2);
        }
        if (scenario >= 3) {
            // For the column scenarios, two more stone blocks are stacked directly on the stone
            // cap. Scenario 3, for example, has bars at y 3..4, stone at 5, then stone at y 6..7.
            for (int y = height() + 3; y < height() + 5; y++) {
                level.setBlock(base.above(y), Blocks.STONE.defaultBlockState(), 2);
            }
        }

        // The horde marker is placed 24 blocks north. The 10 by 10 stone wall at z -12 hides it
        // from the survivor, which the spawn-marker check relies on.
        spawn = base.offset(5, 0, -24);
        level.setBlock(
                spawn,
                MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(),
                3
        );
        for (int x = 2; x <= 11; x++) {
            for (int y = 0; y <= 9; y++) {
                level.setBlock(base.offset(x, y, -12), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        position(p);
        p.setHealth(20f);
        p.setAbsorptionAmount(0);
        p.invulnerableTime = 0;
        p.getAbilities().invulnerable = false;
        p.onUpdateAbilities();
        InfectedPaths.clear(level);
        // The reachability probe starts on the floor three blocks north of the runner's start
        // position.
        check(InfectedPaths.findCommon(level, base.offset(5, 0, -3), p).reaches(),
                label() + ": director reachability accepts exposed survivor");
        check(!CombatRuntime.visible(level, spawn, List.of(p)), label() + ": spawn marker hidden");

        if (SPECIAL) {
            MapSavedData.get(level).edit(t -> t.putBoolean("inPanicEvent", true));
            SpecialInfected special = SpecialContent.TYPES
                    .get(SpecialKind.CHARGER).get().create(level);
            var state = new net.minecraft.nbt.CompoundTag();
            // The new charger's saved data is read back in with SpecialCooldown set to 10,000.
            special.addAdditionalSaveData(state);
            state.putInt("SpecialCooldown", 10_000);
            special.readAdditionalSaveData(state);
            runner = special;
        } else {
            runner = new CommonInfected(CombatContent.COMMON.get(), level);
        }
        // The runner starts on the floor four blocks east of the ledge column and already targets
        // the survivor.
        runner.setPos(base.offset(4, 0, 0).getBottomCenter());
        runner.setOnGround(true);
        runner.setTarget(p);
        level.addFreshEntity(runner);
        hits = 0;
        phase = 0;
        age = 0;
        highest = runner.getY();
        pulledUp = false;
    }

    /**
     * Rebuilds the column as stone from Y 0 to 7 with bars at 3 and 4. It then checks four layouts
     * in turn, each of which must give no path from four blocks east: a nopath block in the wall,
     * a gap in the wall, a survivor floating 0.3 above the ledge, and a survivor boxed in by stone
     * on all four sides.
     */
    private static void negativeChecks(ServerLevel level, ServerPlayer p) {
        for (int y = 0; y < 8; y++) {
            boolean bars = y >= 3 && y < 5;
            level.setBlock(base.above(y),
                    (bars ? Blocks.IRON_BARS : Blocks.STONE).defaultBlockState(),
                    2);
        }
        // The survivor stands on the stone at Y 2, inside the bar cells.
        p.teleportTo(level, base.getX() + .9, base.getY() + 3, base.getZ() + .5, 90f, 0f);
        level.setBlock(base.above(), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 2);
        InfectedPaths.clear(level);
        check(!InfectedPaths.findCommon(level, base.east(4), p).reaches(),
                "No-path still blocks exposed climb routes");
        level.setBlock(base.above(), Blocks.AIR.defaultBlockState(), 2);
        InfectedPaths.clear(level);
        check(!InfectedPaths.findCommon(level, base.east(4), p).reaches(),
                "A missing wall segment cannot support an exposed climb");
        level.setBlock(base.above(), Blocks.STONE.defaultBlockState(), 2);
        p.teleportTo(
                level,
                base.getX() + .9,
                base.getY() + 3.3,
                base.getZ() + .5,
                90f,
                0f
        );
        InfectedPaths.clear(level);
        check(!InfectedPaths.findCommon(level, base.east(4), p).reaches(),
                "Unsupported air is not treated as an exposed ledge");

        for (int y = 0; y <= 7; y++) {
            for (var dir : Direction.Plane.HORIZONTAL) {
                level.setBlock(base.relative(dir).above(y), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // With the bars removed, the only space left is the survivor's two-block cell, with stone
        // on every side.
        level.setBlock(base.above(3), Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(base.above(4), Blocks.AIR.defaultBlockState(), 2);
        p.teleportTo(level, base.getX() + .5, base.getY() + 3, base.getZ() + .5, 90f, 0f);
        InfectedPaths.clear(level);
        check(!InfectedPaths.findCommon(level, base.east(4), p).reaches(),
                "An actually sealed player cannot be attacked through solid walls");
        // The forced pose set by position() is released so the player is left free afterwards.
        p.setForcedPose(null);
    }

    private static void position(ServerPlayer p) {
        p.teleportTo(
                p.serverLevel(),
                base.getX() + (scenario == 4 ? 1.29999999 : .9),
                base.getY() + height(),
                base.getZ() + (scenario == 0 ? .78 : .5),
                90f,
                20f
        );
        // Only scenario 3 stands upright. The pose is both forced and set so it is not
        // re-evaluated between ticks.
        p.setShiftKeyDown(scenario != 3);
        p.setForcedPose(scenario == 3 ? Pose.STANDING : Pose.CROUCHING);
        p.setPose(scenario == 3 ? Pose.STANDING : Pose.CROUCHING);
        p.setOnGround(true);
    }

    private static int pose() {
        // Anything that is not a CommonInfected is treated as a SpecialInfected. A climb pose of 0
        // is what climbing() reads as not climbing.
        return runner instanceof CommonInfected common
                ? common.climbPose()
                : ((SpecialInfected) runner).climbPose();
    }

    private static boolean climbing() {
        return pose() != 0;
    }

    private static int height() {
        // The ledge top offset from base. For scenarios 0 to 2 it is 4 (stone Y 0 to 3); for the
        // single columns 3 and 4 it is 3; for scenario 5 it is 0, so the bars sit on the floor.
        return scenario == 5 ? 0 : (scenario < 3 ? 4 : 3);
    }

    private static String label() {
        return scenario == 0 ? "Iron bars with solid back" :
                scenario == 1 ? (SPECIAL ? "Charger under low roof" : "Low roof") :
                        scenario == 2 ? "Glass pane with solid back" :
                                scenario == 3
                                        ? "Three-block pillar, two bars, three solid blocks: standing"
                                        : scenario == 4
                                        ? "Three-block pillar, two bars, three solid blocks: sneaking off edge"
                                        : "Ground-level occupied bar cell";
    }

    /**
     * Repeated per-tick checks are recorded once per list. A text can be in both lists if it
     * passed on one tick and failed on another, and any entry in errors makes the whole run fail.
     */
    private static void check(boolean ok, String text) {
        var list = ok ? checks : errors;
        if (!list.contains(text)) {
            list.add(text);
        }
    }

    static String report() {
        // The result is PASS only when errors is empty. Passed checks, failures and the runner
        // trace lines follow in that order.
        return (errors.isEmpty() ? "PASS: " : "FAIL: ")
                + "Blocked ledge navigation\n"
                + String.join("\n", checks)
                + "\nFailures:\n"
                + String.join("\n", errors)
                + "\nTrace:\n"
                + String.join("\n", trace)
                + "\n";
    }

    private BlockedLedgeVerification() {
    }
}
