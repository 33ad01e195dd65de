/*
 * Runs twelve Charger cases in order, each on freshly rebuilt terrain, and moves one step forward
 * on each call to tick() that is not blocked, until it returns true. Each case lasts 110 steps:
 * step 0 builds the terrain and spawns the charger through setup, and steps 1 to 109 run inspect,
 * which latches per-case flags and asserts on the last step. Server work is queued on the
 * integrated server with pending set, so no new step starts until it finishes. A server exception
 * is stored in failure and thrown on the next call. The client-side carry checks run inside tick
 * itself, before each step is queued.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.ChargerMovement;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Scripted Charger cases over built terrain (steps, stairs, cliffs, ceilings
 * and tunnels), checked on both the server and the client.
 */
final class ChargerTerrainVerification {
    /**
     * Used only in failure messages; the index into this array is the case number that setup and
     * inspect branch on, so the order must match those branches.
     */
    private static final String[] CASES = {"range", "one block", "up stairs", "down stairs", "cliff",
                                       "air rescue", "low ceiling", "initiate upstairs",
                                       "initiate downstairs", "initiate over edge", "reject overshoot",
                                       "two-block tunnel"};
    /**
     * Written by the server thread and read by the client thread; true from queuing a server step
     * until that step has run.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Counts queued steps across all cases: tick / 110 picks the case and tick % 110 the step, so
     * 230 is case 2, step 10.
     */
    private static int tick;
    private static SpecialInfected charger;
    private static Vec3 origin;
    private static Vec3 chargeOrigin;
    private static boolean captured;
    private static boolean descended;
    private static boolean rescued;
    private static boolean fallDamaged;
    /**
     * Farthest z the charger reached in this case; charges run toward +z, so distances are maxZ
     * minus a starting z.
     */
    private static double maxZ;
    /**
     * Player health taken as the fall baseline, so any later loss counts as fall damage.
     */
    private static float fallHealth;
    /**
     * Consecutive client steps in which the local charger is carrying this player; set back to 0
     * as soon as it is not.
     */
    private static int clientCarryFrames;
    private static boolean clientCarrySeen;
    private static boolean carryOrbitVerified;
    private static float carryYaw;
    private static float carryPitch;
    private static boolean initiatedAcrossHeight;
    private static float tunnelStartHealth;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        final var index = tick / 110;
        final var phase = tick % 110;
        tick++;
        // Reached after case 11's step 109; the carry camera flags, set only while carrying, must
        // have been latched during the run.
        if (index >= CASES.length) {
            check(clientCarrySeen, "Client upright third-person carry not observed");
            check(carryOrbitVerified, "Third-person carry camera turn not verified");
            return true;
        }
        var client = Minecraft.getInstance();
        final var clientId = client.player.getUUID();
        // Set before queuing, so later calls return early until the server step has run.
        pending = true;
        // The server entity's id finds its client copy; null before the first case spawns a
        // charger.
        var local = charger == null ? null : client.level.getEntity(charger.getId());
        // Action 2 with this player as victim is the carry.
        if (local instanceof SpecialInfected mob
                && mob.action() == 2
                && mob.victimId() == client.player.getId()) {
            // Only in case 0, on the fourth carry step (counter still 3), the view is turned 75
            // degrees and pitched to 24 so that later steps can tell whether the carry camera
            // keeps it.
            if (index == 0 && clientCarryFrames == 3) {
                carryYaw = client.player.getYRot() + 75;
                carryPitch = 24;
                client.player.setYRot(carryYaw);
                client.player.setXRot(carryPitch);
            }
            // The first two carry steps are skipped, giving pose and camera time to switch before
            // they are checked.
            if (++clientCarryFrames >= 3) {
                check(client.player.getPose() == Pose.STANDING, "Client carry pose not upright");
                check(client.options.getCameraType() == CameraType.THIRD_PERSON_BACK,
                        "Carry camera not third person");
                check(SurvivorState.locked(client.player), "Carry controls not locked");
                // Writes one screenshot beside the path in the left2mine.combatClientReport
                // property, on the first carry seen only.
                if (!clientCarrySeen) try (var shot = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                    shot.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                            .resolveSibling("charger-upright-carry.png"));
                }
                catch (java.io.IOException error) { throw new IllegalStateException(error); }
                clientCarrySeen = true;
            }
            // At 6, two more carry steps have passed since the turn; wrapDegrees compares yaw
            // across the ±180 seam, so 179 and -179 differ by 2.
            if (index == 0 && clientCarryFrames >= 6) {
                check(Math.abs(Mth.wrapDegrees(client.player.getYRot() - carryYaw)) < 1
                        && Math.abs(client.player.getXRot() - carryPitch) < 1,
                        "Charger carry snapped the third-person view back after a turn");
                carryOrbitVerified = true;
            }
        } else clientCarryFrames = 0;
        client.getSingleplayerServer().execute(() -> {
            try {
                // The server's own player object is looked up by UUID.
                var p = client.getSingleplayerServer().getPlayerList().getPlayer(clientId);
                if (phase == 0) setup(p, index);
                else inspect(p, index, phase);
            } catch (Exception error) { failure = CASES[index] + ": " + error; }
            finally { pending = false; }
        });
        return false;
    }

    private static void setup(ServerPlayer p, int index) {
        if (charger != null) charger.discard();
        SurvivorRuntime.reset(p);
        p.setHealth(20);
        p.setGameMode(GameType.ADVENTURE);
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        // Fixed on the first case only, at the player's block centre and 20 blocks up, so every
        // case rebuilds the same region.
        if (origin == null) origin = new Vec3(Math.floor(p.getX()) + .5, p.getY() + 20,
                Math.floor(p.getZ()) + .5);
        var level = p.serverLevel();
        var base = BlockPos.containing(origin);
        // Marks a game as running and pushes the survivor wipe 10,000 ticks ahead; inspect pushes
        // it again on every step.
        MapSavedData.get(level).edit(t -> {
            t.putBoolean("inGame", true);
            t.putLong("survivorWipeAt", level.getGameTime() + 10_000L);
        });
        // Rebuilds a box 7 wide, 35 long and 25 tall; top is the floor height for each z, with
        // stone below and air above, so flat ground stands at y 0 and all terrain changes begin at
        // z 9.
        for (int x = -3; x <= 3; x++) for (int z = -2; z <= 32; z++) for (int y = -17; y <= 7; y++) {
            int top = 0;
            if (index == 1 && z >= 9) top = 1;
            // Up steps: z 9 and 10 give top 1, and z 11 onward give 2; the stairs placed next fill
            // the step blocks from z 9 to 12.
            if ((index == 2 || index == 7) && z >= 9)
                top = Math.min(2, (z - 9) / 2 + 1);
            // The same shape going down: top -1 at z 9 and 10 and -2 from z 11, with north-facing
            // stairs in the highest air block.
            if ((index == 3 || index == 8) && z >= 9)
                top = -Math.min(2, (z - 9) / 2 + 1);
            // Drops of 16 blocks for cases 4 and 5, 3 for case 9 and 12 for case 10.
            if ((index == 4 || index == 5) && z >= 9) top = -16;
            if (index == 9 && z >= 9) top = -3;
            if (index == 10 && z >= 9) top = -12;
            var state = y < top ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
            if ((index == 2 || index == 7) && z >= 9 && z <= 12 && y == (z - 9) / 2)
                state = Blocks.STONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
            if ((index == 3 || index == 8) && z >= 9 && z <= 12 && y == -1 - (z - 9) / 2)
                state = Blocks.STONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
            // Low ceiling: stone at y 2 with a top slab below it at y 1 leaves about 1.5 blocks of
            // headroom from z 9 on.
            if (index == 6 && z >= 9 && y == 2) state = Blocks.STONE.defaultBlockState();
            if (index == 6 && z >= 9 && y == 1)
                state = Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
            // A stone roof at y 2 over the whole length leaves a gap two blocks high.
            if (index == 11 && y == 2) state = Blocks.STONE.defaultBlockState();
            // Flag 2 sends each change to clients.
            level.setBlock(base.offset(x, y, z), state, 2);
        }
        // Player height matches the ground it lands on: +2 on top of the up stairs, -2 at the foot
        // of the down stairs, and -3 and -12 below the drops. It stands 5 blocks south of the
        // charger in cases 0 to 6, 15 in cases 7 to 9 and 13 in case 10, facing north with yaw
        // 180.
        p.connection.teleport(origin.x, origin.y + (index == 7 ? 2 : index == 8 ? -2
                                                             : index == 9 ? -3
                                                             : index == 10 ? -12 : 0),
                origin.z + (index == 10 ? 13 : index >= 7 ? 15 : 5), 180, 0);
        p.setDeltaMovement(Vec3.ZERO);
        charger = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(level);
        // Faces south; in case 10 it stands at z 8 on the ledge, 5 blocks short of the player and
        // 12 blocks above.
        charger.moveTo(origin.x, origin.y, origin.z + (index == 10 ? 8 : 0), 0, 0);
        level.addFreshEntity(charger);
        charger.setTarget(p);
        charger.setLastHurtByMob(p);
        // Checked at spawn: the predictor must accept a charge through the tunnel, and the eyes
        // must sit below the roof at origin.y + 2. Health is saved so inspect can detect
        // suffocation.
        if (index == 11) {
            check(ChargerMovement.canIntercept(charger, p),
                    "Two-block tunnel blocks the walking-sized charge body");
            check(charger.getEyeY() < origin.y + 2,
                    "Charger eyes are embedded in the two-block ceiling");
            tunnelStartHealth = charger.getHealth();
        }
        if (index == 10) {
            // Marked on ground before asking the predictor, which must refuse a charge at a player
            // 12 blocks below.
            charger.setOnGround(true);
            check(!ChargerMovement.canIntercept(charger, p),
                    "Predictor accepts a charge over the survivor's head");
            charger.setNoAi(true); // This case expects no capture, so the charger stays idle.
        }
        // Per-case flags start cleared, and maxZ starts at origin, so a charger that never moves
        // measures 0.
        captured = descended = rescued = fallDamaged = initiatedAcrossHeight = false;
        maxZ = origin.z;
        fallHealth = 20;
        chargeOrigin = null;
    }

    private static void inspect(ServerPlayer p, int index, int phase) {
        MapSavedData.get(p.serverLevel()).edit(t ->
                t.putLong("survivorWipeAt", p.serverLevel().getGameTime() + 10_000L));
        // Latches true once the player has ever been the victim.
        captured |= charger.victimId() == p.getId();
        maxZ = Math.max(maxZ, charger.getZ());
        if (index == 11) check(charger.getHealth() >= tunnelStartHealth,
                "Charger suffocated inside the two-block tunnel");
        // The first position with action 2; case 0 measures the charge from here and not from
        // spawn, because the charger also moves during windup.
        if (charger.action() == 2 && chargeOrigin == null) chargeOrigin = charger.position();
        // A windup (action 1) while the heights differ by 1.5 or more counts as starting across a
        // height change, which cases 7 to 9 require.
        if (charger.action() == 1 && Math.abs(charger.getY() - p.getY()) >= 1.5)
            initiatedAcrossHeight = true;
        check(charger.action() != 3 || charger.onGround(), "Pounding started in air");
        if (charger.victimId() == p.getId()) {
            if (charger.action() == 2) check(p.getPose() == Pose.STANDING, "Carry pose is not upright");
            // The box is shrunk by .001 so that touching a floor or wall face does not count; any
            // collision means the captive is inside a block.
            check(!p.level().getBlockCollisions(p, p.getBoundingBox().deflate(.001)).iterator().hasNext(),
                    "Captive intersects terrain");
            // The first time a carry goes more than 3 blocks below origin, the player's health
            // becomes the fall baseline.
            if (charger.getY() < origin.y - 3 && !descended) {
                descended = true;
                fallHealth = p.getHealth();
            }
        }
        if (descended && (p.getHealth() < fallHealth || SurvivorState.down(p) || SurvivorState.dead(p)))
            fallDamaged = true;
        // Case 5 kills the charger on the first descended step, mid-fall; the baseline is taken
        // again so only damage after release counts, and fall distance must be kept so that
        // landing still hurts.
        if (index == 5 && descended && !rescued) {
            fallHealth = p.getHealth();
            charger.hurt(p.damageSources().genericKill(), 10_000);
            rescued = true;
            check(!SpecialContent.restrained(p), "Air rescue did not release");
            check(p.fallDistance > 0, "Air rescue lost accumulated fall distance");
        }
        // The last step asserts the case's outcome, then resets the player so the next setup
        // starts clean.
        if (phase == 109) {
            if (index != 10) check(captured, "Never captured survivor");
            // Launch at z 2.5 with maxZ 23 gives 20.5, which passes.
            if (index == 0)
                check(chargeOrigin != null && maxZ - chargeOrigin.z >= 19
                        && maxZ - chargeOrigin.z < 22,
                        "Wrong charge distance after moving windup: "
                        + (chargeOrigin == null ? "never launched" : maxZ - chargeOrigin.z));
            if (index == 1 || index == 2 || index == 3) {
                // Each must run at least 18 past origin, ending on floor heights +1, +2 and -2 for
                // cases 1, 2 and 3.
                check(maxZ - origin.z >= 18, "Stopped at terrain: " + (maxZ - origin.z));
                check(Math.abs(charger.getY() - origin.y - (index == 1 ? 1 : index == 2 ? 2 : -2)) < .1,
                        "Wrong terrain height");
            }
            if (index == 4) {
                check(descended, "Did not carry off cliff");
                check(fallDamaged, "Cliff did no damage");
            }
            if (index == 5) {
                check(rescued, "Did not rescue in air");
                check(fallDamaged, "Rescue erased fall damage");
            }
            // The ceiling starts at z 9, so the charger must stop short of it.
            if (index == 6) check(maxZ - origin.z < 9, "Passed through low ceiling");
            // The roof covers the whole run, so 14 blocks shows the charge went through the
            // tunnel.
            if (index == 11) check(maxZ - origin.z >= 14,
                    "Charge stopped before crossing the two-block tunnel");
            if (index >= 7 && index <= 9) check(initiatedAcrossHeight,
                    "Did not initiate with target at different height");
            charger.discard();
            SurvivorRuntime.reset(p);
            SurvivorRuntime.cancelWipe(p.serverLevel());
        }
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

}
