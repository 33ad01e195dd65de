/*
 * Runs a client-driven climbing test on the integrated server. It builds a stone ledge with a
 * one-block-wide connector and queues two common infected with a Boomer between them at the foot.
 * It then checks that all three climb it together onto the ledge, in three rounds: bare wall,
 * ladder, then vine. Each round takes 305 counted ticks. World work goes through server(), whose
 * pending flag holds tick() back until the queued task finishes; server-thread exceptions are kept
 * in failure and rethrown on the next call. Passing checks accumulate in results and are written
 * beside the report path, with mob positions appended to a movement file.
 */
package net.alnolia.left2mine.client;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonClimbing;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;

/** Drives the three queued infected through all shared climb paths. */
final class ClimbQueueVerification {
    /**
     * Set while a server task is queued; tick() returns without advancing so steps never run out
     * of order.
     */
    private static volatile boolean pending;
    /**
     * Text of an exception caught on the server thread, rethrown from tick().
     */
    private static volatile String failure;
    /**
     * Arena origin, taken from the player's column at Y 150 in the first round and reused so later
     * rounds rebuild the same spot.
     */
    private static BlockPos base;
    /**
     * Step counter within the current round; reset to 0 at 305.
     */
    private static int tick;
    /** 0 = terrain wall, 1 = ladder, 2 = vine. */
    private static int kind;
    /**
     * Highest number of mobs seen climbing inside the connector column at the same tick.
     */
    private static int concurrent;
    /**
     * Largest vertical overlap between two intersecting climbers seen this round.
     */
    private static double overlap;
    /**
     * Last Y per mob UUID, used to spot a drop near the top rung.
     */
    private static final Map<UUID, Double> previousHeights = new HashMap<>();
    private static final List<Mob> mobs = new ArrayList<>();
    private static final StringBuilder results = new StringBuilder();

