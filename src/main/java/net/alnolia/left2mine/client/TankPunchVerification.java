/*
 * A server-side check of the Tank punch. For three height offsets it spawns a targeting Tank one
 * block west of the player, runs one Tank tick, and checks the push velocity, the lift, the
 * Slowness effect and the hurtMarked sync flag. It then checks that an invulnerable player is not
 * punched and that the downed anchor in SurvivorRuntime allows punch movement and later settles.
 * The finally block restores the player's position, motion, health, abilities and effects, whether
 * the run passes or throws.
 */
package net.alnolia.left2mine.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

final class TankPunchVerification {
    static String run(ServerPlayer p) {
        var level = p.serverLevel();
        var start = p.position();
        boolean invulnerable = p.getAbilities().invulnerable;
        try {
            // Offsets below, level with and above the player exercise the lift clamp: heights 0,
            // -0.2 and 0.2 expect lifts of 0.3, 0.1 and 0.3.
            for (double height : new double[]{0.0, -0.2, 0.2}) {
                p.setPos(start);
                p.setHealth(20);
                // Clears the damage cooldown so each iteration's punch is not ignored after the
                // previous hit.
                p.invulnerableTime = 0;
                p.getAbilities().invulnerable = false;
                p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                var tank = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
                tank.setPos(start.add(-1, height, 0));
                // No gravity keeps the Tank at its offset height during the single tick.
                tank.setNoGravity(true);
                tank.setTarget(p);
                level.addFreshEntity(tank);
                // With starting motion (0.4, 0, 0.2), the expected result is x = 0.2 (half of 0.4)
                // + 2.0 push = 2.2 and z = 0.1, half of 0.2; the push points +X because the Tank
                // stands at -X.
                p.setDeltaMovement(0.4, 0.0, 0.2);
                tank.tick();
                Vec3 velocity = p.getDeltaMovement();
                check(Math.abs(velocity.x - 2.2) < 0.001 && Math.abs(velocity.z - 0.1) < 0.001,
                        "Horizontal push and preserved half momentum");
                check(Math.abs(velocity.y - Math.clamp(height + 0.3, 0.0, 0.3)) < 0.001,
                        "Height-dependent lift");
                MobEffectInstance slow = p.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                // Amplifier 99 is Slowness level 100; the effect lasts 30 ticks.
                check(slow != null && slow.getAmplifier() == 99 && slow.getDuration() == 30,
                        "Original punch slowdown");
                check(p.hurtMarked, "Velocity marked for client synchronization");
                tank.discard();
            }

            p.setPos(start);
            // The player is made invulnerable so the punch damage is rejected, and the check
            // expects no motion and no Slowness as a result.
            p.getAbilities().invulnerable = true;
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            p.setDeltaMovement(Vec3.ZERO);
            var blocked = SpecialContent.TYPES.get(SpecialKind.TANK).get().create(level);
            blocked.setPos(start.add(-1, 0, 0));
            blocked.setTarget(p);
            level.addFreshEntity(blocked);
            blocked.tick();
            check(p.getDeltaMovement().lengthSqr() < 0.0001 && !p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Rejected damage does not punch");
            blocked.discard();

            MapSavedData data = MapSavedData.get(level);
            boolean running = data.inGame();
            // inGame is forced true so SurvivorRuntime.tick handles the downed state; the earlier
            // value is put back after the checks.
            data.edit(t -> t.putBoolean("inGame", true));
            CompoundTag state = SurvivorState.data(p);
            state.putBoolean("down", true);
            // The anchor sits two blocks west, but with push ticks left the tick must neither pull
            // the player back nor cancel the 2.0 X motion.
            state.putInt("tankPushTicks", 2);
            state.putInt("recoveryTicks", 0);
            state.putDouble("anchorX", start.x - 2.0);
            state.putDouble("anchorY", start.y);
            state.putDouble("anchorZ", start.z);
            p.setDeltaMovement(2.0, 0.3, 0.0);
            SurvivorRuntime.tick(new PlayerTickEvent.Post(p));
            check(p.position().equals(start) && p.getDeltaMovement().x == 2.0,
                    "Downed anchor allows punch displacement");
            // After the push ticks run out, two more ticks must keep the new position and zero the
            // motion, so the anchor moves to where the player ended up.
            p.setPos(start.add(1, 0, 0));
            SurvivorRuntime.tick(new PlayerTickEvent.Post(p));
            SurvivorRuntime.tick(new PlayerTickEvent.Post(p));
            check(p.position().equals(start.add(1, 0, 0)) && p.getDeltaMovement().lengthSqr() == 0.0,
                    "Downed anchor settles at new position");
            SurvivorRuntime.reset(p);
            data.edit(t -> t.putBoolean("inGame", running));
            return "PASS: Tank punch horizontal momentum, height-dependent lift, Slowness 100 "
                    + "for 30 ticks, velocity synchronization flag, rejected-hit protection, "
                    + "downed movement and settling.";
        } finally {
            p.setPos(start);
            p.setDeltaMovement(Vec3.ZERO);
            p.setHealth(20);
            p.getAbilities().invulnerable = invulnerable;
            p.onUpdateAbilities();
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private TankPunchVerification() {
    }
}
