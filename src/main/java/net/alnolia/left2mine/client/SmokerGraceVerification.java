/*
 * Runs a scripted check of a Smoker grab's grace window and then of Charger wind-up and charge
 * behaviour, one step per call to tick. Each call that gets past the guards increments a shared
 * counter, and the checks key off that counter. Server-side setup and checks are queued onto the
 * integrated server through server(), which sets pending so that later calls return false until
 * the task finishes. An exception there is stored in failure and rethrown on the next client call.
 * Client checks look up the synced entity by its network id, while server tasks use the smoker
 * reference directly.
 */
package net.alnolia.left2mine.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.ChargerRules;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class SmokerGraceVerification {
    /**
     * Volatile because server-thread tasks write pending and failure, and the client thread reads
     * them.
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Counts only calls that got past the pending guard, so the tick numbers in the messages are
     * steps of this script, not game ticks.
     */
    private static int ticks;
    /**
     * Network id saved on the server so the client can find its own copy of the smoker.
     */
    private static int id;
    private static SpecialInfected smoker;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        // A queued server task blocks progress, so the server work queued on step 10 finishes
        // before step 11 runs.
        if (pending) return false;
        Minecraft mc = Minecraft.getInstance();
        int tick = ++ticks;
        // Step 1 resets the survivor, spawns an AI-disabled smoker 2 blocks along +z and grabs at
        // once. The survivor must already be locked, yet movement stays free, there is no combat
        // restraint and no SMOKED effect.
        if (tick == 1) server(p -> {
            SurvivorRuntime.reset(p);
            p.setHealth(20f);
            p.setGameMode(GameType.ADVENTURE);
            smoker = SpecialContent.TYPES.get(SpecialKind.SMOKER).get().create(p.level());
            smoker.setPos(p.position().add(0, 0, 2));
            smoker.setNoAi(true);
            p.serverLevel().addFreshEntity(smoker);
            id = smoker.getId();
            check(smoker.capture(p), "Grab succeeds");
            check(smoker.smokeGrace()
                && !SpecialContent.combatRestrained(p)
                && SurvivorState.locked(p)
                && !SurvivorState.movementLocked(p)
                && !p.hasEffect(SpecialContent.SMOKED), "Tongue contact retains movement and shooting without an early speed lock");
            check(p.getPose() != Pose.SWIMMING, "Upright at grab");
        });
        // Before the grab has synced to the client (victim id not yet the local player), this
        // block is skipped rather than failing.
        if (tick >= 2 && tick < 15 && mc.level.getEntity(id) instanceof SpecialInfected mob && mob.victimId() == mc.player.getId()) {
            check(mob.smokeGrace()
                && !SurvivorState.movementLocked(mc.player)
                && !mc.player.hasEffect(SpecialContent.SMOKED),
                "Client controls do not flicker during tongue contact: tick " + tick);
            // updateCamera runs before the camera type is read, so the check sees the camera the
            // client logic picks for this step.
            SurvivorClient.updateCamera();
            check(mc.options.getCameraType() == CameraType.FIRST_PERSON,
                "Camera stays first person throughout the tongue contact window: tick " + tick);
        }
        if (tick == 10) {
            check(mc.level.getEntity(id) instanceof SpecialInfected mob && mob.smokeGrace(), "Grace synchronized");
            SurvivorClient.updateCamera();
            check(mc.options.getCameraType() == CameraType.FIRST_PERSON
                && !SurvivorClient.restrained(mc.player)
                && !SurvivorState.movementLocked(mc.player)
                && !mc.player.hasEffect(SpecialContent.SMOKED),
                "First-person controls remain available after contact");
            // Horizontal speed is zeroed and the smoker is stepped by hand. After 1 step there
            // must be no pull (squared speed below 1e-8), after 2 there must be pull (above 1e-5),
            // and after 12 more, 14 in all, grace must still hold.
            server(p -> {
                p.setDeltaMovement(Vec3.ZERO);
                advance(1);
                check(smoker.smokeGrace() && p.getDeltaMovement().horizontalDistanceSqr() < 1.0E-8,
                    "No pull before the 0.1-second contact delay");
                advance(1);
                check(smoker.smokeGrace() && p.getDeltaMovement().horizontalDistanceSqr() > 1.0E-5,
                    "Dragging begins during the control window");
                advance(12);
                check(smoker.smokeGrace()
                        && !SpecialContent.combatRestrained(p)
                        && !SurvivorState.movementLocked(p)
                        && !p.hasEffect(SpecialContent.SMOKED),
                    "Movement and firing last through tick 14");
            });
        }
        // A 15th manual step must end grace: restrained, movement locked, SMOKED applied and
        // swimming pose.
        if (tick == 15) server(p -> {
            advance(1);
            check(!smoker.smokeGrace()
                && SpecialContent.combatRestrained(p)
                && SurvivorState.movementLocked(p)
                && p.hasEffect(SpecialContent.SMOKED)
                && p.getPose() == Pose.SWIMMING, "Tick 15 fully restrains");
        });
        // By step 25 the client must have synced the restraint and switched to third-person back.
        // The server then releases and discards the smoker before the Charger checks.
        if (tick == 25) {
            SurvivorClient.updateCamera();
            check(mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                && SurvivorClient.restrained(mc.player), "Client switches after grace");
            server(p -> {
                smoker.release();
                smoker.discard();
                verifyCharger(p);
            });
        }
        // Returns true only on the call where the counter reaches 30.
        return tick == 30;
    }

    /**
     * AI is on only during these manual steps, so the smoker advances exactly count ticks under
     * test control and stays frozen between steps.
     */
    private static void advance(int count) {
        smoker.setNoAi(false);
        for (int i = 0; i < count; i++) smoker.tick();
        smoker.setNoAi(true);
    }

    /**
     * Reflection sets action and actionTicks directly and calls tickCharger, so each step is one
     * charger tick at a chosen age. The charger is never added to the level and is discarded in
     * finally, even when a check throws.
     */
    private static void verifyCharger(ServerPlayer p) {
        SpecialInfected charger = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(p.level());
        charger.setPos(p.position().add(0, 0, 6));
        try {
            Method action = SpecialInfected.class.getDeclaredMethod("action", int.class);
            action.setAccessible(true);
            Method tick = SpecialInfected.class.getDeclaredMethod("tickCharger");
            tick.setAccessible(true);
            Field age = SpecialInfected.class.getDeclaredField("actionTicks");
            age.setAccessible(true);
            // Starting action 1 with no target must drop back to 0 after one tick.
            action.invoke(charger, 1);
            tick.invoke(charger);
            check(charger.action() == 0, "Wind-up cancels without a valid target");
            // Clears a box 7 wide, 10 deep and 6 tall around the player, with stone at y -1 and
            // air above, giving the charger at z+6 a flat, open path.
            for (int x = -3; x <= 3; x++) for (int z = -1; z <= 8; z++) for (int y = -1; y <= 4; y++)
                p.serverLevel().setBlock(p.blockPosition().offset(x, y, z),
                    (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            // A missing difficulty key reads as 0 and is clamped up to 1 before the wind-up length
            // is computed.
            int difficulty = Math.clamp(MapSavedData.get(p.serverLevel())
                .configuration().getInt("difficulty"), 1, 4);
            int windup = ChargerRules.windup(difficulty);
            charger.setOnGround(true);
            charger.setTarget(p);
            action.invoke(charger, 1);
            // One tick short of the wind-up, action stays 1 and chargeDirection stays zero.
            age.setInt(charger, windup - 1);
            Field direction = SpecialInfected.class.getDeclaredField("chargeDirection");
            direction.setAccessible(true);
            tick.invoke(charger);
            check(charger.action() == 1 && direction.get(charger).equals(Vec3.ZERO),
                "Wind-up does not lock direction");
            // The target moves 2 blocks in x before the final wind-up tick. At age windup the
            // direction must match ChargerRules.direction toward the new position within 1e-6.
            p.setPos(p.position().add(2, 0, 0));
            age.setInt(charger, windup);
            tick.invoke(charger);
            check(charger.action() == 2
                && ((Vec3) direction.get(charger)).distanceTo(ChargerRules
                    .direction(charger.position(), p.position())) < 1.0E-6,
                "Charge locks onto latest target position");
            check(charger.getNavigation().isDone(),
                "Charge launch stops the windup pursuit path");
            // The committed direction is kept, the target moves again, and the next tick must
            // leave the direction unchanged.
            Object committed = direction.get(charger);
            p.setPos(p.position().add(2, 0, 0));
            age.setInt(charger, 1);
            tick.invoke(charger);
            check(direction.get(charger).equals(committed),
                "Actual charge keeps its committed direction when the target moves again");
            // An airborne charger at MAX_CHARGE_TICKS must reach action 4.
            action.invoke(charger, 2);
            charger.setOnGround(false);
            age.setInt(charger, ChargerRules.MAX_CHARGE_TICKS);
            tick.invoke(charger);
            check(charger.action() == 4, "Airborne stalled charge times out");
            // Last position equals the current one, distance is 0 and stopped is false, so a
            // grounded charge makes no progress. Up to 13 ticks run at ages 0 to 12, stopping once
            // action leaves 2.
            action.invoke(charger, 2);
            charger.setOnGround(true);
            Field last = SpecialInfected.class.getDeclaredField("chargeLastPosition");
            last.setAccessible(true);
            last.set(charger, charger.position());
            Field distance = SpecialInfected.class.getDeclaredField("chargeDistance");
            distance.setAccessible(true);
            distance.setDouble(charger, 0.0);
            Field stopped = SpecialInfected.class.getDeclaredField("chargeStopped");
            stopped.setAccessible(true);
            stopped.setBoolean(charger, false);
            for (int i = 0; i < 13; i++) {
                age.setInt(charger, i);
                tick.invoke(charger);
                if (charger.action() != 2) break;
            }
            check(charger.action() == 4, "Motionless grounded charge exits");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            charger.discard();
        }
    }

    /**
     * The server's own ServerPlayer is looked up by UUID on the server thread. pending is set
     * before queueing and cleared in finally, even when the task throws.
     */
    private static void server(Consumer<ServerPlayer> task) {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(new Runnable() {
            public void run() {
                try {
                    task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid));
                } catch (Exception e) {
                    failure = e.toString();
                } finally {
                    pending = false;
                }
            }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
