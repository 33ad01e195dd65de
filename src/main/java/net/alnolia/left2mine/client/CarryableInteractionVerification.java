/*
 * Drives a client-side check, one step per tick() call, that gas can and propane carryables can be
 * picked up by right-click from an aim just outside the vanilla pick box, and that bare-handed
 * punches cannot set them off. Six pickup scenarios run first, each rebuilding a stone-floored air
 * pocket and spawning one carryable ahead of the player; a punch and damage phase follows. World
 * changes go through server(), which queues work on the integrated server and sets pending until
 * it ends. tick() stalls while pending and rethrows any server-side failure on its next call.
 * Every pass is appended to RESULTS and rewritten to a report file.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CarryableEntity;
import net.alnolia.left2mine.combat.CarryableKind;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.MeleeDamage;

final class CarryableInteractionVerification {
    private CarryableInteractionVerification() {
    }

    /**
     * Set by server() and cleared on the server thread when the queued action ends; while true,
     * tick() returns without advancing ticks, so each step waits for the previous world change.
     */
    private static volatile boolean pending;
    /**
     * Holds the text of an exception thrown on the server thread; the next tick() rethrows it, so
     * a failed server-side check stops the run.
     */
    private static volatile String failure;
    /**
     * Written on the server thread and read by the client to find the same entity in its own
     * level.
     */
    private static volatile int objectId;
    /**
     * Counts only ticks that were not stalled by pending, and is reset to 0 when a pickup scenario
     * ends.
     */
    private static int ticks;
    /**
     * Values 0 to 5 select pickup scenarios; from 6 on, the punch phase runs.
     */
    private static int scenario;
    /**
     * Captured from the player's position in the first scenario and then reused, so every scenario
     * builds its arena at the same spot.
     */
    private static BlockPos base;
    private static CarryableEntity object;
    private static final StringBuilder RESULTS = new StringBuilder();

    static boolean tick() {
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) return false;
        Minecraft mc = Minecraft.getInstance();
        int t = ++ticks;
        // Per scenario: 0 propane with empty hand, 1 propane with pistol, 2 gas can empty, 3 gas
        // can with pistol, 4 propane empty, 5 gas can empty; 4 and 5 turn and click in the same
        // tick.
        if (scenario < 6) {
            CarryableKind kind = scenario >= 2 && scenario != 4 ? CarryableKind.GAS_CAN : CarryableKind.PROPANE;
            boolean empty = scenario % 2 == 0 || scenario >= 4;
            if (t == 1) server(p -> {
                CombatRuntime.cleanup(p.serverLevel());
                BotRoster.clear(p.serverLevel());
                net.alnolia.left2mine.survival.SurvivorState.clear(p);
                if (base == null) base = p.blockPosition();
                // Clears a 9 by 10 by 5 block box around base with a stone floor one block below;
                // flag 2 sends the changes to clients.
                for (int x = -4; x <= 4; x++) for (int z = -4; z <= 5; z++) for (int y = -1; y < 4; y++)
                    p.serverLevel().setBlock(base.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                p.teleportTo(p.serverLevel(), base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
                p.setGameMode(GameType.ADVENTURE);
                p.getInventory().clearContent();
                if (!empty) p.getInventory().setItem(0, CombatContent.PISTOL.get().getDefaultInstance());
                SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges();
                // Two blocks toward +Z, which is where yaw 0 from the teleport faces.
                object = spawn(p, kind, Vec3.atBottomCenterOf(base).add(0, 0, 2));
                objectId = object.getId();
            });
            if (t == 15) {
                check(mc.player.getMainHandItem().isEmpty() == empty, kind + " held-item state synchronized");
                var target = mc.level.getEntity(objectId);
                check(target != null, "Carryable tracked by client");
                // Quick-turn scenarios first look 3 blocks toward -Z, directly away from the
                // object, so it must not be outlined yet.
                if (scenario >= 4) aim(mc.player.getEyePosition().add(0, 0, -3));
                else aimEdge(target);
            }
            if (t == 18) {
                var target = mc.level.getEntity(objectId);
                if (scenario >= 4) {
                    check(!InteractableHighlights.outlined(target), "Quick-turn fixture initially looks away");
                    aimEdge(target);
                    // Refreshes the client pick for the new aim within this same tick instead of
                    // waiting for the next frame.
                    mc.gameRenderer.pick(1f);
                }
                Vec3 eye = mc.player.getEyePosition();
                Vec3 end = eye.add(mc.player.getLookAngle().scale(3));
                // A 3-block ray along the look direction must miss the entity box grown by its
                // pick radius, so the pickup that follows depends on the mod's wider aim and not
                // on vanilla entity targeting.
                check(target.getBoundingBox().inflate(target.getPickRadius()).clip(eye, end).isEmpty(),
                        "Aim is outside vanilla entity pick box");
                if (scenario < 4) {
                    check(InteractableHighlights.outlined(target) && InteractableHighlights.reachable(),
                            kind + " forgiving white outline with " + (empty ? "empty hand" : "pistol"));
                }
                if (scenario < 4) {
                    KeyMapping.click(mc.options.keyUse.getKey());
                } else {
                    try {
                        // Invokes Minecraft's private startUseItem directly, so the use happens in
                        // the same tick as the turn instead of through a key click.
                        var use = Minecraft.class.getDeclaredMethod("startUseItem");
                        use.setAccessible(true);
                        use.invoke(mc);
                    } catch (ReflectiveOperationException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            if (t == 26) {
                check(mc.player.getMainHandItem().is(kind.item()),
                        kind + (scenario >= 4 ? " immediate turn-and-click pickup with " : " edge pickup with ")
                                + (empty ? "empty hand" : "pistol"));
                // Runs on the server after this client check; scenario and ticks change at once,
                // but the next scenario's setup waits until this action clears pending.
                server(p -> {
                    check(object.isRemoved() && p.getMainHandItem().is(kind.item()), "Server completed one pickup");
                    CombatRuntime.cleanup(p.serverLevel());
                });
                scenario++;
                ticks = 0;
            }
            return false;
        }
        // Punch phase: propane is punched at tick 15 and a gas can at tick 35, both with an empty
        // hand, then both kinds take direct damage.
        if (t == 1) server(p -> {
            p.getInventory().clearContent();
            SurvivorActor.select(p, 0);
            p.inventoryMenu.broadcastChanges();
            object = spawn(p, CarryableKind.PROPANE, Vec3.atBottomCenterOf(base).add(0, 0, 2));
            objectId = object.getId();
        });
        if (t == 15) {
            check(mc.player.getMainHandItem().isEmpty(), "Punch test uses empty main hand");
            // A real attack through the client game mode, so the server handles it as a player
            // punch.
            mc.gameMode.attack(mc.player, mc.level.getEntity(objectId));
        }
        if (t == 20) server(p -> {
            check(!object.isRemoved() && !object.armed(), "Real empty-hand punch cannot detonate propane");
            object.discard();
            object = spawn(p, CarryableKind.GAS_CAN, Vec3.atBottomCenterOf(base).add(0, 0, 2));
            objectId = object.getId();
        });
        if (t == 35) mc.gameMode.attack(mc.player, mc.level.getEntity(objectId));
        if (t == 40) server(p -> {
            check(!object.isRemoved() && !object.armed(), "Real empty-hand punch cannot ignite gas can");
            object.discard();
            for (CarryableKind kind : CarryableKind.values()) {
                CarryableEntity prop = spawn(p, kind, Vec3.atBottomCenterOf(base).add(1, 0, 2));
                // 20 points of plain player-attack damage must be refused, with hurt returning
                // false, while 1 point of MeleeDamage must be accepted and arm the object: the
                // damage type decides, not the amount.
                check(!prop.hurt(p.damageSources().playerAttack(p), 20.0f) && !prop.armed(),
                        kind + " ignores even strong unarmed damage");
                check(prop.hurt(new MeleeDamage(p, prop.position(), Vec3.ZERO, true), 1.0f) && prop.armed(),
                        kind + " still reacts to actual melee weapon damage");
                prop.discard();
            }
            CombatRuntime.cleanup(p.serverLevel());
        });
        // Ends at tick 43, three counted ticks after the last server action was queued.
        return t > 42;
    }

    private static CarryableEntity spawn(ServerPlayer p, CarryableKind kind, Vec3 pos) {
        CarryableEntity prop = CarryableEntity.create(p.serverLevel(), kind.item().getDefaultInstance(), pos);
        p.serverLevel().addFreshEntity(prop);
        return prop;
    }

    /**
     * Aims 0.075 past the box's +X face, at half height, on its near -Z face: a point the vanilla
     * ray misses but the forgiving outline should accept.
     */
    private static void aimEdge(net.minecraft.world.entity.Entity target) {
        var box = target.getBoundingBox();
        aim(new Vec3(box.maxX + 0.075, (box.minY + box.maxY) / 2, box.minZ));
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, so a point straight along +Z gives 0; pitch is the negated
     * elevation, so a point 1 up and 1 ahead gives -45. Copying both into the previous-rotation
     * fields stops interpolation from the old angle.
     */
    private static void aim(Vec3 point) {
        var p = Minecraft.getInstance().player;
        var d = point.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.yRotO = p.getYRot();
        p.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        p.xRotO = p.getXRot();
    }

    /**
     * Queues the action for the server player with this client's UUID; exceptions are stored in
     * failure instead of thrown, and pending is cleared in finally so tick() resumes even after a
     * failure.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> action) {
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
     * Throws on failure; on success the whole RESULTS text is rewritten to interaction-checks.txt
     * beside the path in the left2mine.combatClientReport system property, so the file lists every
     * pass so far.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        RESULTS.append("PASS: ").append(message).append('\n');
        try {
            Files.writeString(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling("interaction-checks.txt"), RESULTS.toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Holds only passes; a failing message appears solely in the thrown exception.
     */
    static String report() {
        return RESULTS.toString();
    }
}
