/*
 * Runs a fixed timeline of ticks against one Charger in a walled arena: build and spawn at tick 1,
 * windup checks at 10 and 14, capture and pound checks at 55, client sync at 65, death release at
 * 90, then a posed preview for screenshots at 120 and 131. Steps that need server state go through
 * server(), which sets pending so the timeline waits and stores any exception in failure for the
 * next call to throw. From tick 140 on, each call hands off to ChargerTerrainVerification.tick and
 * returns its result.
 */
package net.alnolia.left2mine.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Checks a Charger's charge, carry and pound on server and client, and saves screenshots of its poses. */
final class ChargerVerification {
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Counts only calls made while no server step is pending, so timeline ticks can lag real
     * client ticks.
     */
    private static int ticks;
    /**
     * Network id of the spawned charger, used to find its client copy.
     */
    private static int id;
    private static SpecialInfected charger;
    private static Vec3 start;
    private static Vec3 windupPosition;
    private static float health;
    private static boolean chargePoseCaptured;

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        var mc = Minecraft.getInstance();
        final var tick = ++ticks;
        // The first client frame showing action 2 with no victim, running but holding no one, is
        // saved as the charge pose.
        if (!chargePoseCaptured && mc.level.getEntity(id) instanceof SpecialInfected mob
                && mob.action() == 2 && mob.victimId() < 0) {
            try (var shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                shot.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                        .resolveSibling("charger-charge-pose.png"));
                chargePoseCaptured = true;
            } catch (java.io.IOException error) { throw new IllegalStateException(error); }
        }
        if (tick == 1) server(p -> {
            SurvivorRuntime.reset(p);
            p.setHealth(20);
            p.setInvulnerable(false);
            p.setGameMode(GameType.ADVENTURE);
            start = p.position();
            var level = p.serverLevel();
            MapSavedData.get(level).edit(t -> {
                t.putBoolean("inGame", true);
                t.putLong("survivorWipeAt", level.getGameTime() + 10_000L);
            });
            // Stone floor under a 15 by 25 area with 4 blocks of air above, except a stone wall
            // across z -3, north of the player, which ends the carry.
            for (int x = -7; x <= 7; x++) for (int z = -12; z <= 12; z++) {
                level.setBlock(p.blockPosition().offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 4; y++) level.setBlock(p.blockPosition().offset(x, y, z),
                        z == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            charger = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(level);
            // Spawns 7 blocks south, facing north toward the player and the wall.
            charger.moveTo(p.getX(), p.getY(), p.getZ() + 7, 180, 0);
            level.addFreshEntity(charger);
            id = charger.getId();
            charger.setTarget(p);
            charger.setLastHurtByMob(p);
            // Capture must fail while the charger is not charging.
            check(!charger.capture(p), "Cannot grab outside a charge");
        });
        if (tick == 10) server(p -> {
            check(charger.action() == 1, "Visible warning before charge");
            check(charger.victimId() < 0, "Warning cannot capture");
            windupPosition = charger.position();
        });
        if (tick == 14) server(p -> {
            check((charger.action() == 1 || charger.action() == 2) && charger.victimId() < 0,
                    "Warning/launch transition captured early");
            // Moving more than .3 within 4 ticks shows the charger keeps moving through its
            // windup.
            check(charger.position().distanceTo(windupPosition) > .3, "Charger keeps walking during its windup");
        });
        if (tick == 55) server(p -> {
            check(charger.victimId() == p.getId(), "Charge captures player");
            check(charger.action() == 3, "Wall ends carry and starts pounding");
            // Pinned against the wall at block z -3, the player must end 1 to 3 blocks north of
            // the start.
            check(p.getZ() < start.z - 1 && p.getZ() > start.z - 3,
                    "Carried survivor stays in front of wall");
            check(SpecialContent.restrained(p) && p.hasEffect(SpecialContent.CHARGED),
                    "Server restraint effect");
            check(!charger.shove(p), "Charger resists shoves");
            health = p.getHealth();
            // A hunter that is never added to the world tries to take the captive and is then
            // discarded.
            var hunter = SpecialContent.TYPES.get(SpecialKind.HUNTER).get().create(p.level());
            check(!hunter.capture(p), "Second infected cannot steal captive");
            hunter.discard();
        });
        if (tick == 65) {
            var remoteCharger = (SpecialInfected) mc.level.getEntity(id);
            check(remoteCharger != null && remoteCharger.victimId() == mc.player.getId(),
                    "Client receives captive ID");
            check(mc.player.hasEffect(SpecialContent.CHARGED), "Client receives Charger effect");
            // Bakes a fresh Charger model to check the arm sides: rightArm on negative x, leftArm
            // on positive x.
            var model = new SpecialModel(SpecialModel.layer(SpecialKind.CHARGER).bakeRoot(), SpecialKind.CHARGER);
            check(model.rightArm.x < 0 && model.leftArm.x > 0, "Correct anatomical arm sides");
        }
        if (tick == 90) server(p -> {
            // Either lost health or being downed counts as damage from pounding.
            check(p.getHealth() < health || SurvivorState.down(p),
                    "Pounding damages captive: " + health + " -> " + p.getHealth());
            charger.hurt(p.damageSources().genericKill(), 10_000);
            check(!SpecialContent.restrained(p), "Death releases captive immediately");
            check(!p.hasEffect(SpecialContent.CHARGED), "Death clears effect");
            SurvivorRuntime.reset(p);
            SurvivorRuntime.cancelWipe(p.serverLevel());
        });
        if (tick == 100) {
            check(!mc.player.hasEffect(SpecialContent.CHARGED), "Client clears restraint after rescue");
            // The hidden GUI and a 45 degree field of view frame the screenshots.
            mc.options.hideGui = true;
            mc.options.fov().set(45);
            server(p -> {
                p.setGameMode(GameType.CREATIVE);
                // Day time 6,000 is noon; with clear weather this keeps the lighting steady for
                // the screenshots.
                p.serverLevel().setDayTime(6_000);
                p.serverLevel().setWeatherParameters(6_000, 0, false, false);
                // Faces south with pitch 6, so the preview 5 blocks ahead is in view.
                p.connection.teleport(start.x, start.y, start.z, 0, 6);
                var preview = SpecialContent.TYPES.get(SpecialKind.CHARGER).get().create(p.level());
                preview.moveTo(start.x, start.y, start.z + 5, 160, 0);
                preview.yHeadRot = 160;
                preview.yBodyRot = 160;
                try {
                    var action = SpecialInfected.class.getDeclaredMethod("action", int.class);
                    action.setAccessible(true);
                    // Action 3 puts the preview in its pound state.
                    action.invoke(preview, 3);
                } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
                // No AI and no sound, so the pose stays put for the screenshots.
                preview.setNoAi(true);
                preview.setSilent(true);
                p.serverLevel().addFreshEntity(preview);
            });
        }
        // Two frames 11 ticks apart capture the pound raised and at impact.
        if (tick == 120 || tick == 131) try (var shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            shot.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(tick == 120 ? "charger-pound-raised.png" : "charger-pound-impact.png"));
        } catch (java.io.IOException error) { throw new IllegalStateException(error); }
        if (tick < 140) return false;
        return ChargerTerrainVerification.tick();
    }

    /**
     * Queues task on the integrated server with the server's player, looked up by UUID; pending
     * holds the timeline until it runs, and failure keeps any exception for tick to throw.
     */
    private static void server(Consumer<ServerPlayer> task) {
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try { task.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception error) { failure = error.toString(); }
            finally { pending = false; }
        });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

}
