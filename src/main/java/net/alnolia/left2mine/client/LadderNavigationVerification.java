/*
 * Runs a tick-by-tick climbing test for infected mobs in a singleplayer world, first with a ladder
 * shaft (kind 0) and then with vines (kind 1). Each call to tick() advances a step counter, and at
 * fixed steps it hands work to the integrated server through server(). That sets pending, so later
 * client calls return early until the server task ends. An exception on the server thread is saved
 * in failure and rethrown on the next client call. check() collects passing assertions in results
 * and writes them to checks.txt next to the left2mine.combatClientReport path.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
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

final class LadderNavigationVerification {
    /**
     * Set while a server task is queued; tick() does nothing until the task clears it, so two
     * scenario steps never overlap.
     */
    private static volatile boolean pending;
    /**
     * Holds the text of an exception caught on the server thread; it is volatile because the
     * server thread writes it and the client thread reads it.
     */
    private static volatile String failure;
    // kind 0 runs the scenario with a ladder, kind 1 with vines
    private static int tick, kind, hits;
    /**
     * base is chosen once, at the player's position lifted to Y 150, and kept for the vine run, so
     * both kinds build in the same spot.
     */
    private static BlockPos base, spawn;
    private static CommonInfected common;
    private static SpecialInfected special;
    /**
     * climbed latches true once the tracked mob is seen climbing within a window; spawned latches
     * once any common infected is found near base.
     */
    private static boolean climbed, spawned;
    /**
     * Gathers passes across both kinds and is never cleared, so the final report covers ladder and
     * vine.
     */
    private static final StringBuilder results = new StringBuilder();

    /**
     * Returns true only once both kinds have finished; while waiting on the server, or
     * mid-scenario, it returns false.
     */
    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (pending) {
            return false;
        }
        if (kind == 2) {
            return true;
        }
        // The step counter only moves when no server task is pending, so step numbers count
        // handled calls, not client frames.
        int t = ++tick;
        Minecraft mc = Minecraft.getInstance();

        // Step 1 resets combat, bots, survivor and session flags, then builds the arena and checks
        // routing before any mob moves.
        if (t == 1) {
            server(p -> {
                ServerLevel level = p.serverLevel();
                CombatRuntime.cleanup(level);
                BotRoster.clear(level);
                SurvivorState.clear(p);
                MapSavedData.get(level).edit(tag -> {
                    tag.putBoolean("inGame", false);
                    tag.putBoolean("survivalStarted", false);
                });
                if (base == null) {
                    base = p.blockPosition().atY(150);
                }
                // Clears a 17 by 34 by 16 box around base with a stone floor one block below it;
                // flag 2 sends the change to clients without neighbour updates.
                for (int x = -8; x <= 8; x++) for (int z = -25; z <= 8; z++) for (int y = -1; y <= 14; y++) {
                    level.setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                }
                // Solid 4 by 3 stone block, 8 high, whose top at base.y + 8 is the ledge that
                // top() stands the player on.
                for (int x = 0; x <= 3; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 8; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
                // Side walls at z -1 and z +1 for x -2 and -1, together with the back wall at x -2
                // from y 2, enclose a one-block shaft at x -1, z 0 that is open to the west at its
                // lowest two blocks.
                for (int x = -2; x < 0; x++) for (int z : new int[]{-1, 1}) for (int y = 0; y < 12; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
                for (int y = 2; y < 12; y++) level.setBlock(base.offset(-2, y, 0), Blocks.STONE.defaultBlockState(), 2);
                // Eight climbable blocks in the shaft, y 0 to 7, attached to the stone block's
                // west face: the ladder faces west and the vine has its east side set.
                for (int y = 0; y < 8; y++) {
                    level.setBlock(base.offset(-1, y, 0),
                            kind == 0
                                ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST)
                                : Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true),
                            2);
                }
                p.setGameMode(GameType.ADVENTURE);
                p.setHealth(20);
                p.setAbsorptionAmount(0);
                p.removeAllEffects();
                p.getAbilities().invulnerable = false;
                p.onUpdateAbilities();
                // The probe is never added to the world; it exists only for the
                // CommonClimbing.find geometry query.
                CommonInfected probe = new CommonInfected(CombatContent.COMMON.get(), level);
                probe.setPos(base.west(5).getBottomCenter());
                probe.setOnGround(true);
                var geometry = CommonClimbing.find(level, probe, base.west(), Direction.EAST);
                InfectedPaths.clear(level);
                var route = InfectedPaths.findCommon(level, base.west(5), base.offset(-1, 4, 0));
                check(geometry != null && route.reaches(), "Climbable ledge and suspended target are routable (ledge="
                    + (geometry != null) + ", target=" + route.reaches() + ")");
                level.setBlock(base.offset(-1, 4, 0), MapBlocks.BY_NAME.get("nopath").get().defaultBlockState(), 2);
                InfectedPaths.clear(level);
                check(!InfectedPaths.findCommon(level, base.west(5), base.offset(-1, 4, 0)).reaches(),
                    "No-path marker prevents climbing through the shaft");
                level.setBlock(base.offset(-1, 4, 0), kind == 0
                    ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST)
                    : Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true), 2);
                top(p);
                common = common(p);
                climbed = false;
            });
        }

        // Steps 2 to 199 record climbing only while the common is in the shaft column (x = base.x
        // - 1), and clear() fails the run if its box overlaps blocks.
        if (t > 1 && t < 200) server(p -> {
            climbed |= common.climbing() && common.blockPosition().getX() == base.getX() - 1;
            clear(common);
        });
        // Sneak is pressed on the client before hang(), so the player holds position on the
        // climbable during the next window; the 7.9 bound means the mob reached the ledge top at
        // base.y + 8 within 0.1.
        if (t == 200) {
            mc.options.keyShift.setDown(true);
            server(p -> {
                check(climbed && common.getY() >= base.getY() + 7.9,
                    "Common climbs through the shaft and pulls over the ledge: " + common.position());
                common.discard();
                hang(p);
                common = common(p);
                climbed = false;
                hits = 0;
            });
        }
        if (t > 200 && t < 400) server(p -> {
            climbed |= common.climbing();
            clear(common);
            if (p.getHealth() < 20) {
                hits++;
                p.setHealth(20);
            }
        });
        if (t == 400) server(p -> {
            // hang() puts the player at base.y + 4.3, and the 0.2 tolerance accepts heights from
            // 4.1 to 4.5 above base.
            check(!p.onGround() && p.onClimbable() && Math.abs(p.getY() - base.getY() - 4.3) < 0.2,
                "Sneaking survivor remains suspended halfway up: pos=" + p.position() + ", onGround=" + p.onGround()
                    + ", climbable=" + p.onClimbable() + ", shift=" + p.isShiftKeyDown()
                    + ", common=" + common.position() + ", hits=" + hits);
            // The common must have climbed, landed at least one hit and be within one block of the
            // player's height.
            check(climbed && hits > 0 && Math.abs(common.getY() - p.getY()) < 1.0,
                "Common reaches and keeps attacking the suspended survivor: " + common.position()
                    + ", hits=" + hits);
            common.discard();
            top(p);
            MapSavedData.get(p.serverLevel()).edit(tag -> tag.putBoolean("inPanicEvent", true));
            special = SpecialContent.TYPES.get(SpecialKind.BOOMER).get().create(p.level());
            special.setPos(base.west(5).getBottomCenter());
            special.setOnGround(true);
            special.setTarget(p);
            p.serverLevel().addFreshEntity(special);
            climbed = false;
        });
        // Releases sneak one step after the player was moved back onto the ledge, so the player
        // stands normally while the boomer pursues.
        if (t == 401) mc.options.keyShift.setDown(false);
        if (t > 400 && t < 650) server(p -> {
            climbed |= special.climbing();
            clear(special);
        });
        if (t == 650) {
            mc.options.keyShift.setDown(true);
            server(p -> {
                check(climbed && special.getY() >= base.getY() + 7.9,
                    "Pursuing special climbs and leaves the shaft: " + special.position());
                special.discard();
                hang(p);
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                // The horde spawn sits 5 west and 22 north of base, inside the cleared box, and
                // the wall at z -12 between it and the shaft must make it invisible to the hanging
                // player.
                spawn = base.offset(-5, 0, -22);
                // Flag 3 also notifies neighbours, unlike the flag 2 edits elsewhere.
                p.level().setBlock(spawn, MapBlocks.BY_NAME.get("hordespawn").get().defaultBlockState(), 3);
                for (int x = -8; x <= 2; x++) for (int y = 0; y < 8; y++) {
                    p.level().setBlock(base.offset(x, y, -12), Blocks.STONE.defaultBlockState(), 2);
                }
                check(!CombatRuntime.visible(p.serverLevel(), spawn, List.of(p)),
                    "Spawn is hidden from the hanging survivor");
                // Puts the session into a running panic with the spawn as the only horde position,
                // so CommonDirector has something to spawn.
                MapSavedData.get(p.serverLevel()).edit(tag -> {
                    tag.putBoolean("inGame", true);
                    tag.putInt("gameSeed", 918);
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
                spawned = false;
            });
        }
        // Steps 651 to 669 run CommonDirector once per step; spawned latches if any common exists
        // within 40 blocks of base.
        if (t > 650 && t < 670) server(p -> {
            InfectedPaths.clear(p.serverLevel());
            CommonDirector.tick(p.serverLevel(), List.of(p));
            spawned |= !p.serverLevel().getEntitiesOfClass(CommonInfected.class, new AABB(base).inflate(40)).isEmpty();
        });
        // Clears the horde and panic state and queues one boomer, so the next window tests
        // SpecialDirector alone.
        if (t == 670) server(p -> {
            check(spawned, "Horde spawns while the survivor sneaks on a climbable");
            CombatRuntime.cleanup(p.serverLevel());
            MapSavedData.get(p.serverLevel()).edit(tag -> {
                tag.putBoolean("readyToPanic", false);
                tag.putInt("lurkingCount", 0);
                tag.remove("lurkingSpecialList");
            });
            SpecialDirector.queue(p.serverLevel(), "boomer");
        });
        if (t > 670 && t < 690) server(p -> {
            InfectedPaths.clear(p.serverLevel());
            SpecialDirector.tick(p.serverLevel(), List.of(p));
            // Newly spawned specials get their AI switched off so they stay put for the count
            // check at step 690.
            p.serverLevel().getEntitiesOfClass(SpecialInfected.class, new AABB(base).inflate(40)).forEach(m -> m.setNoAi(true));
        });
        if (t == 690) {
            server(p -> {
                List<SpecialInfected> mobs = p.serverLevel().getEntitiesOfClass(
                    SpecialInfected.class, new AABB(base).inflate(40));
                check(mobs.size() == 1, "Special spawns while the survivor sneaks on a climbable");
                SpecialInfected m = mobs.getFirst();
                m.setTarget(p);
                // Sets the special's tickCount to the value from recycleCheck() before one more
                // director tick; the check then requires that a special able to reach the hanging
                // target is not removed.
                m.tickCount = m.recycleCheck();
                InfectedPaths.clear(p.serverLevel());
                SpecialDirector.tick(p.serverLevel(), List.of(p));
                check(!m.isRemoved(), "Reachable special is not recycled for a hanging target");
                CombatRuntime.cleanup(p.serverLevel());
                MapSavedData.get(p.serverLevel()).edit(tag -> {
                    tag.putBoolean("inGame", false);
                    tag.putBoolean("survivalStarted", false);
                    tag.putBoolean("survivalInGame", false);
                });
                p.getAbilities().invulnerable = false;
                p.onUpdateAbilities();
                p.setHealth(20);
                common = common(p);
                // x - 0.5275 places the common inside the shaft column near its east side at
                // height base.y + 7, airborne, so its route must start from that grip block and
                // end at the player's block.
                common.setPos(base.getX() - 0.5275, base.getY() + 7, base.getZ() + 0.5);
                common.setOnGround(false);
                climbed = false;
                hits = 0;
                InfectedPaths.clear(p.serverLevel());
                var route = common.getNavigation().createPath(p, 0);
                check(route != null && route.canReach()
                    && route.getNodePos(0).getY() == base.getY() + 7
                    && route.getTarget().equals(p.blockPosition()),
                    "Airborne infected routes from its actual grip to the hanging target");
                common.getNavigation().moveTo(route, 1);
            });
        }
        // Descent window: the common is expected to climb down to the hanging player and hit it,
        // with the same overlap and hit tracking as before.
        if (t > 690 && t < 850) server(p -> {
            climbed |= common.climbing();
            clear(common);
            if (p.getHealth() < 20) {
                hits++;
                p.setHealth(20);
            }
            // Every fifth step appends the mob, player, climb state and remaining path nodes to
            // descent.txt for diagnosis.
            if (t % 5 == 0) try {
                var path = common.getNavigation().getPath();
                java.util.ArrayList<BlockPos> nodes = new java.util.ArrayList<>();
                if (path != null) for (int i = 0; i < path.getNodeCount(); i++) nodes.add(path.getNodePos(i));
                java.nio.file.Files.writeString(
                    java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                        .resolveSibling("descent.txt"),
                    (kind == 0 ? "Ladder" : "Vine") + " tick=" + t + " common=" + common.position()
                        + " player=" + p.position() + " climbing=" + common.climbing()
                        + " entry=" + common.climbEntry()
                        + " target=" + InfectedPaths.targetPosition(p)
                        + " next=" + (path == null ? -1 : path.getNextNodeIndex())
                        + " nodes=" + nodes + " hits=" + hits + "\n",
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
        });
        if (t == 850) server(p -> {
            check(climbed && hits > 0 && Math.abs(common.getY() - p.getY()) < 1.0,
                "Infected descends the climbable and attacks at the survivor's height: common="
                    + common.position() + ", player=" + p.position() + ", climbed=" + climbed
                    + ", hits=" + hits + ", path=" + common.getNavigation().getPath());
            common.discard();
        });
        // Step 855 releases sneak and resets the counter; raising kind makes the next call rebuild
        // the arena with vines, and after the vine run kind reaches 2 and tick() returns true.
        if (t == 855) {
            mc.options.keyShift.setDown(false);
            tick = 0;
            kind++;
        }
        return false;
    }

    /**
     * Stands the player on top of the stone block, at x + 2.5 and height base.y + 8, facing yaw
     * 90, not sneaking and at full health.
     */
    private static void top(ServerPlayer p) {
        p.teleportTo(p.serverLevel(), base.getX() + 2.5, base.getY() + 8, base.getZ() + 0.5, 90, 0);
        p.setShiftKeyDown(false);
        p.setOnGround(true);
        p.setHealth(20);
    }

    /**
     * Places the player in the middle of the shaft column at base.y + 4.3, with the server-side
     * sneak flag set and not on the ground.
     */
    private static void hang(ServerPlayer p) {
        p.teleportTo(p.serverLevel(), base.getX() - 0.5, base.getY() + 4.3, base.getZ() + 0.5, 90, 0);
        p.setShiftKeyDown(true);
        p.setOnGround(false);
        p.setHealth(20);
    }

    /**
     * Spawns a common on the floor five blocks west of base, already targeting the player, so its
     * route has to enter the shaft from the open side.
     */
    private static CommonInfected common(ServerPlayer p) {
        CommonInfected m = new CommonInfected(CombatContent.COMMON.get(), p.level());
        m.setPos(base.west(5).getBottomCenter());
        m.setOnGround(true);
        m.setTarget(p);
        p.serverLevel().addFreshEntity(m);
        return m;
    }

    /**
     * Passing the same position as start and end makes CommonClimbing.clear test only the mob's
     * current spot; dead or discarded mobs are skipped.
     */
    private static void clear(net.minecraft.world.entity.Mob mob) {
        if (mob.isAlive() && !CommonClimbing.clear(mob.level(), mob, mob.position(), mob.position())) {
            throw new IllegalStateException("Climber intersects blocks: " + mob.position());
        }
    }

    /**
     * Runs work on the integrated server thread and looks up the server player by the client
     * player's UUID each time. pending is cleared in finally, so the client loop resumes even
     * after a failure, and the saved failure is rethrown on the next tick().
     */
    private static void server(Consumer<ServerPlayer> work) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                pending = false;
            }
        });
    }

    /**
     * A failed check throws with a "Ladder: " or "Vine: " prefix. A pass is appended and
     * checks.txt is rewritten whole, so the file lists every pass so far.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException((kind == 0 ? "Ladder: " : "Vine: ") + message);
        }
        results.append("PASS: ").append(kind == 0 ? "Ladder: " : "Vine: ")
            .append(message).append('\n');
        try {
            java.nio.file.Files.writeString(
                java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("checks.txt"), results);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every recorded pass from both kinds, one per line.
     */
    static String report() {
        return results.toString();
    }

    private LadderNavigationVerification() {
    }
}
