/*
 * Runs a scripted, step-numbered check of the infected director from the client side, while the
 * integrated server does the world work. Each call to the package-level tick advances a step
 * counter, and at fixed steps it hands a task to the server thread through server, which raises
 * pending until that task ends. serverTick runs the common director on overworld post-ticks only
 * while runDirector is set and the directorOnly property is on. Errors from either thread are
 * stored in failure and rethrown on the next tick call. System properties choose one alternative
 * script, and report returns the matching summary line.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapAuthoring;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.CommonDirector;
import net.alnolia.left2mine.session.DirectorFeatures;
import net.alnolia.left2mine.session.DirectorPacing;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.session.MapRuntime;
import net.alnolia.left2mine.session.SpecialDirector;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class DirectorVerification {
    /**
     * pending is raised by server and cleared when the queued task ends, and runDirector gates
     * serverTick. Both are volatile because the client thread and the server thread each read and
     * write them.
     */
    private static volatile boolean pending, runDirector;
    /**
     * Holds the first error message from a server task or a director tick; once it is set, the
     * next tick call throws it.
     */
    private static volatile String failure;
    /**
     * ticks counts script steps and only advances while no server task is outstanding; waiting
     * counts consecutive calls spent blocked on pending and is reset once a task ends.
     */
    private static int ticks, waiting;
    /**
     * Arena anchors set at step 1: base is the player's standing point, spawn is the horde node 30
     * blocks in +z behind a wall, and lane is a separate corridor 30 blocks in +x.
     */
    private static BlockPos base, spawn, lane;
    /**
     * Both values are in milliseconds: longestTick is the slowest director tick seen by
     * serverTick, and routeMs is the time of the first full route search. Only the default report
     * uses them.
     */
    private static double longestTick, routeMs;
    /**
     * The highest hordeCount seen after any director tick; step 90 checks it against the bounds of
     * one campaign wave.
     */
    private static volatile int maxHorde;
    /**
     * UUID of the frozen far-away infected placed at step 260, which step 340 looks up to prove it
     * was removed.
     */
    private static java.util.UUID distant;

    /**
     * The ServerLevel and overworld tests skip client-level and other-dimension ticks. The
     * nanoTime delta divided by 1_000_000.0 gives milliseconds, so 2,500,000 ns becomes 2.5 ms.
     * Any exception is kept in failure and clears runDirector, so the director stops rather than
     * failing again on every tick.
     */
    @SubscribeEvent
    public static void serverTick(LevelTickEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.directorOnly") || !runDirector
            || !(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        try {
            long started = System.nanoTime();
            CommonDirector.tick(level, CombatRuntime.participants(level));
            longestTick = Math.max(longestTick, (System.nanoTime() - started) / 1_000_000.0);
            maxHorde = Math.max(maxHorde, MapSavedData.get(level).configuration().getInt("hordeCount"));
        } catch (Exception error) {
            failure = error.toString();
            runDirector = false;
        }
    }

    /**
     * Advances one scripted step per call and returns true once the chosen script is done; the
     * argument is not used. The climb, ladder, path-load, common-climb and roof properties pass
     * the whole call to other verifiers before any state here is touched. The player-balance,
     * feature and bile modes only branch off from step 5, so the step 1 arena and session setup
     * runs for them too.
     */
    static boolean tick(int ignored) {
        if (Boolean.getBoolean("left2mine.climbQueueOnly")) return ClimbQueueVerification.tick();
        if (Boolean.getBoolean("left2mine.ladderNavigationOnly")) return LadderNavigationVerification.tick();
        if (Boolean.getBoolean("left2mine.specialClimbOnly")) return SpecialClimbVerification.tick();
        if (Boolean.getBoolean("left2mine.pathLoadOnly")) return InfectedPathVerification.tick();
        if (Boolean.getBoolean("left2mine.commonClimbOnly")) return CommonClimbVerification.tick();
        if (Boolean.getBoolean("left2mine.roofNavigationOnly")) return RoofNavigationVerification.tick();
        if (failure != null) throw new IllegalStateException(failure);
        // While a server task is outstanding the step does not advance. On the 600th consecutive
        // blocked call, ++waiting reaches 600, the check fails and the timeout is thrown.
        if (pending) {
            check(++waiting < 600, "Director server timeout");
            return false;
        }
        waiting = 0;
        int tick = ++ticks;
        Minecraft.getInstance();
        if (Boolean.getBoolean("left2mine.playerBalanceOnly") && tick >= 5)
            return PopulationVerification.tick(base, spawn);
        if (Boolean.getBoolean("left2mine.directorFeaturesOnly") && tick >= 5)
            return featureTick(tick);
        if (Boolean.getBoolean("left2mine.bileSpawnOnly") && tick >= 5)
            return bileTick(tick);
        if (tick == 1) server(player -> {
            ServerLevel level = player.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            // The base sits 60 blocks above the player, capped at 8 below the build limit. A
            // player at y 70 gives y 130, but a build limit of 100 would give y 92.
            base = player.blockPosition().atY(Math.min(player.blockPosition().getY() + 60, level.getMaxBuildHeight() - 8));
            spawn = base.offset(0, 0, 30);
            lane = base.offset(30, 0, 0);
            BlockPos seenZombie = base.offset(2, 0, 2);
            // Clears a 25 by 40 area (x -12..12, z -4..35) five blocks high over a stone floor.
            // Flag 2 sends the change to clients without neighbour updates.
            for (int x=-12;x<=12;x++) for (int z=-4;z<=35;z++) {
                level.setBlock(base.offset(x,-1,z), Blocks.STONE.defaultBlockState(), 2);
                for (int y=0;y<5;y++) level.setBlock(base.offset(x,y,z), Blocks.AIR.defaultBlockState(), 2);
            }
            // A 17-wide, 5-high stone wall at z 16 stands between base and spawn and leaves
            // 4-block gaps at x 9..12 and -12..-9, so any route must go round one end.
            for (int x=-8;x<=8;x++) for (int y=0;y<5;y++)
                level.setBlock(base.offset(x,y,16), Blocks.STONE.defaultBlockState(), 2);
            // Flag 3 adds neighbour updates for the marker blocks. The casts that follow expect
            // each placed block to carry a MapBlockEntity.
            level.setBlock(base.offset(-5,0,0), MapBlocks.BY_NAME.get("playerspawn").get().defaultBlockState(), 3);
            level.setBlock(spawn, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
            level.setBlock(seenZombie, MapBlocks.BY_NAME.get("zombiespawn").get().defaultBlockState(), 3);
            var parent = (MapBlockEntity) level.getBlockEntity(base.offset(-5,0,0));
            var child = (MapBlockEntity) level.getBlockEntity(spawn);
            var witnessed = (MapBlockEntity) level.getBlockEntity(seenZombie);
            // Links the horde node and the zombie node as children of the player-spawn node and
            // marks all three loaded. The parent is then recorded as the map spawn before the
            // session starts.
            MapAuthoring.link(level, parent, child);
            MapAuthoring.link(level, parent, witnessed);
            MapRuntime.loaded(parent); MapRuntime.loaded(child); MapRuntime.loaded(witnessed);
            MapSavedData.get(level).edit(data -> MapSavedData.putPosition(data, "spawn", parent.getBlockPos()));
            GameSessions.start(level, 2, false);
            player.teleportTo(level, base.getX()+0.5, base.getY(), base.getZ()+0.5, 0, 0);
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            // The zombie node is 2 blocks from the player and in view, so deactivating visible
            // nodes must add it to seenZombieSpawns.
            CombatRuntime.deactivateVisibleNodes(level, java.util.List.of(player));
            check(MapSavedData.get(level).positions("seenZombieSpawns").contains(seenZombie),
                "Actually viewed zombie node becomes a horde-location breadcrumb");
            // Turns the master director switch off before the routing checks. The main script
            // turns it back on only at step 435, and the spawns before then are forced by
            // commands.
            command(player, "left2mine director disable");
            check(!CombatRuntime.visible(level, spawn, java.util.List.of(player)), "Horde node hidden from player");
            // Times the route search for the report. A straight line would take about 30 nodes, so
            // more than 30 nodes shows the path went around the wall.
            long started = System.nanoTime();
            InfectedPaths.Result route = InfectedPaths.find(level, spawn, player.blockPosition());
            routeMs = (System.nanoTime() - started) / 1_000_000.0;
            check(route.reaches() && route.path().getNodeCount() > 30, "Route goes around occluding wall");
            // Builds a corridor one block wide, with a stone floor at y -1, side walls at x ±1 and
            // end caps at z 0 and 10. That leaves air only at x 0, z 1..9, y 0..2.
            for (int z=0;z<=10;z++) for (int x=-1;x<=1;x++) for (int y=-1;y<=2;y++)
                level.setBlock(lane.offset(x,y,z), (y==-1 || x!=0 || z==0 || z==10) ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), 2);
            // A no-path marker at z 5 must cut the only way from z 1 to z 9.
            level.setBlock(lane.offset(0,0,5), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 3);
            var blocked = InfectedPaths.find(level, lane.offset(0,0,1), lane.offset(0,0,9));
            check(!blocked.reaches(), "No-path marker blocks corridor");
            // The same start and goal as the timed search must still report a reach. A new goal
            // two blocks east must come back with searched false.
            check(InfectedPaths.find(level, spawn, player.blockPosition()).reaches(),
                "Repeated director checks reuse the verified route without another search");
            check(!InfectedPaths.find(level, spawn, player.blockPosition().east(2)).searched(),
                "Additional distinct full-route checks respect the shared search budget");
        });
        // Step 5 replaces the no-path marker with a two-block door, lower half and UPPER half.
        // First a wood game door must be routable, then the safe-room door must block the route.
        if (tick == 5) server(player -> {
            ServerLevel level = player.serverLevel();
            BlockState lowerWood = MapBlocks.BY_NAME.get("gamedoor1").get().defaultBlockState();
            level.setBlock(lane.offset(0,0,5), lowerWood, 3);
            level.setBlock(lane.offset(0,1,5), lowerWood.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            check(InfectedPaths.find(level, lane.offset(0,0,1), lane.offset(0,0,9)).reaches(),
                "Breakable wood door is routable");
            BlockState lowerIron = MapBlocks.BY_NAME.get("gamedoorsaferoom").get().defaultBlockState();
            level.setBlock(lane.offset(0,0,5), lowerIron, 3);
            level.setBlock(lane.offset(0,1,5), lowerIron.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            check(!InfectedPaths.find(level, lane.offset(0,0,1), lane.offset(0,0,9)).reaches(),
                "Closed iron game door blocks route");
        });
        // Forces a horde by command while the master switch is still off, and starts ticking the
        // director on the server.
        if (tick == 10) server(player -> { command(player, "left2mine director spawn horde"); runDirector = true; });
        // The warning sound must reach the client music state within five steps of the command.
        if (tick == 15) check(GameMusic.warning() != null
            && GameMusic.warning().getLocation().equals(CombatContent.HORDE_WARNING.get().getLocation()),
            "Horde warning reaches client music engine");
        // At step 35 no infected may exist yet.
        if (tick == 35) server(player -> check(mobs(player.serverLevel()).isEmpty(), "Warning waits forty server ticks"));
        // maxHorde must land between 8 and 17: large enough for a full wave, but too small for a
        // repeated one.
        if (tick == 90) server(player -> {
            check(maxHorde >= 8, "Normal campaign horde spawns eight plus queued lurkers");
            check(maxHorde <= 17, "One warning does not repeat waves while director disabled");
        });
        // Step 220 needs at least one infected within 6 blocks (squared distance under 36), all of
        // them in the panic role, and then checks the NBT round-trip.
        if (tick == 220) server(player -> {
            var mobs = mobs(player.serverLevel());
            check(mobs.stream().anyMatch(m -> m.distanceToSqr(player) < 36), "Real infected navigate around wall to player");
            check(mobs.stream().allMatch(CommonInfected::panic), "Horde role synchronized and retained");
            // Round-trips the first infected through NBT to prove the panic and managed flags are
            // saved. It assumes the horde is not empty, which the anyMatch check above already needs.
            net.minecraft.nbt.CompoundTag saved = mobs.getFirst().saveWithoutId(new net.minecraft.nbt.CompoundTag());
            CommonInfected restored = new CommonInfected(CombatContent.COMMON.get(), player.serverLevel());
            restored.load(saved);
            check(restored.panic() && restored.managed(), "Panic role survives NBT reload");
            // Halts the director before cleanup and recount so hordeCount can be checked at zero.
            // The lurking and music fields are then reset, so the delayed panic starts from a
            // known state.
            runDirector = false;
            CombatRuntime.cleanup(player.serverLevel());
            CommonDirector.recount(player.serverLevel());
            check(MapSavedData.get(player.serverLevel()).configuration().getInt("hordeCount") == 0,
                "Cleanup cannot leave population counters stuck");
            MapSavedData.get(player.serverLevel()).edit(data -> {
                data.putInt("lurkingCount", 0); data.remove("hordeMusicUntil");
            });
            // After panicstart with arguments 1 and 10, inPanicEvent must still be false. Step 255
            // then expects no warning sting, and step 260 expects a finished wave.
            command(player, "left2mine panicstart 1 10");
            check(!MapSavedData.get(player.serverLevel()).configuration().getBoolean("inPanicEvent"),
                "Delayed panic does not begin immediately");
            runDirector = true;
        });
        if (tick == 255) check(GameMusic.warning() == null, "Panic waves do not replay the incoming warning sting");
        // After the wave, panicstop and cleanup clear the area, and lurkingCount and hordeList are
        // emptied. Any credit seen at step 340 can then come only from the next mob.
        if (tick == 260) server(player -> {
            var data = MapSavedData.get(player.serverLevel()).configuration();
            check(!data.getBoolean("inPanicEvent") && data.getInt("panicWavesLeft") == 0,
                "One finite panic wave completes");
            command(player, "left2mine panicstop");
            runDirector = false;
            CombatRuntime.cleanup(player.serverLevel());
            MapSavedData.get(player.serverLevel()).edit(tag -> {
                tag.putInt("lurkingCount", 0); MapSavedData.putPositions(tag, "hordeList", java.util.List.of());
            });
            // Places a panic infected with no AI and no gravity 150 blocks in +z from base, well
            // past the floor that ends at z 35. It hangs in place far from the player until the
            // director removes it.
            CommonInfected distantMob = new CommonInfected(CombatContent.COMMON.get(), player.serverLevel());
            distantMob.setPanic(true);
            distantMob.setNoAi(true);
            distantMob.setNoGravity(true);
            distantMob.setPos(base.getX()+0.5, base.getY(), base.getZ()+150.5);
            player.serverLevel().addFreshEntity(distantMob);
            distant = distantMob.getUUID();
            runDirector = true;
        });
        // Step 340 expects the far infected to be gone and exactly one lurking credit returned. It
        // then stops the session and checks that the delayed panic was cleared.
        if (tick == 340) server(player -> {
            check(player.serverLevel().getEntity(distant) == null, "Unseen distant infected recycled");
            check(MapSavedData.get(player.serverLevel()).configuration().getInt("lurkingCount") == 1,
                "Recycled horde returns exactly one lurking credit");
            runDirector = false;
            command(player, "left2mine stop");
            check(MapSavedData.get(player.serverLevel()).configuration().getLong("panicDelay") == 0,
                "Session stop clears delayed event");
        });
        // Step 345 checks the fixed tables for difficulties 1 to 4; for example, d 3 must give
        // campaign size 10, panic size 8 and panic interval 160. It then turns the parent node
        // into a survival spawn, links the horde node to it and starts survival.
        if (tick == 345) server(player -> {
            ServerLevel level = player.serverLevel();
            for (int d=1;d<=4;d++) {
                check(CommonDirector.hordeSize(d,false) == new int[]{5,8,10,12}[d-1], "Released campaign sizes");
                check(CommonDirector.hordeSize(d,true) == new int[]{2,5,8,12}[d-1], "Released panic sizes");
                check(CommonDirector.interval(d,true) == new int[]{200,180,160,140}[d-1], "Released panic intervals");
            }
            BlockPos parentPos = base.offset(-5,0,0);
            level.setBlock(parentPos, MapBlocks.BY_NAME.get("survivalspawn").get().defaultBlockState(), 3);
            var parent = (MapBlockEntity) level.getBlockEntity(parentPos);
            MapRuntime.loaded(parent); MapAuthoring.link(level, parent, (MapBlockEntity) level.getBlockEntity(spawn));
            MapSavedData.get(level).edit(data -> MapSavedData.putPosition(data, "survivalspawn", parentPos));
            command(player, "left2mine start survival");
            player.teleportTo(level, base.getX()+0.5, base.getY(), base.getZ()+0.5, 0, 0);
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            runDirector = true;
        });
        // Survival must spawn nothing before its trigger, and panicstart then acts as that
        // trigger.
        if (tick == 360) server(player -> { check(mobs(player.serverLevel()).isEmpty(), "Survival preparation spawns no infected"); command(player, "left2mine panicstart"); });
        // Step 400 expects the first wave, then clears it, drops the ready flag and sets
        // lastPanicTime 181 ticks back. The next wave must then come from the schedule rather than
        // from the flag.
        if (tick == 400) server(player -> {
            ServerLevel level = player.serverLevel();
            check(mobs(level).size() >= 5, "Survival trigger starts first horde");
            runDirector = false; CombatRuntime.cleanup(level);
            MapSavedData data = MapSavedData.get(level);
            data.edit(d -> {d.putBoolean("readyToPanic", false); d.putInt("lurkingCount", 0); d.putLong("lastPanicTime", level.getGameTime()-181);});
            runDirector = true;
        });
        if (tick == 420) server(player -> {
            ServerLevel level = player.serverLevel();
            check(mobs(level).size() >= 5, "Survival schedules repeated panic waves");
            runDirector = false; CombatRuntime.cleanup(level);
            MapSavedData data = MapSavedData.get(level);
            data.edit(d -> {d.putBoolean("readyToPanic", true); d.putInt("lurkingCount", 0);});
            // Fills the horde cap by hand with 45 frozen panic infected in a 9 by 5 grid, at x = i
            // % 9 - 4 and z = i / 9 + 2; for example, i 10 lands at x -3, z 3. readyToPanic is
            // true, so only the cap should stop another wave.
            for (int i=0;i<45;i++) {
                CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(), level);
                mob.setPanic(true); mob.setNoAi(true);
                mob.setPos(base.getX()-4+i%9, base.getY(), base.getZ()+2+i/9);
                level.addFreshEntity(mob);
            }
            runDirector = true;
        });
        // Step 435 requires the count to still be exactly 45, then clears the field before testing
        // pause handling.
        if (tick == 435) server(player -> {
            ServerLevel level = player.serverLevel();
            check(mobs(level).size() == 45, "Existing forty-five horde cap blocks another wave");
            runDirector = false; CombatRuntime.cleanup(level);
            MapSavedData data = MapSavedData.get(level);
            command(player, "left2mine director disable");
            // Pretends the director was paused 500 ticks ago, with the last panic 20 ticks before
            // that. Enabling must shift lastPanicTime by the 500 paused ticks, from now minus 520
            // to now minus 20, and a second enable must leave it unchanged.
            long pausedAt = level.getGameTime() - 500;
            data.edit(d -> {d.putLong("pauseTime", pausedAt); d.putLong("lastPanicTime", pausedAt - 20);});
            command(player, "left2mine director enable");
            check(data.configuration().getLong("lastPanicTime") == level.getGameTime() - 20,
                "Enable shifts timers instead of catching up paused time");
            long shifted = data.configuration().getLong("lastPanicTime");
            command(player, "left2mine director enable");
            check(data.configuration().getLong("lastPanicTime") == shifted, "Repeated enable does not shift timers twice");
            // Queues each special kind and then disables it. Afterwards the special queue must be
            // empty while the master switch stays on.
            for (SpecialKind kind : SpecialKind.values()) {
                SpecialDirector.queue(level, kind.id());
                command(player, "left2mine director disable " + kind.id());
                check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"), kind.id()), "Individual disable: " + kind.id());
            }
            check(data.configuration().getList("lurkingSpecialList",10).isEmpty(), "Disabled specials removed from queue");
            check(data.configuration().getBoolean("directorEnabled"), "Individual disable leaves master enabled");
            // Sets up a pending horde (ready flag, 8 lurkers, warning due next tick), which
            // disabling the horde feature must clear.
            data.edit(d -> {d.putBoolean("readyToPanic", true); d.putInt("lurkingCount", 8); d.putLong("panicWarnTime", level.getGameTime()+1);});
            command(player, "left2mine director disable horde");
            check(!data.configuration().getBoolean("readyToPanic") && data.configuration().getInt("lurkingCount") == 0,
                "Horde disable clears pending spawns");
            // With the boss and special timers zeroed and the tank disabled, one direct
            // SpecialDirector tick must queue nothing.
            data.edit(d -> {d.putBoolean("readyToPanic", true); d.putLong("lastBossTime",0); d.putLong("lastSpecialTime",0);});
            SpecialDirector.tick(level, java.util.List.of(player));
            check(data.configuration().getList("lurkingSpecialList",10).isEmpty(), "Survival cannot queue disabled tank");
            runDirector = true;
        });
        // Step 460 expects no infected despite the forced ready flag. It then re-enables the horde
        // and every special except the tank, so available(tag, false) must return 6 kinds and
        // available(tag, true) exactly WITCH.
        if (tick == 460) server(player -> {
            check(mobs(player.serverLevel()).isEmpty(), "Disabled horde blocks even forced pending wave");
            command(player, "left2mine director enable horde");
            for (SpecialKind kind : SpecialKind.values())
                if (kind != SpecialKind.TANK) command(player, "left2mine director enable " + kind.id());
            var tag = MapSavedData.get(player.serverLevel()).fields("disabledDirectorFeatures");
            check(DirectorFeatures.available(tag,false).size() == 6 && DirectorFeatures.available(tag,true).equals(java.util.List.of(SpecialKind.WITCH)),
                "Enable restores only requested kinds");
        });
        // Step 485: restart must clear the director queues and the seen-zombie trail but keep the
        // tank exclusion. That exclusion is then lifted before the session stops.
        if (tick == 485) server(player -> {
            check(!mobs(player.serverLevel()).isEmpty(), "Re-enabled horde spawns normally");
            runDirector = false;
            MapSavedData data = MapSavedData.get(player.serverLevel());
            command(player, "left2mine restart");
            check(data.configuration().getInt("lurkingCount") == 0 && !data.configuration().getBoolean("readyToPanic"),
                "Restart clears director queues");
            check(data.positions("seenZombieSpawns").isEmpty(),
                "Restart clears the previous leg's seen-zombie trail");
            check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"), "tank"), "Feature exclusions survive restart");
            command(player, "left2mine director enable tank");
            command(player, "left2mine stop");
        });
        // The main script ends once ticks reaches 490, five steps after its last scripted check.
        return ticks >= 490;
    }

    /**
     * Runs the feature-switch subset from step 5 to step 85, reusing the arena and session made at
     * step 1. Step 5 first turns the master switch on, because step 1 turned it off.
     */
    private static boolean featureTick(int tick) {
        if (tick == 5) server(player -> {
            ServerLevel level = player.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            command(player, "left2mine director enable");
            for (SpecialKind kind : SpecialKind.values()) {
                SpecialDirector.queue(level, kind.id());
                command(player, "left2mine director disable " + kind.id());
                check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"), kind.id()),
                    "Disable command: " + kind.id());
            }
            check(data.configuration().getList("lurkingSpecialList", 10).isEmpty(), "Disabled queue entries canceled");
            check(data.configuration().getBoolean("directorEnabled"), "Feature disable preserves master");
            data.edit(d -> {d.putBoolean("readyToPanic",true); d.putInt("lurkingCount",8); d.putLong("panicWarnTime",level.getGameTime()+1);});
            command(player,"left2mine director disable horde");
            check(!data.configuration().getBoolean("readyToPanic") && data.configuration().getInt("lurkingCount")==0
                && data.configuration().getLong("panicWarnTime")==0, "Horde pending work canceled");
            // Fakes an active survival panic with zeroed boss and special timers. One direct
            // SpecialDirector tick must then leave the special queue empty, and survivalInGame is
            // cleared again straight after.
            data.edit(d -> {d.putBoolean("readyToPanic",true); d.putBoolean("inPanicEvent",true); d.putBoolean("survivalInGame",true); d.putBoolean("survivalStarted",true); d.putLong("lastBossTime",0); d.putLong("lastSpecialTime",0);});
            SpecialDirector.tick(level, java.util.List.of(player));
            check(data.configuration().getList("lurkingSpecialList", 10).isEmpty(), "Survival cannot queue disabled tank");
            data.edit(d -> d.putBoolean("survivalInGame", false));
            runDirector = true;
        });
        // Step 40 expects no infected despite the pending wave, then lifts every exclusion except
        // the tank's.
        if (tick == 40) server(player -> {
            check(mobs(player.serverLevel()).isEmpty(), "Disabled horde blocks forced pending wave");
            command(player, "left2mine director enable horde");
            for (SpecialKind kind : SpecialKind.values()) if (kind != SpecialKind.TANK)
                command(player, "left2mine director enable " + kind.id());
            var tag = MapSavedData.get(player.serverLevel()).fields("disabledDirectorFeatures");
            check(DirectorFeatures.available(tag,false).size()==6 && DirectorFeatures.available(tag,true).equals(java.util.List.of(SpecialKind.WITCH)),
                "Only requested exclusions lifted");
        });
        // Step 80: a master disable and enable, and then a restart, must each keep the tank
        // exclusion. After the stop, a witch exclusion must still be settable with no game
        // running, and it is undone at once.
        if (tick == 80) server(player -> {
            check(!mobs(player.serverLevel()).isEmpty(), "Re-enabled horde produces real infected");
            runDirector = false;
            MapSavedData data = MapSavedData.get(player.serverLevel());
            command(player, "left2mine director disable");
            command(player, "left2mine director enable");
            check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"),"tank"), "Master enable preserves exclusions");
            command(player, "left2mine restart");
            check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"),"tank"), "Restart preserves exclusions");
            command(player,"left2mine director enable tank");
            command(player,"left2mine stop");
            command(player,"left2mine director disable witch");
            check(!DirectorFeatures.enabled(data.fields("disabledDirectorFeatures"),"witch"), "Can configure before a game");
            command(player,"left2mine director enable witch");
        });
        return tick >= 85;
    }

    /**
     * Runs the bile subset from step 5 to step 145, with the master switch still off from step 1.
     */
    private static boolean bileTick(int tick) {
        if (tick == 5) server(player -> {
            ServerLevel level = player.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            check(mobs(level).isEmpty(), "Bile starts without existing infected");
            // Forces the pacing record into a 30-second RELAX phase with the cadence already
            // seeded, and bumps sessionGeneration, so the fixture starts outside full threat.
            data.edit(tag -> {
                var pace = tag.getCompound("directorPacing");
                pace.putString("phase", "RELAX"); pace.putInt("secondsLeft", 30);
                pace.putBoolean("cadenceSeeded", true); tag.put("directorPacing", pace);
                tag.putLong("sessionGeneration", tag.getLong("sessionGeneration") + 1);
            });
            check(!DirectorPacing.fullThreat(level), "Fixture starts in Director Relax");
            command(player, "left2mine director disable horde");
            // After the horde feature is disabled, applies bile for 13 seconds at amplifier 0 with
            // particles hidden. No lurking credit may appear straight away.
            command(player, "effect give @s left2mine:puked 13 0 true");
            check(player.hasEffect(SpecialContent.BILE), "Command applied bile to player");
            check(data.intValue("lurkingCount") == 0, "Bile has no immediate credit batch");
            runDirector = true;
        });
        // Step 60: the director must still be in Relax, infected must exist and fewer than 4
        // credits may remain. Bile is then removed, the infected are cleared and 2 credits are
        // planted for the next check.
        if (tick == 60) server(player -> {
            ServerLevel level = player.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            check(!DirectorPacing.fullThreat(level), "Director remained in Relax");
            check(!mobs(level).isEmpty(), "Bile spawned real infected with the horde Director disabled");
            check(data.intValue("lurkingCount") < 4, "Bile reinforcement credits were spent");
            runDirector = false;
            player.removeEffect(SpecialContent.BILE);
            CombatRuntime.cleanup(level);
            data.edit(tag -> tag.putInt("lurkingCount", 2));
            runDirector = true;
        });
        // Step 80: with bile gone, the 2 planted credits must be untouched and no infected
        // spawned. Then a Boomer 1.5 blocks in +z from the player is killed by a 1000-point
        // generic kill, and its death must bile the player.
        if (tick == 80) server(player -> {
            ServerLevel level = player.serverLevel();
            MapSavedData data = MapSavedData.get(level);
            check(mobs(level).isEmpty() && data.intValue("lurkingCount") == 2,
                "Ambient lurking credits remain paused in Relax after bile ends");
            runDirector = false;
            data.edit(tag -> tag.putInt("lurkingCount", 0));
            var type = SpecialContent.TYPES.get(SpecialKind.BOOMER);
            SpecialInfected boomer = new SpecialInfected(type.get(), level, SpecialKind.BOOMER);
            boomer.setPos(player.position().add(0, 0, 1.5));
            level.addFreshEntity(boomer);
            check(boomer.hurt(level.damageSources().genericKill(), 1000), "Custom Boomer can be killed in campaign");
            check(player.hasEffect(SpecialContent.BILE), "Custom Boomer death biled player");
            // Zeroes the player's velocity and returns them to the base point before the director
            // resumes.
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            runDirector = true;
        });
        if (tick == 140) server(player -> {
            check(!mobs(player.serverLevel()).isEmpty(), "Custom Boomer bile spawned infected with the Director disabled");
            runDirector = false;
            player.removeEffect(SpecialContent.BILE);
            command(player, "left2mine stop");
        });
        return tick >= 145;
    }

    /**
     * Gathers only CommonInfected instances that are still alive, from every entity the level
     * reports.
     */
    private static java.util.List<CommonInfected> mobs(ServerLevel level) {
        java.util.ArrayList<CommonInfected> list = new java.util.ArrayList<>();
        for (var entity : level.getAllEntities())
            if (entity instanceof CommonInfected mob && mob.isAlive()) list.add(mob);
        return list;
    }

    /**
     * Runs the command as the player at permission level 4 and treats a result of 0 or less as
     * failure. A syntax error is rethrown unchecked, so the surrounding server task records it.
     */
    private static void command(ServerPlayer player, String command) {
        try {
            check(player.getServer().getCommands().getDispatcher().execute(command,
                player.createCommandSourceStack().withPermission(4)) > 0, "Command: " + command);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Runs task on the integrated server thread and keeps pending raised until it ends. The player
     * is looked up again by UUID there, so the task gets the server-side player. Any exception,
     * including a failed check, becomes failure, and pending clears in finally so tick does not
     * sit out its 600-call timeout. This needs a singleplayer world with a local player.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> task) {
        Minecraft mc = Minecraft.getInstance();
        var playerId = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(playerId)); }
            catch (Exception error) { failure = error.toString(); }
            finally { pending = false; }
        });
    }

    /**
     * A failed check throws with its message. Inside a server task this ends up in failure; on the
     * client thread it propagates out of tick.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Picks the summary for the property that chose the script. The default line adds the measured
     * route time, the slowest director tick and the peak horde count.
     */
    static String report() {
        if (Boolean.getBoolean("left2mine.climbQueueOnly")) return ClimbQueueVerification.report();
        if (Boolean.getBoolean("left2mine.ladderNavigationOnly")) return LadderNavigationVerification.report();
        if (Boolean.getBoolean("left2mine.specialClimbOnly")) return SpecialClimbVerification.report();
        if (Boolean.getBoolean("left2mine.pathLoadOnly")) return InfectedPathVerification.report();
        if (Boolean.getBoolean("left2mine.commonClimbOnly")) return CommonClimbVerification.report();
        if (Boolean.getBoolean("left2mine.playerBalanceOnly")) return PopulationVerification.report();
        if (Boolean.getBoolean("left2mine.bileSpawnOnly")) return "PASS: Command bile and a custom Boomer both spawn real infected with master and horde Directors disabled during Relax; ordinary lurking credits remain paused after bile ends.\n";
        if (Boolean.getBoolean("left2mine.directorFeaturesOnly")) return "PASS: All special/boss/horde disable and enable commands, queue cancellation, survival Tank exclusion, forced horde suppression, real horde re-enable, master independence, restart persistence and pre-game configuration.";
        if (Boolean.getBoolean("left2mine.roofNavigationOnly")) return RoofNavigationVerification.report();
        return "PASS: Hidden complete route, no-path/wood/iron door rules, bounded searches, warning sound/delay, campaign horde counts, real movement around wall, panic NBT, finite delayed wave, distant recycling credit, survival preparation/repeated waves, all difficulty sizes/intervals, 45-horde cap, pause/repeated-enable, individual special/boss/horde switches, queue cancellation, horde re-enable, persistent exclusions and restart/stop cleanup. Route="
            + routeMs + " ms; maximum director tick=" + longestTick + " ms; max horde=" + maxHorde + ".\n";
    }
}
