/*
 * Runs a scripted check of how infected find their way to a survivor crouched at the edge of a
 * roof, one step per client tick. Each step that does work hands a closure to the integrated
 * server through server(). While that closure is pending, tick does not advance. A failure
 * recorded on the server thread is thrown from the next tick. The script builds a floating stone
 * roof at base and runs several checks. It first tests path queries at each edge, on a half slab,
 * over open air and across a no-path strip. It then lets a live common attack the survivor, and
 * drives survival horde spawns, special spawns and recycling. Each pass is added to RESULTS and
 * written to a report file. tick returns true once step 88 is past.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.bot.BotRoster;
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
import net.alnolia.left2mine.session.SpecialDirector;
import net.alnolia.left2mine.survival.SurvivorState;

final class LedgeNavigationVerification {
    private static final StringBuilder RESULTS = new StringBuilder();
    /**
     * pending and failure are written on the server thread and read on the client thread, hence
     * volatile. The other static fields are used only inside server closures, apart from ticks.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    private static int ticks;
    private static BlockPos base;
    private static BlockPos spawn;
    /**
     * Stored at step 8 and inspected at step 65, so it has to outlive the closure that spawned it.
     */
    private static CommonInfected attacker;
    private static boolean spawned;

    static boolean tick() {
        // Rethrowing here turns a server-side exception or failed check into a failure of the
        // client-driven run.
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        int step = ++ticks;
        if (step == 1) server(player -> {
            ServerLevel level = player.serverLevel();
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            SurvivorState.clear(player);
            MapSavedData.get(level).edit(tag -> {
                tag.putBoolean("inGame", false);
                tag.putInt("difficulty", 2);
            });
            // base sits 35 blocks above the player, but never less than 80 below the build limit,
            // so the box above it fits.
            base = player.blockPosition().atY(Math.min(
                    player.blockPosition().getY() + 35, level.getMaxBuildHeight() - 80));
            // Clears a box to air except for a stone roof at y-1: x from -8 to 0 and z from -24 to
            // 0, which is 9 by 25 blocks. Flag 2 sends the changes to clients without neighbour
            // updates.
            for (int x = -12; x <= 5; x++)
                for (int z = -28; z <= 5; z++)
                    for (int y = -5; y <= 4; y++)
                        level.setBlock(base.offset(x, y, z),
                                y == -1 && x >= -8 && x <= 0 && z >= -24 && z <= 0
                                        ? Blocks.STONE.defaultBlockState()
                                        : Blocks.AIR.defaultBlockState(),
                                2);
            player.setGameMode(GameType.ADVENTURE);
            // Damage is left on so that step 65 can detect a real melee hit.
            player.getAbilities().invulnerable = false;
            player.onUpdateAbilities();
            player.setHealth(20);
            // At x = 1.22, the player's 0.6-wide box spans 0.92 to 1.52, so it still overlaps the
            // roof block (0 to 1) by 0.08 while the player's centre hangs over air.
            place(player, 1.22, 0, -1.5);
        });
        if (step == 8) server(player -> {
            CommonInfected probe = new CommonInfected(CombatContent.COMMON.get(), player.level());
            probe.setPos(base.getX() - 3.5, base.getY(), base.getZ() - 12.5);
            probe.setOnGround(true);
            probe.setTarget(player);
            // Offsets over each of the four edges and the south-east corner. Each one keeps the
            // box slightly on the roof in the same way as x = 1.22.
            double[][] positions = {
                    {1.22, 0, -1.5},
                    {-8.22, 0, -1.5},
                    {-3.5, 0, -24.22},
                    {-3.5, 0, 1.22},
                    {1.2, 0, 1.2}
            };
            for (double[] edge : positions) {
                place(player, edge[0], edge[1], edge[2]);
                InfectedPaths.clear(player.serverLevel());
                // The block holding the survivor's centre is air, so a direct block search has to
                // fail. The navigation check that follows must still succeed by routing to the
                // supported edge.
                check(!InfectedPaths.find(player.serverLevel(), probe.blockPosition(), player.blockPosition())
                        .reaches(), "Centre block is unreachable in edge fixture");
                InfectedPaths.clear(player.serverLevel());
                probe = freshProbe(player);
                Path path = probe.getNavigation().createPath(player, 0);
                check(path != null && path.canReach(), "Common routes to supported roof edge "
                        + edge[0] + "," + edge[2]);
                // A Boomer special starts from the same spot and has to reach the same edge.
                SpecialInfected special = SpecialContent.TYPES.get(SpecialKind.BOOMER)
                        .get().create(player.level());
                InfectedPaths.clear(player.serverLevel());
                special.setPos(probe.position());
                special.setOnGround(true);
                special.setTarget(player);
                path = special.getNavigation().createPath(player, 0);
                check(path != null && path.canReach(), "Special routes to supported roof edge");
            }

            // Swaps the corner block for a smooth stone slab and lowers the survivor by half a
            // block onto it.
            player.level().setBlock(base.offset(0, -1, 0),
                    Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), 2);
            place(player, 1.2, -0.5, 1.2);
            InfectedPaths.clear(player.serverLevel());
            probe = freshProbe(player);
            Path slab = probe.getNavigation().createPath(player, 0);
            check(slab != null && slab.canReach(),
                    "Half-slab corner has a reachable supported endpoint");
            player.level().setBlock(base.offset(0, -1, 0), Blocks.STONE.defaultBlockState(), 2);
            // At x = 2.2 the box spans 1.9 to 2.5 and touches no roof block, so no path may reach
            // it.
            place(player, 2.2, 0, -1.5);
            InfectedPaths.clear(player.serverLevel());
            probe = freshProbe(player);
            Path gap = probe.getNavigation().createPath(player, 0);
            check(gap == null || !gap.canReach(),
                    "Unsupported air is not projected onto nearby roofs");
            place(player, 1.22, 0, -1.5);
            // The strip spans the whole roof width at z = -6, between the probe at z -12.5 and the
            // survivor at z -1.5.
            for (int x = -8; x <= 0; x++)
                player.level().setBlock(base.offset(x, 0, -6), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 2);
            InfectedPaths.clear(player.serverLevel());
            probe = freshProbe(player);
            Path blocked = probe.getNavigation().createPath(player, 0);
            check(blocked == null || !blocked.canReach(),
                    "No-path strip still blocks a route to the ledge");

            for (int x = -8; x <= 0; x++)
                player.level().setBlock(base.offset(x, 0, -6), Blocks.AIR.defaultBlockState(), 2);
            // Unlike the probes, this common is added to the world, so it acts on its own through
            // steps 9 to 64 before step 65 judges it.
            attacker = new CommonInfected(CombatContent.COMMON.get(), player.level());
            attacker.setPos(base.getX() - 2.5, base.getY(), base.getZ() - 1.5);
            attacker.setOnGround(true);
            player.serverLevel().addFreshEntity(attacker);
        });
        if (step == 65) server(player -> {
            check(attacker.getTarget() == player,
                    "Idle common acquires survivor crouched over the edge");
            check(player.getHealth() < 20,
                    "Common walks to the edge and lands a real melee hit");
            // Checks that the attacker is still on the ground at roof level, within 0.1 of base's
            // y.
            check(attacker.onGround() && Math.abs(attacker.getY() - base.getY()) < .1,
                    "Attacker remains on the roof");
            attacker.discard();

            player.setHealth(20);
            // From here on the survivor is invulnerable, so the spawn tests cannot kill them.
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            spawn = base.offset(-5, 0, -23);
            player.level().setBlock(spawn,
                    MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
            // A four-high wall at z = -12, running from x = -8 to -2, stands between the horde
            // spawn at z -23 and the survivor at z -1.5. This hides the spawn while leaving x -1
            // and 0 open.
            for (int x = -8; x <= -2; x++)
                for (int y = 0; y < 4; y++)
                    player.level().setBlock(base.offset(x, y, -12),
                            Blocks.STONE.defaultBlockState(), 2);
            check(!CombatRuntime.visible(player.serverLevel(), spawn, List.of(player)),
                    "Survival spawn is hidden behind a wall");
            // Marks a running survival game that is already in a panic event, with the horde list
            // holding only the hidden spawn.
            MapSavedData.get(player.serverLevel()).edit(tag -> {
                tag.putBoolean("inGame", true);
                tag.putInt("gameSeed", 917);
                tag.putBoolean("survivalInGame", true);
                tag.putBoolean("survivalStarted", true);
                tag.putBoolean("directorEnabled", false);
                tag.putBoolean("readyToPanic", true);
                tag.putBoolean("inPanicEvent", true);
                tag.putInt("lurkingCount", 0);
                tag.putLong("panicDelay", 0L);
                tag.putLong("panicWarnTime", 0L);
                MapSavedData.putPositions(tag, "hordeList", List.of(spawn));
            });
        });
        // Steps 66 to 74 each run a director tick. spawned stays true once any common shows up
        // within 40 blocks of base.
        if (step >= 66 && step <= 74) server(player -> {
            InfectedPaths.clear(player.serverLevel());
            CommonDirector.tick(player.serverLevel(), List.of(player));
            if (!player.serverLevel().getEntitiesOfClass(CommonInfected.class,
                    new AABB(base).inflate(40)).isEmpty())
                spawned = true;
        });
        if (step == 75) server(player -> {
            check(spawned, "Survival horde spawns for a survivor hanging over the roof edge");
            CombatRuntime.cleanup(player.serverLevel());
            MapSavedData data = MapSavedData.get(player.serverLevel());
            data.edit(tag -> {
                tag.putBoolean("readyToPanic", false);
                tag.putInt("lurkingCount", 0);
                tag.remove("lurkingSpecialList");
            });
            SpecialDirector.queue(player.serverLevel(), "boomer");
        });
        // Each special that spawns is frozen with no AI, so it stays where it was spawned until
        // step 85 inspects it.
        if (step >= 76 && step <= 84) server(player -> {
            InfectedPaths.clear(player.serverLevel());
            SpecialDirector.tick(player.serverLevel(), List.of(player));
            player.serverLevel().getEntitiesOfClass(SpecialInfected.class,
                            new AABB(base).inflate(40))
                    .forEach(mob -> mob.setNoAi(true));
        });
        if (step == 85) server(player -> {
            MapSavedData data = MapSavedData.get(player.serverLevel());
            List<SpecialInfected> specials = player.serverLevel().getEntitiesOfClass(
                    SpecialInfected.class, new AABB(base).inflate(40));
            check(specials.size() == 1, "Survival special also spawns for the edge survivor");
            SpecialInfected special = specials.getFirst();
            special.setNoAi(true);
            special.setTarget(player);
            // Sets the special's tickCount to recycleCheck() before a director tick. This lets the
            // check show that a hidden special chasing the survivor is kept.
            special.tickCount = special.recycleCheck();
            check(!special.visibleTo(player), "Special recycling fixture is hidden from the survivor");
            InfectedPaths.clear(player.serverLevel());
            SpecialDirector.tick(player.serverLevel(), List.of(player));
            check(!special.isRemoved(), "Hidden pursuing special is not recycled as unreachable");

            // The same recycling check for a panicking common placed at the hidden spawn.
            CommonInfected common = new CommonInfected(CombatContent.COMMON.get(), player.level());
            common.setPos(spawn.getCenter());
            common.setNoAi(true);
            common.setTarget(player);
            common.setPanic(true);
            player.serverLevel().addFreshEntity(common);
            common.tickCount = common.recycleCheck();
            InfectedPaths.clear(player.serverLevel());
            CommonDirector.tick(player.serverLevel(), List.of(player));
            check(!common.isRemoved(), "Hidden pursuing common is not recycled as unreachable");

            // Clears entities and game flags, then stands the survivor up at the middle of the
            // roof. Steps 86 to 88 do nothing before tick reports completion.
            CombatRuntime.cleanup(player.serverLevel());
            data.edit(tag -> {
                tag.putBoolean("inGame", false);
                tag.putBoolean("survivalInGame", false);
                tag.putBoolean("survivalStarted", false);
            });
            place(player, -3.5, 0, -1.5);
            player.setShiftKeyDown(false);
            player.setPose(Pose.STANDING);
        });
        return step > 88;
    }

    private static CommonInfected freshProbe(ServerPlayer player) {
        CommonInfected probe = new CommonInfected(
                CombatContent.COMMON.get(), player.level());
        probe.setPos(base.getX() - 3.5, base.getY(), base.getZ() - 12.5);
        probe.setOnGround(true);
        probe.setTarget(player);
        return probe;
    }

    /**
     * Offsets are relative to base. Every placement leaves the survivor crouched, on the ground
     * and facing yaw 180.
     */
    private static void place(ServerPlayer player, double x, double y, double z) {
        player.teleportTo(player.serverLevel(), base.getX() + x, base.getY() + y,
                base.getZ() + z, 180, 0);
        player.setShiftKeyDown(true);
        player.setPose(Pose.CROUCHING);
        player.setOnGround(true);
    }

    /**
     * The player is looked up again by UUID on the server's player list, so the closure gets the
     * server-side player. The finally block clears pending even when the action throws.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception ex) {
                failure = ex.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * Rewrites the whole accumulated list on each pass, to a file named ledge-checks.txt beside
     * the path given by the left2mine.combatClientReport system property.
     */
    private static void check(boolean pass, String name) {
        if (!pass) throw new IllegalStateException(name);
        RESULTS.append("PASS: ").append(name).append('\n');
        try {
            Files.writeString(
                    java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                            .resolveSibling("ledge-checks.txt"),
                    RESULTS.toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static String report() {
        return RESULTS.toString();
    }

    private LedgeNavigationVerification() {
    }
}
