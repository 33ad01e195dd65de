/*
 * Runs four melee scenarios from the server's level tick, started by the client calling tick() and
 * enabled by the left2mine.fenceMeleeOnly property. Each scenario rebuilds a fenced arena, pins
 * the player west of a fence line at x 0 and places an attacker east of it, then watches for 180
 * ticks. Scenario 1 makes the player crouch, scenario 2 stacks the fence two high, and scenario 3
 * uses a Tank instead of a common infected. Damage to the player is counted and healed, and
 * climbing and collision are tracked. At tick 180 the results go into checks, and checks and a
 * movement trace are written to files every 20 ticks. tick() lets the client rethrow a stored
 * failure and see when done is set.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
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

/** Client check that infected attack over a fence railing from the ground and climb a two-high fence wall. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class FenceMeleeVerification {
    /**
     * Set by the client thread, read by the server thread; nothing runs on the server before the
     * first client tick.
     */
    private static volatile boolean started;
    private static volatile boolean done;
    private static volatile String failure;
    /**
     * Scenario index 0 to 3; reaching 4 sets done.
     */
    private static int scenario;
    /**
     * Ticks within the current scenario; 0 means the next server tick rebuilds the arena.
     */
    private static int age;
    private static int hits;
    private static boolean climbed;
    /**
     * True if any hit came while the attacker was east of x 0.625 and below y 180.1, that is,
     * still on the ground beyond the fence.
     */
    private static boolean groundHit;
    private static boolean collision;
    private static BlockPos base;
    private static Mob attacker;
    /**
     * Pass and fail lines; a failed check is recorded here and never thrown.
     */
    private static final StringBuilder checks = new StringBuilder();
    private static final StringBuilder trace = new StringBuilder();

    /**
     * Turns off pause on lost focus so the world keeps ticking while the window is unfocused;
     * returns done for the caller to stop on.
     */
    static boolean tick() {
        Minecraft.getInstance().options.pauseOnLostFocus = false;
        started = true;
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void server(final LevelTickEvent.Post event) {
        // Runs on the post tick of any server level that has players, and always uses that level's
        // first player.
        if (!Boolean.getBoolean("left2mine.fenceMeleeOnly") || !started || done || failure != null
                || !(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        try {
            run(level, level.players().getFirst());
        } catch (final Exception ex) {
            failure = ex.toString();
        }
    }

    private static void run(final ServerLevel level, final ServerPlayer p) throws Exception {
        if (age == 0) {
            // Refuses to run unless the save path contains this marker, because the arena
            // overwrites blocks and map state.
            if (!level.getServer().getWorldPath(LevelResource.ROOT).toString().contains("combat-client-smoke-"))
                throw new IllegalStateException("Disposable save required");
            CombatRuntime.cleanup(level);
            BotRoster.clear(level);
            SurvivorState.clear(p);
            MapSavedData.get(level).edit(t -> {
                t.putBoolean("inGame", false);
                t.putBoolean("survivalInGame", false);
                t.putBoolean("survivalStarted", false);
                t.putBoolean("inPanicEvent", true);
            });
            base = new BlockPos(0, 180, 0);
            final BlockState fence = Blocks.OAK_FENCE.defaultBlockState()
                    .setValue(FenceBlock.NORTH, true).setValue(FenceBlock.SOUTH, true);
            // A 15 by 17 area: stone floor at y 179, a north–south fence line at x 0 on y 180 (and
            // y 181 in scenario 2), and air up to y 185; UPDATE_CLIENTS only sends the changes to
            // clients.
            for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++) for (int y = -1; y <= 5; y++)
                level.setBlock(base.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState()
                        : x == 0 && (y == 0 || scenario == 2 && y == 1) ? fence : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            p.setGameMode(GameType.ADVENTURE);
            p.getAbilities().invulnerable = false;
            p.onUpdateAbilities();
            p.setHealth(20);
            p.setAbsorptionAmount(0);
            p.invulnerableTime = 0;
            position(level, p);
            // Scenario 3 uses a Tank, every other scenario a common infected.
            attacker = scenario == 3
                    ? (Mob) SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level)
                    : new CommonInfected(CombatContent.COMMON.get(), level);
            // x 3.5 puts the attacker three blocks east of the fence, with the player at x 0.05 on
            // the west side.
            attacker.setPos(3.5, 180, 0.5);
            attacker.setOnGround(true);
            attacker.setTarget(p);
            level.addFreshEntity(attacker);
            InfectedPaths.clear(level);
            hits = 0;
            collision = false;
            groundHit = false;
            climbed = false;
        }
        age++;
        position(level, p);
        // Any damage counts as one hit and is healed at once, so the player never dies and the
        // next hit can be seen.
        if (p.getHealth() < 20F) {
            hits++;
            groundHit |= attacker.getX() > 0.625 && attacker.getY() < 180.1;
            p.setHealth(20F);
        }
        final boolean climbing = attacker instanceof CommonInfected c ? c.climbing()
                : ((SpecialInfected) attacker).climbing();
        climbed |= climbing;
        // A single tick where CommonClimbing.clear reports false at the attacker's own position
        // marks the scenario as a collision.
        collision |= !CommonClimbing.clear(level, attacker, attacker.position(), attacker.position());
        if (age % 10 == 0)
            trace.append(scenario).append(" tick=").append(age).append(" pos=").append(attacker.position())
                    .append(" hits=").append(hits).append(" climbing=").append(climbing).append('\n');
        // Scenario 2 must climb and must not land ground hits; the others need at least two hits,
        // all while staying on the ground.
        if (age == 180) {
            if (scenario == 2) {
                check(climbed, "Two-high fence wall still requires climbing");
                check(!groundHit, "Two-high fence wall prevents punching through it from the ground");
            } else {
                check(hits >= 2, "Railing case " + scenario + ": repeated real attacks, hits=" + hits);
                check(!climbed && groundHit, "Railing case " + scenario + ": stays on the ground to attack");
            }
            check(!collision, "Case " + scenario + ": body never passes through the fence");
            CombatRuntime.cleanup(level);
            // Resetting age makes the next server tick rebuild the arena for the next scenario.
            age = 0;
            if (++scenario == 4) {
                // The forced pose is released only after the last scenario, so crouching never
                // carries outside the test.
                p.setForcedPose(null);
                done = true;
            }
        }
        // Also true right after age resets to 0, so each scenario's verdict reaches disk before
        // the next one starts.
        if (age % 20 == 0 || done) {
            final Path folder = Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
            Files.writeString(folder.resolve("checks.txt"), checks);
            Files.writeString(folder.resolve("movement.txt"), trace);
        }
    }

    private static void position(final ServerLevel level, final ServerPlayer p) {
        // Called at setup and every tick, so the attacker cannot push the player away; yaw -90
        // faces +x, toward the attacker.
        p.teleportTo(level, 0.05, 180, 0.5, -90, 0);
        p.setDeltaMovement(Vec3.ZERO);
        p.setOnGround(true);
        // The forced pose keeps the player crouched for all of scenario 1, and setPose applies it
        // at once.
        p.setForcedPose(scenario == 1 ? Pose.CROUCHING : Pose.STANDING);
        p.setPose(scenario == 1 ? Pose.CROUCHING : Pose.STANDING);
    }
    private static void check(final boolean ok, final String message) {
        checks.append(ok ? "PASS: " : "FAIL: ").append(message).append('\n');
    }
    static String report() { return checks.toString(); }
    private FenceMeleeVerification() {}
}
