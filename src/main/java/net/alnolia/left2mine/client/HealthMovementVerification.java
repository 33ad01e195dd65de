/*
 * Checks survivor health rules across a server-side part and a client-side part, driven by
 * repeated tick() calls. Once the local player is 80 ticks old, step 1 queues one server action.
 * That action downs the player and checks that the Hunter and Smoker restraint effects freeze the
 * bleed timer and absorption, and that a real Hunter still drains it. It then leaves the player at
 * 4 health. Step 20 reads that value on the client and runs applyHealthMovement over several
 * health, absorption, ground and build cases. Server-thread errors are kept in failure and
 * rethrown by the next tick().
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Completion check for special-attack restraint while downed and for low-health client movement. */
final class HealthMovementVerification {
    /**
     * Text of an exception raised inside a queued server action.
     */
    private static volatile String failure;
    /**
     * Set as the last act of the step-1 server action; step 20 requires it, so that action must
     * finish within the intervening client steps.
     */
    private static volatile boolean done;
    /**
     * Counts only the calls made after the player is 80 ticks old.
     */
    private static int elapsed;

    /**
     * Returns true at step 20 once every client check passes; the argument is not read.
     */
    static boolean tick(int ignoredPhase) {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player.tickCount < 80) {
            return false;
        }
        int tick = ++elapsed;
        if (tick == 1) {
            server(player -> {
                MapSavedData data = MapSavedData.get(player.serverLevel());
                // Marks a game as running in the saved map data; the same action clears the flag
                // before it ends.
                data.edit(t -> t.putBoolean("inGame", true));
                SurvivorRuntime.reset(player);
                player.serverLevel().getGameRules()
                        .getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, player.getServer());

                // Put the player into the downed state directly through the saved survivor data.
                CompoundTag state = SurvivorState.data(player);
                state.putBoolean("down", true);
                state.putDouble("anchorX", player.getX());
                state.putDouble("anchorY", player.getY());
                state.putDouble("anchorZ", player.getZ());
                player.setHealth(1);
                SurvivorRuntime.absorption(player, 40);
                for (DeferredHolder<MobEffect, MobEffect> effect : List.of(
                        SpecialContent.PINNED, SpecialContent.SMOKED)) {
                    // Reset to 19 before each effect, so the check expects exactly 19 after 60
                    // direct survivor ticks under that effect.
                    state.putInt("bleedTicks", 19);
                    player.addEffect(new MobEffectInstance(effect, 200, 0, true, false));
                    for (int i = 0; i < 60; i++) {
                        SurvivorRuntime.tick(new PlayerTickEvent.Post(player));
                    }
                    check(player.getAbsorptionAmount() == 40 && state.getInt("bleedTicks") == 19,
                            "Bleed timer and health pause for " + effect.getId());
                    player.removeEffect(effect);
                    SurvivorRuntime.tick(new PlayerTickEvent.Post(player));
                    // One tick after release must take absorption from 40 to 39.4 and leave
                    // bleedTicks at 0; absorption is then refilled to 40 so the second effect
                    // starts from the same values.
                    check(Math.abs(player.getAbsorptionAmount() - 39.4f) < 0.001
                            && state.getInt("bleedTicks") == 0,
                            "Bleeding resumes after release");
                    SurvivorRuntime.absorption(player, 40);
                }

                // A real Hunter proves the interaction from the other side without
                // relying on mob-target selection. The actor's own tick should drain it.
                SpecialInfected hunter = new SpecialInfected(
                        SpecialContent.TYPES.get(SpecialKind.HUNTER).get(), player.level(),
                        SpecialKind.HUNTER);
                hunter.setPos(player.position());
                player.serverLevel().addFreshEntity(hunter);
                // The Hunter must accept the capture; 20 direct ticks must then bring absorption
                // below 40 even though the player is downed.
                check(hunter.capture(player), "Actual Hunter capture");
                for (int i = 0; i < 20; i++) {
                    hunter.tick();
                }
                check(player.getAbsorptionAmount() < 40, "Captor still deals damage while downed");
                hunter.release();
                hunter.discard();
                // Leaves the player standing, out of game, at 4 health with no absorption, which
                // is the state step 20 reads on the client.
                SurvivorRuntime.reset(player);
                data.edit(t -> t.putBoolean("inGame", false));
                player.setHealth(4);
                SurvivorRuntime.absorption(player, 0);
                done = true;
            });
        }
        if (tick == 20) {
            check(done && mc.player.getHealth() == 4, "Low health reaches connected client");
            LocalPlayer p = mc.player;
            Vec3 motion = p.getDeltaMovement();
            boolean grounded = p.onGround();
            boolean build = p.getAbilities().mayBuild;
            AttributeInstance capacity = p.getAttribute(Attributes.MAX_ABSORPTION);
            double oldCapacity = capacity.getBaseValue();
            // Raised so the 6 points of absorption in the temporary-health case fit under the
            // maximum. The original base value, build ability, ground flag and motion are all
            // restored in finally.
            capacity.setBaseValue(20);
            try {
                p.getAbilities().mayBuild = false;
                p.setOnGround(true);
                // Expected horizontal factors: 4 health gives 0.72, 5 gives 0.925, 9 gives 0.945
                // and 10 gives 1.0. The temporary case 4 + 6 counts as 10 and also gives 1.0.
                movement(4, 0, 0.72);
                movement(5, 0, 0.925);
                movement(9, 0, 0.945);
                movement(10, 0, 1.0);
                // Temporary health counts toward the movement threshold.
                movement(4, 6, 1.0);
                // Airborne players and players who may build keep their full motion.
                p.setOnGround(false);
                movement(4, 0, 1.0);
                p.setOnGround(true);
                p.getAbilities().mayBuild = true;
                movement(4, 0, 1.0);
            } finally {
                capacity.setBaseValue(oldCapacity);
                p.getAbilities().mayBuild = build;
                p.setOnGround(grounded);
                p.setDeltaMovement(motion);
            }
            // Puts the player back to full health with no absorption on the server.
            server(player -> {
                player.setHealth(20);
                SurvivorRuntime.absorption(player, 0);
            });
            return true;
        }
        return false;
    }

    /**
     * Sets client health and absorption and starts from motion (1, 0.3, -1). It then expects x and
     * z scaled by factor and y untouched within 1e-5; factor 0.72 must give (0.72, 0.3, -0.72).
     */
    private static void movement(float health, float temporary, double factor) {
        LocalPlayer p = Minecraft.getInstance().player;
        p.setHealth(health);
        p.setAbsorptionAmount(temporary);
        p.setDeltaMovement(1, 0.3, -1);
        net.alnolia.left2mine.client.PlayerRulesClient.applyHealthMovement(p);
        check(p.getDeltaMovement().distanceTo(new Vec3(factor, 0.3, -factor)) < 1e-5,
                "Movement factor at " + health + " + " + temporary);
    }

    /**
     * No pending flag is kept; tick() does not wait for the action and relies on done being set by
     * step 20.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            }
        });
    }

    /**
     * Fails the whole check by throwing, which ends the run at the current step.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Fixed summary text; nothing in it is computed.
     */
    static String report() {
        return "PASS: Hunter/Smoker restraints pause downed bleed timer and health loss, release resumes bleeding, actual Hunter still damages a downed captive; connected-client low health and horizontal movement factors at 4/5/9/10 health, temporary-health recovery, airborne/build-mode exclusions and unchanged vertical motion. Solo auto-escape intentionally omitted for planned NPC teammates.\n";
    }
}
