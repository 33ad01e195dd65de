/*
 * Drives a scripted, client-started smoke test of survivor bots in the Snow Fall map on the
 * integrated server. The client calls tick() each tick, which marks the run as started, fixes the
 * camera, rethrows any recorded failure and reports completion. Once started, before() advances an
 * age counter on each overworld pre-tick and runs timed stages in order: Rochelle walks out and
 * picks up a weapon, then abandons and later retries a weapon on a glass pillar, then walks a
 * carpet corridor, then catches up across a gap only while unwatched. Stage results and per-bot
 * diagnostics accumulate in trace. frame() saves screenshots requested by the server thread on the
 * next rendered frame.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotBrain;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.WeaponSpec;

/** Client smoke test of survivor bot navigation and pickups in the preserved Snow Fall map. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotSnowVerification {
    /**
     * Written on the server thread and read on the client thread; failure holds the first error
     * and stops every later stage.
     */
    private static volatile boolean started, done;
    private static volatile String failure;
    private static int age;
    /**
     * Rochelle's first observed position, used at age 320 to require at least two blocks of
     * movement (squared distance 4.0).
     */
    private static Vec3 rochelleStart;
    /**
     * Position on the previous checked tick, used to reject single-tick jumps; each scripted
     * teleport resets it so the teleport itself is not flagged.
     */
    private static Vec3 rochelleLast;

    /**
     * Screenshot file name handed from the server thread to the render thread, cleared once taken.
     */
    private static volatile String capture;
    private static boolean cameraSet;
    /**
     * attemptedPickup latches when Rochelle enters the "pickup" action between ages 401 and 639;
     * abandonedPickup latches when she later leaves it.
     */
    private static boolean attemptedPickup;
    private static boolean abandonedPickup;
    private static MapLoot highLoot;
    /**
     * Ticks after age 1040 at which Rochelle first came within four blocks; zero means not yet.
     */
    private static int catchupTicks;
    private static final StringBuilder trace = new StringBuilder();

    /**
     * Installs the camera once, then rethrows any recorded failure so the client side fails too,
     * and returns true once the final stage passes.
     */
    static boolean tick() {
        var mc = Minecraft.getInstance();
        mc.options.pauseOnLostFocus = false;
        started = true;
        if (!cameraSet) {
            // A detached armor stand serves as a fixed camera; its feet are lowered by its eye
            // height so the view sits at y 66.5.
            var camera = new ArmorStand(mc.level, 143.0, 65.0, -1424.0);
            camera.setPos(143.0, 66.5D - camera.getEyeHeight(), -1424.0);
            camera.setYRot(22.0F);
            camera.setXRot(10.0F);
            // Copying the current pose into the previous pose keeps the first frame from
            // interpolating in from the origin.
            camera.setOldPosAndRot();
            mc.setCameraEntity(camera);
            cameraSet = true;
        }
        if (failure != null) throw new IllegalStateException(failure);
        return done;
    }

    @SubscribeEvent
    public static void before(LevelTickEvent.Pre event) {
        // Runs only when the left2mine.botSnowOnly system property is true, after the client has
        // called tick() and before the run ends or fails.
        if (!Boolean.getBoolean("left2mine.botSnowOnly") || !started || done || failure != null) return;
        if (!(event.getLevel() instanceof ServerLevel server) || server != server.getServer().overworld()
                || server.players().isEmpty()) return;
        try {
            // The test rewrites blocks and discards entities, so it refuses any world whose folder
            // name lacks the smoke-test marker.
            if (!server.getServer().getWorldPath(LevelResource.ROOT)
                    .toString().contains("combat-client-smoke-")) {
                throw new IllegalStateException("Disposable smoke world required");
            }
            age++;
            var human = server.players().getFirst();
            human.setInvulnerable(true);
            // Each tick, infected are discarded and the player and all bots are made invulnerable,
            // so only navigation is tested; the stream is copied to a list before entities are
            // discarded.
            for (var entity : java.util.stream.StreamSupport.stream(server.getAllEntities().spliterator(), false).toList()) {
                if (entity instanceof CommonInfected || entity instanceof SpecialInfected) entity.discard();
                if (entity instanceof SurvivorBot bot) bot.setInvulnerable(true);
            }
            // getFirst throws if no Rochelle bot exists, which the catch below turns into a
            // failure.
            var rochelle = server.getEntities(BotContent.SURVIVOR.get(),
                    bot -> bot.character() == SurvivorCharacter.ROCHELLE).getFirst();
            if (rochelleStart == null) rochelleStart = rochelle.position();
            // Until age 320, a horizontal step over 0.75 blocks (0.5625 squared) or a vertical
            // step over 1.125 blocks in one tick counts as a teleport.
            if (age <= 320 && rochelleLast != null
                    && (rochelle.position().subtract(rochelleLast).horizontalDistanceSqr() > 0.5625D
                    || Math.abs(rochelle.getY() - rochelleLast.y) > 1.125D)) {
                throw new IllegalStateException("Rochelle teleported instead of walking out of the counter: "
                        + rochelleLast + " -> " + rochelle.position());
            }
            if (age <= 320) rochelleLast = rochelle.position();
            // Screenshot taken on the next rendered frame.
            if (age == 40 || age == 280) capture = "snow-bots-" + age + ".png";
            // Trace snapshots are taken every tick up to 45, then every 20 ticks, and the whole
            // trace is rewritten each time next to the report path.
            if (age <= 45 || age % 20 == 0) {
                trace.append("tick=").append(age).append(" player=").append(human.position()).append('\n');
                for (var entity : server.getAllEntities())
                    if (entity instanceof SurvivorBot bot) {
                        var path = bot.getNavigation().getPath();
                        trace.append(bot.character()).append(" pos=").append(bot.position())
                                .append(" move=").append(bot.getDeltaMovement())
                                .append(" | ").append(bot.brain.reason).append(" | ")
                                .append(bot.brain.diagnostics());
                        trace.append(" grounded=").append(bot.onGround())
                                .append(" collision=").append(bot.horizontalCollision).append('/')
                                .append(bot.verticalCollision)
                                .append(" speed=").append(bot.getSpeed())
                                .append(" control=").append(bot.getMoveControl().hasWanted())
                                .append(" wants=").append(bot.getMoveControl().getWantedX()).append(',')
                                .append(bot.getMoveControl().getWantedY()).append(',')
                                .append(bot.getMoveControl().getWantedZ());
                        if (path != null) {
                            trace.append(" path=").append(path.getNextNodeIndex()).append('/')
                                    .append(path.getNodeCount()).append(" reaches=")
                                    .append(path.canReach()).append(" goal=")
                                    .append(path.getTarget());
                            for (int i = path.getNextNodeIndex();
                                    i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3);
                                    i++) trace.append(" -> ").append(path.getNodePos(i));
                        }
                        // BotBrain's loot field is read reflectively to log the bot's current
                        // pickup target and whether it can see it.
                        var lootField = BotBrain.class.getDeclaredField("loot");
                        lootField.setAccessible(true);
                        var candidate = (MapLoot) lootField.get(bot.brain);
                        if (candidate != null)
                            trace.append(" loot=").append(candidate.getItem()).append('@')
                                    .append(candidate.position()).append(" sight=")
                                    .append(bot.hasLineOfSight(candidate));
                        trace.append('\n');
                    }
                Files.writeString(java.nio.file.Path.of(
                        System.getProperty("left2mine.combatClientReport") + ".trace"), trace);
            }
            // Stage one passes if Rochelle moved at least two blocks from her start, holds
            // something in slot 0 and is within four blocks of the player.
            if (age == 320) {
                if (rochelle.position().distanceToSqr(rochelleStart) < 4.0D
                        || rochelle.inventory.get(0).isEmpty() || rochelle.distanceToSqr(human) > 16.0D) {
                    throw new IllegalStateException("Rochelle did not leave the counter, collect a primary weapon and rejoin: "
                            + rochelle.position() + " " + rochelle.brain.diagnostics());
                }
                trace.insert(0, "PASS: Preserved Snow Fall bot walks out from beneath the counter lights, collects a primary weapon and rejoins the player without teleporting.\n");
            }
            if (age == 321) {
                // Clears leftover loot and freezes every bot except Rochelle so the pickup stages
                // involve her alone.
                for (var entity : java.util.stream.StreamSupport.stream(server.getAllEntities().spliterator(), false).toList())
                    if (entity instanceof MapLoot) entity.discard();
                    else if (entity instanceof SurvivorBot bot && bot != rochelle) bot.setNoAi(true);
                // Builds a stone floor at y 89 with empty space above across x 158 to 178, z -1430
                // to -1410.
                for (var edit : BlockPos.betweenClosed(158, 89, -1430, 178, 97, -1410))
                    server.setBlock(edit, (edit.getY() == 89
                            ? Blocks.STONE
                            : Blocks.AIR).defaultBlockState(), 2);
                // A 3×4×3 glass pillar whose top is at y 94 holds the shotgun placed just above
                // it, visible but out of reach on foot.
                for (var gap : BlockPos.betweenClosed(164, 90, -1419, 166, 93, -1417))
                    server.setBlock(gap, Blocks.GLASS.defaultBlockState(), 2);
                human.teleportTo(server, 169.5D, 90.0D, -1423.5D, 90.0F, 0.0F);
                human.setDeltaMovement(Vec3.ZERO);
                // Rochelle's plan and movement are cancelled and her weapon removed before she is
                // moved, so the new shotgun is the only target.
                rochelle.brain.cancel(); rochelle.brain.legs.stop();
                rochelle.teleportTo(165.5D, 90.0D, -1421.5D); rochelle.setDeltaMovement(Vec3.ZERO);
                rochelle.inventory.set(0, ItemStack.EMPTY); rochelle.syncState();
                highLoot = MapLoot.create(server, new ItemStack(CombatContent.gun(WeaponSpec.PUMP_SHOTGUN)),
                        165.5D, 94.01D, -1418.5D);
                highLoot.rest(0.0F, 0.0F, 90.0F); server.addFreshEntity(highLoot);
            }
            // Pickup behaviour is sampled only while the pillar stands (ages 401 to 639).
            if (age > 400 && age < 640) {
                if (rochelle.action().equals("pickup")) attemptedPickup = true;
                if (attemptedPickup && !rochelle.action().equals("pickup")) abandonedPickup = true;
            }
            if (age == 600) {
                // By age 600 Rochelle must have tried the pickup, given it up, not be retrying it
                // and be back within four blocks, with the shotgun still in place.
                if (!attemptedPickup || !abandonedPickup || rochelle.action().equals("pickup")
                        || rochelle.distanceToSqr(human) > 16.0D || highLoot.isRemoved()) {
                    throw new IllegalStateException("Visible unreachable pickup kept the bot from following: attempted="
                            + attemptedPickup + " abandoned=" + abandonedPickup + " "
                            + rochelle.brain.diagnostics());
                }
                trace.append("PASS: Visible unreachable weapon is abandoned and the survivor rejoins instead of immediately retrying.\n");
            }
            // Removing the glass makes the shotgun reachable for the retry check at age 840.
            if (age == 640) for (var edit : BlockPos.betweenClosed(164, 90, -1419, 166, 93, -1417))
                server.setBlock(edit, Blocks.AIR.defaultBlockState(), 2);
            if (age == 840) {
                if (rochelle.inventory.get(0).isEmpty() || !highLoot.isRemoved())
                    throw new IllegalStateException("Previously unreachable weapon was never retried after becoming accessible");
                trace.append("PASS: Formerly unreachable weapon is collected once accessible and its retry delay expires.\n");
                // Walled carpet corridor along z = -1429 with a stone ceiling two blocks above the floor.
                for (var edit : BlockPos.betweenClosed(158, 90, -1430, 178, 92, -1428))
                    server.setBlock(edit, (edit.getX() == 158 || edit.getX() == 178 || edit.getZ() != -1429
                            || edit.getY() == 92 ? Blocks.STONE
                            : edit.getY() == 90 ? Blocks.RED_CARPET
                            : Blocks.AIR).defaultBlockState(), 2);
                // The player stands at the east end and Rochelle at the west end, 16 blocks apart,
                // both at carpet-top height 90.0625.
                human.teleportTo(server, 176.5D, 90.0625D, -1428.5D, 90.0F, 0.0F); human.setDeltaMovement(Vec3.ZERO);
                rochelle.brain.cancel(); rochelle.brain.legs.stop();
                rochelle.teleportTo(160.5D, 90.0625D, -1428.5D); rochelle.setDeltaMovement(Vec3.ZERO);
                rochelle.setOnGround(true); rochelleLast = rochelle.position();
            }
            // During the corridor walk every tick's horizontal step must stay within 0.75 blocks.
            if (age > 840 && age <= 1040) {
                if (rochelle.position().subtract(rochelleLast).horizontalDistanceSqr() > 0.5625D)
                    throw new IllegalStateException("Carpet route used a teleport");
                rochelleLast = rochelle.position();
            }
            if (age == 1040) {
                // Rochelle must end within four blocks of the player and still on the carpet
                // surface, within 0.01 of y 90.0625.
                if (rochelle.distanceToSqr(human) > 16.0D
                        || Math.abs(rochelle.getY() - 90.0625D) > 0.01D)
                    throw new IllegalStateException("Bot cannot walk along carpet under an ordinary ceiling: "
                            + rochelle.brain.diagnostics());
                trace.append("PASS: Body clearance preserves normal carpet walking under a two-block ceiling without teleporting.\n");
                // Clearing x 168 to 170 down to y 84 removes the floor and corridor in that band.
                for (var edit : BlockPos.betweenClosed(168, 84, -1430, 170, 92, -1410))
                    server.setBlock(edit, Blocks.AIR.defaultBlockState(), 2);
                // The cleared gap cuts the corridor, leaving the player unreachable on foot.
                human.teleportTo(server, 176.5D, 90.0625D, -1428.5D, -90.0F, 0.0F);
                human.setDeltaMovement(Vec3.ZERO);
                rochelle.brain.cancel(); rochelle.brain.legs.stop();
                rochelle.teleportTo(160.5D, 90.0625D, -1428.5D);
                rochelle.setDeltaMovement(Vec3.ZERO); rochelle.setOnGround(true);
            }
            // Records the first tick (1 to 60 after age 1040) at which Rochelle is within four
            // blocks; any value set here is nonzero.
            if (age > 1040 && age <= 1100 && rochelle.distanceToSqr(human) < 16.0D && catchupTicks == 0) {
                catchupTicks = age - 1040;
            }
            // 60 ticks is three seconds at the standard 20 ticks per second.
            if (age == 1100) {
                if (catchupTicks == 0)
                    throw new IllegalStateException("Unreachable bot did not catch up within three seconds: "
                            + rochelle.brain.diagnostics());
                trace.append("PASS: Unreachable bot regroups out of view in ").append(catchupTicks)
                        .append(" ticks without waiting for a trail.\n");
                // Yaw 90 turns the player west toward Rochelle, so the next stage watches the bot.
                human.teleportTo(server, 176.5D, 90.0625D, -1428.5D, 90.0F, 0.0F);
                human.setDeltaMovement(Vec3.ZERO);
                rochelle.brain.cancel(); rochelle.brain.legs.stop();
                rochelle.teleportTo(160.5D, 90.0625D, -1428.5D);
                rochelle.setDeltaMovement(Vec3.ZERO); rochelle.setOnGround(true);
                rochelleLast = rochelle.position();
            }
            // No teleport-sized step is allowed while the player faces the bot.
            if (age > 1100 && age <= 1160) {
                if (rochelle.position().subtract(rochelleLast).horizontalDistanceSqr() > 0.5625D)
                    throw new IllegalStateException("Watched bot teleported in the player's view");
                rochelleLast = rochelle.position();
            }
            if (age == 1160) {
                // Rochelle must still be at least six blocks away (36 squared).
                if (rochelle.distanceToSqr(human) < 36.0D)
                    throw new IllegalStateException("Bot crossed an unreachable gap while watched");
                trace.append("PASS: Catch-up remains blocked while the player is looking at the bot.\n");
                // Yaw -90 faces east, away from the bot, which should let catch-up happen within
                // the next 40 ticks.
                human.teleportTo(server, 176.5D, 90.0625D, -1428.5D, -90.0F, 0.0F);
                human.setDeltaMovement(Vec3.ZERO);
            }
            if (age == 1200) {
                if (rochelle.distanceToSqr(human) > 16.0D)
                    throw new IllegalStateException("Bot did not promptly catch up when the player looked away");
                trace.append("PASS: Bot catches up behind the player after they look away.\n");
                done = true;
            }
        } catch (Exception error) {
            // Any thrown exception, including check failures and reflection errors, becomes the
            // failure message that tick() rethrows.
            failure = error.toString();
        }
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Takes the pending name and clears it first, so each request produces at most one
        // screenshot.
        if (!Boolean.getBoolean("left2mine.botSnowOnly") || capture == null) return;
        var name = capture; capture = null;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // Screenshots are written beside the file named by the left2mine.combatClientReport
            // property.
            image.writeToFile(java.nio.file.Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name));
        } catch (Exception error) {
            failure = error.toString();
        }
    }

    /**
     * Returns the accumulated trace, with the first stage's PASS line inserted at the top.
     */
    static String report() { return trace.toString(); }
}