    /**
     * Returns true only once kind reaches 3, after all three rounds. Tick 1 builds and spawns,
     * ticks 2 to 299 monitor, tick 300 asserts, and tick 305 moves to the next round.
     */
    static boolean tick() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        if (pending) {
            return false;
        }
        if (kind == 3) {
            return true;
        }
        // Counts only calls made while no server task is pending, so the tick numbers track
        // completed steps rather than client frames.
        tick++;
        if (tick == 1) {
            server(p -> {
                CombatRuntime.cleanup(p.serverLevel());
                BotRoster.clear(p.serverLevel());
                MapSavedData.get(p.serverLevel()).edit(t -> {
                    t.putBoolean("inGame", false);
                    t.putBoolean("inPanicEvent", true);
                });
                if (base == null) {
                    base = p.blockPosition().atY(150);
                }
                // Clears a 23 by 13 box, 24 layers high, leaving stone only in the floor layer at
                // base Y minus 1.
                for (int x = -12; x <= 10; x++) {
                    for (int z = -6; z <= 6; z++) {
                        for (int y = -1; y <= 22; y++) {
                            p.level().setBlock(base.offset(x, y, z),
                                    (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                        }
                    }
                }
                // A raised shared ledge.
                for (int x = 0; x <= 8; x++) {
                    // The ledge spans x 0 to 8 and z -4 to 4, so its top surface is at base Y plus
                    // 16.
                    for (int z = -4; z <= 4; z++) {
                        for (int y = 0; y < 16; y++) {
                            p.level().setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                        }
                    }
                }
                // Only the connector is climbable; neighbouring columns are normal walls.
                for (int x = -2; x < 0; x++) {
                    // Walls at z -1 and +1 flank column x -1, z 0, making the connector a one-wide
                    // shaft.
                    for (int z : new int[] {-1, 1}) {
                        for (int y = 0; y < 21; y++) {
                            p.level().setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                        }
                    }
                }
                // Starting at y 2 leaves a two-high opening at x -2, z 0 so queued mobs to the
                // west can walk into the connector.
                for (int y = 2; y < 21; y++) {
                    p.level().setBlock(base.offset(-2, y, 0), Blocks.STONE.defaultBlockState(), 2);
                }
                // Ladder and vine rounds fill the connector up to the ledge top, both placed
                // against the ledge's west face at x 0; round 0 leaves it as a bare wall.
                if (kind > 0) {
                    for (int y = 0; y < 16; y++) {
                        p.level().setBlock(base.offset(-1, y, 0), kind == 1
                                ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST)
                                : Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true), 2);
                    }
                }
                p.setGameMode(GameType.ADVENTURE);
                p.getAbilities().invulnerable = true;
                p.onUpdateAbilities();
                // The player stands on the ledge facing west toward the connector and serves as
                // every mob's target.
                p.teleportTo(p.serverLevel(), base.getX() + 6.5, base.getY() + 16, base.getZ() + 0.5,
                        90.0F, 0.0F);
                p.setOnGround(true);
                // Per-round statistics start fresh because the arena is rebuilt each round.
                mobs.clear();
                concurrent = 0;
                overlap = 0.0;
                previousHeights.clear();
                // Put a Boomer second in the queue.
                for (int i = 0; i < 3; i++) {
                    // Mobs spawn at x -1, -3 and -5, two blocks apart, so the first stands in the
                    // connector and the Boomer is second.
                    Mob m = i == 1 ? (Mob) SpecialContent.TYPES.get(SpecialKind.BOOMER).get().create(p.level())
                            : new CommonInfected(CombatContent.COMMON.get(), p.level());
                    m.setPos(base.west(1 + i * 2).getBottomCenter());
                    m.setOnGround(true);
                    m.setTarget(p);
                    p.serverLevel().addFreshEntity(m);
                    mobs.add(m);
                }
            });
        }
        if (tick > 1 && tick < 300) {
            server(p -> {
                // Re-pinning the player every tick keeps the target fixed on the ledge.
                p.teleportTo(p.serverLevel(), base.getX() + 6.5, base.getY() + 16, base.getZ() + 0.5,
                        90.0F, 0.0F);
                p.setDeltaMovement(Vec3.ZERO);
                if (tick % 10 == 0) {
                    try {
                        // Every 10 ticks one line listing each mob's position, climbing state,
                        // path progress and climb entry is appended to movement.txt next to the
                        // report file.
                        java.nio.file.Files.writeString(
                                java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                                        .resolveSibling("movement.txt"),
                                label() + " tick=" + tick + " " + mobs.stream().map(m -> m.getType() + " "
                                        + m.position() + " climbing=" + climbing(m) + " next="
                                        + (m.getNavigation().getPath() == null ? "none"
                                                : m.getNavigation().getPath().getNextNodeIndex() + "/"
                                                        + m.getNavigation().getPath().getNodeCount())
                                        + " entry=" + (m instanceof CommonInfected c ? c.climbEntry() : ((SpecialInfected) m).climbEntry()))
                                        .toList() + "\n",
                                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                int active = 0;
                for (Mob m : mobs) {
                    // put returns the height from the previous tick; on a ladder or vine, falling
                    // more than 0.025 while within the two blocks below the ledge top fails the
                    // round.
                    Double previousY = previousHeights.put(m.getUUID(), m.getY());
                    if (kind > 0 && previousY != null && previousY > base.getY() + 14
                            && previousY < base.getY() + 16 && m.getY() < previousY - 0.025) {
                        throw new IllegalStateException(label()
                                + " drops before stepping off the last rung: " + previousY
                                + " -> " + m.getY());
                    }
                    // A mob counts as active only while climbing inside the connector column
                    // between 0.5 and 15.5 above base.
                    if (climbing(m) && m.blockPosition().getX() == base.getX() - 1
                            && m.blockPosition().getZ() == base.getZ()
                            && m.getY() > base.getY() + 0.5 && m.getY() < base.getY() + 15.5) {
                        active++;
                    }
                    if (climbing(m) && !CommonClimbing.clear(p.level(), m, m.position(), m.position())) {
                        throw new IllegalStateException(label() + " climber intersects terrain");
                    }
                }
                // Reaching 3 means all three shared the ascent at once.
                concurrent = Math.max(concurrent, active);
                for (int i = 0; i < mobs.size(); i++) {
                    for (int j = i + 1; j < mobs.size(); j++) {
                        Mob a = mobs.get(i), b = mobs.get(j);
                        if (climbing(a) && climbing(b) && a.getBoundingBox().intersects(b.getBoundingBox())) {
                            // Overlap is the lower top minus the higher foot; for example, feet at
                            // 5.0 and 6.7 with the lower top at 6.95 give 0.25.
                            overlap = Math.max(overlap, Math.min(a.getBoundingBox().maxY, b.getBoundingBox().maxY)
                                    - Math.max(a.getY(), b.getY()));
                        }
                        // Climbers may overlap only slightly once off the ground.
                        if ((climbing(a) || climbing(b)) && a.getY() > base.getY() + 0.5
                                && b.getY() > base.getY() + 0.5
                                && a.getBoundingBox().deflate(0.01, 0.16, 0.01)
                                        .intersects(b.getBoundingBox().deflate(0.01, 0.16, 0.01))) {
                            throw new IllegalStateException(label()
                                    + " climbers exceed the allowed small overlap: " + a.position()
                                    + " / " + b.position());
                        }
                    }
                }
            });
        }
        if (tick == 300) {
            server(p -> {
                // Reaching the ledge means standing at least 15.9 above base and east of base X,
                // past the connector.
                check(concurrent == 3, "Three infected share the same ascent before the leader reaches the top"
                        + " (maximum=" + concurrent + ")");
                check(mobs.stream().allMatch(m -> m.getY() >= base.getY() + 15.9 && m.getX() > base.getX()),
                        "All three reach the ledge with close spacing and without getting stuck: "
                                + mobs.stream().map(m -> m.position().toString()).toList());
                check(overlap <= 0.32, "Climbing stays within the small overlap allowance (maximum=" + overlap + ")");
                if (kind > 0) {
                    // Only the number of tracked heights is compared here; the dip itself is
                    // rejected tick by tick during monitoring.
                    check(previousHeights.size() == mobs.size(),
                            "All three exit the last rung without dipping before stepping onto the ledge");
                }
                // Removing the mobs before the next build keeps one round's climbers out of the
                // next.
                mobs.forEach(Mob::discard);
            });
        }
        // Five spare ticks after the discard; the next round then restarts at tick 1 with the next
        // kind.
        if (tick == 305) {
            tick = 0;
            kind++;
        }
        return false;
    }

    /**
     * Any mob that is not a CommonInfected is cast to SpecialInfected.
     */
    private static boolean climbing(Mob m) {
        return m instanceof CommonInfected c ? c.climbing()
                : ((net.alnolia.left2mine.combat.SpecialInfected)m).climbing();
    }
    private static String label() {
        return kind == 0 ? "Wall" : kind == 1 ? "Ladder" : "Vine";
    }
    /**
     * Runs work on the integrated server's thread against the server-side player found by the
     * client player's UUID. Clearing pending in finally lets tick() continue even after a failure.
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
     * A failed condition throws with the round label. Each pass rewrites checks.txt with every
     * result so far, since writeString without options truncates.
     */
    private static void check(boolean condition, String text) {
        if (!condition) {
            throw new IllegalStateException(label() + ": " + text);
        }
        results.append("PASS: ").append(label()).append(": ").append(text).append('\n');
        try {
            java.nio.file.Files.writeString(
                    java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                            .resolveSibling("checks.txt"), results);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists every passed check, one per line.
     */
    static String report() {
        return results.toString();
    }

    private ClimbQueueVerification() {
    }
}
