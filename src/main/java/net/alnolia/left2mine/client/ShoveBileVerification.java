/*
 * Runs a scripted client-side check of directional shoving, Smoker grab step height and bile
 * attraction in a singleplayer world. The check advances one stage per tick call once the local
 * player is 80 ticks old. Stages at elapsed 1, 15, 30, 35 and 50 either read client state directly
 * or queue work on the integrated server through server. The volatile done flag lets a server
 * stage signal the next client stage that it finished. Shove sounds are counted by the
 * PlaySoundEvent listener. A failed check throws IllegalStateException; server-side failures are
 * stored in failure and rethrown on the next tick call.
 */
package net.alnolia.left2mine.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.InfectedPaths;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
final class ShoveBileVerification {
    /**
     * Text of an exception caught on the server thread. It is volatile because it is written there
     * and read on the client thread by tick.
     */
    private static volatile String failure;
    /**
     * Set at the end of each server stage that changes it, and read by the client at elapsed 15,
     * 30 and the final return. It is cleared before the stages at 15 and 50 queue their server
     * work, so a stale true cannot satisfy the next check.
     */
    private static volatile boolean done;
    /**
     * Entities spawned in one stage and inspected, released or discarded in a later stage.
     */
    private static SpecialInfected smoker;
    private static CommonInfected near;
    private static CommonInfected far;
    private static int elapsed;
    private static int swingSounds;
    private static int infectedSounds;
    private static int worldSounds;
    /**
     * Sound counts snapshotted at elapsed 30, so elapsed 35 can tell which sounds the empty shove
     * added.
     */
    private static int swingBeforeMiss;
    private static int infectedBeforeMiss;
    private static int worldBeforeMiss;

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Counting happens only when the JVM system property left2mine.shoveBileOnly is true.
        // Events without a sound are ignored.
        if (!Boolean.getBoolean("left2mine.shoveBileOnly")
                || event.getSound() == null) {
            return;
        }
        // Matches on the full namespaced sound id; any other sound falls into the empty default
        // branch.
        switch (event.getSound().getLocation().toString()) {
            case "left2mine:shove_swing" -> swingSounds++;
            case "left2mine:shove_infected" -> infectedSounds++;
            case "left2mine:shove_world" -> worldSounds++;
            default -> {
            }
        }
    }

    static boolean tick(int ignored) {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Before the player is 80 ticks old, elapsed does not advance, so every stage timing below
        // counts from that point.
        if (minecraft.player.tickCount < 80) {
            return false;
        }
        int tick = ++elapsed;
        // Yaw 0 faces +Z, so the mob at z +1.5 is in front, the one at z -1.5 is behind and the
        // one at x +1.5 is to the side; only the front one may gain horizontal speed.
        if (tick == 1) {
            server(player -> {
                player.setYRot(0F);
                player.setXRot(0F);
                CommonInfected front = common(player, 0, 1.5);
                CommonInfected back = common(player, 0, -1.5);
                CommonInfected side = common(player, 1.5, 0);
                check(GunItem.handle(player, new GunAction(
                        player.getInventory().selected, GunAction.SHOVE)),
                        "Actual shove accepted");
                check(front.getDeltaMovement().horizontalDistanceSqr() > 0.1,
                        "Front target shoved");
                // Exact zero is required, so any push at all to the rear or side target fails the
                // stage.
                check(back.getDeltaMovement().horizontalDistanceSqr() == 0
                                && side.getDeltaMovement().horizontalDistanceSqr()
                                == 0,
                        "Side and rear targets excluded");
                front.discard();
                back.discard();
                side.discard();

                smoker = new SpecialInfected(
                        SpecialContent.TYPES.get(SpecialKind.SMOKER).get(),
                        player.level(), SpecialKind.SMOKER);
                smoker.setPos(player.position().add(0, 0, 3));
                smoker.setNoAi(true);
                player.serverLevel().addFreshEntity(smoker);
                // The capture must succeed. SMOKED is then applied for 100 ticks at amplifier 0,
                // ambient and without particles, and the server step height must read 1.1.
                check(smoker.capture(player), "Smoker capture");
                player.addEffect(new MobEffectInstance(SpecialContent.SMOKED,
                        100, 0, true, false));
                check(Math.abs(player.getAttributeValue(Attributes.STEP_HEIGHT)
                                - 1.1) < 0.001,
                        "Grab raises step height");
                done = true;
            });
        }
        // Fourteen steps later, the stage-1 shove must have produced both swing and
        // infected-impact sounds on the client. The synced step height must also read 1.1, which
        // only counts if stage 1 actually set done.
        if (tick == 15) {
            check(swingSounds > 0 && infectedSounds > 0,
                    "Connected shove played swing and infected impact sounds");
            check(done && Math.abs(minecraft.player.getAttributeValue(
                            Attributes.STEP_HEIGHT) - 1.1) < 0.001,
                    "Client receives grab step height");
            done = false;
            server(player -> {
                // After release, step height must fall back to 0.6. SMOKED is then reapplied for
                // only 2 ticks, so elapsed 30 can confirm that its expiry also leaves the client
                // at 0.6.
                smoker.release();
                smoker.discard();
                check(Math.abs(player.getAttributeValue(Attributes.STEP_HEIGHT)
                                - 0.6) < 0.001,
                        "Release restores step height");
                player.addEffect(new MobEffectInstance(SpecialContent.SMOKED,
                        2, 0, true, false));

                // Marks the map as in game and zeroes lurkingCount, so bile credits are counted
                // from zero.
                MapSavedData data = MapSavedData.get(player.serverLevel());
                data.edit(tag -> {
                    tag.putBoolean("inGame", true);
                    tag.putInt("lurkingCount", 0);
                });

                BlockPos origin = player.blockPosition();
                // Lays a stone floor one block below the player, 26 by 5 blocks (x -2..23, z
                // -2..2), under both the 3-block and 21-block spawn points. Flag 2 sends the
                // change to clients.
                for (int x = -2; x <= 23; x++) {
                    for (int z = -2; z <= 2; z++) {
                        player.serverLevel().setBlock(origin.offset(x, -1, z),
                                Blocks.STONE.defaultBlockState(), 2);
                    }
                }
                near = common(player, 3, 0);
                far = common(player, 21, 0);
                // Bile lasts 26 ticks. lurkingCount must still be 0 straight after it is applied,
                // so no credit comes with the initial application.
                player.addEffect(new MobEffectInstance(SpecialContent.BILE,
                        26, 0, true, false));
                check(data.configuration().getInt("lurkingCount") == 0,
                        "No immediate bile reinforcement batch");
                done = true;
            });
        }
        // Fifteen steps into the 26-tick bile, exactly two credits must exist. The mob 3 blocks
        // away must target the player and the one 21 blocks away must not.
        if (tick == 30) {
            check(done && Math.abs(minecraft.player.getAttributeValue(
                            Attributes.STEP_HEIGHT) - 0.6) < 0.001,
                    "Expired grab restores client step height");
            server(player -> {
                check(MapSavedData.get(player.serverLevel())
                                .configuration().getInt("lurkingCount") == 2,
                        "Two timed bile credits");
                check(near.getTarget() == player && far.getTarget() == null,
                        "Reachable nearby infected attracted; 21-block target excluded");
                near.discard();
                far.discard();
                // Pitch -75 looks steeply upward, so this shove is expected to hit nothing.
                player.setXRot(-75F);
                check(GunItem.handle(player, new GunAction(
                                player.getInventory().selected, GunAction.SHOVE)),
                        "Empty shove accepted");
            });
            // The snapshot is taken in the same call that queues the empty shove. Elapsed 35 then
            // expects only the swing count to have grown.
            swingBeforeMiss = swingSounds;
            infectedBeforeMiss = infectedSounds;
            worldBeforeMiss = worldSounds;
        }
        if (tick == 35) {
            check(swingSounds > swingBeforeMiss
                            && infectedSounds == infectedBeforeMiss
                            && worldSounds == worldBeforeMiss,
                    "Missed shove played only the swing sound");
        }
        // By now the 26-tick bile has ended. lurkingCount must still be 2, proving that expiry
        // adds no credit.
        if (tick == 50) {
            done = false;
            server(player -> {
                check(!player.hasEffect(SpecialContent.BILE),
                        "Bile naturally expired");
                check(MapSavedData.get(player.serverLevel())
                                .configuration().getInt("lurkingCount") == 2,
                        "No reinforcement after expiry");
                CommonInfected trapped = common(player, 4, 0);
                BlockPos trappedPos = trapped.blockPosition();
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        for (int y = 0; y <= 2; y++) {
                            // Fills the 3x3x3 cube around the mob with stone, except the mob's own
                            // column at heights 0 and 1. This leaves walls on every side and a
                            // roof at height 2.
                            if (x != 0 || z != 0 || y == 2) {
                                player.serverLevel().setBlock(
                                        trappedPos.offset(x, y, z),
                                        Blocks.STONE.defaultBlockState(), 2);
                            }
                        }
                    }
                }
                InfectedPaths.clear(player.serverLevel());
                // Runs one bile effect tick directly, because the effect has already expired. The
                // walled-in mob must stay untargeted.
                SpecialContent.BILE.get()
                        .applyEffectTick(player, 0);
                check(trapped.getTarget() == null,
                        "Unreachable infected not redirected");
                trapped.discard();
                // Removes all 27 cube positions, including the empty cells the mob stood in.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        for (int y = 0; y <= 2; y++) {
                            player.serverLevel().removeBlock(
                                    trappedPos.offset(x, y, z), false);
                        }
                    }
                }
                MapSavedData.get(player.serverLevel()).edit(
                        tag -> tag.putBoolean("inGame", false));
                done = true;
            });
        }
        // Completion needs at least 60 steps and the elapsed-50 server stage to have set done.
        return tick >= 60 && done;
    }

    /**
     * Spawns a common infected with AI disabled, offset by x and z from the player at the same
     * height, so it only moves when something pushes it.
     */
    private static CommonInfected common(ServerPlayer player, double x, double z) {
        CommonInfected mob = new CommonInfected(CombatContent.COMMON.get(),
                player.level());
        mob.setNoAi(true);
        mob.setPos(player.position().add(x, 0, z));
        player.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * Runs action on the integrated server thread for the player with the local player's UUID.
     * Exceptions are raised on that thread, so they are kept in failure for the next tick call to
     * rethrow.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                action.accept(minecraft.getSingleplayerServer()
                        .getPlayerList().getPlayer(id));
            } catch (Exception exception) {
                failure = exception.toString();
            }
        });
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Fixed summary text; no recorded state is read.
     */
    static String report() {
        return "PASS: Actual directional shove excludes side/rear targets; connected shove hit/miss sounds; Smoker capture/release/expiry and client step-height synchronization; two timed bile credits per pulse with no initial batch or post-expiry credit, reachable 20-block attraction and out-of-range/unreachable exclusions.\n";
    }
}
