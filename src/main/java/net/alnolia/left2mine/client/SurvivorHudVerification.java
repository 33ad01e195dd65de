/*
 * Runs a scripted client check of the survivor HUD and of real infected hits when the
 * left2mine.combatClientReport property is set. tick(int) is driven with a rising counter and
 * returns true at 400; each step either queues a server action through server() or asserts client
 * state a few ticks after the previous action so the result can sync. Server-thread failures are
 * stored in the volatile failure field and rethrown on the next tick call. While active, the event
 * handlers count hurt packets and health, food and survivor layer renders. frame() writes a
 * screenshot whenever a step sets capture, and report() summarizes the counters.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.PlayerFeedback;
import net.alnolia.left2mine.combat.SurvivorHealth;
import net.alnolia.left2mine.map.MapSavedData;

/** Scripted check of the adventure HUD and real infected hits, enabled by the combatClientReport property. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SurvivorHudVerification {
    /**
     * Report file path; screenshots go beside it. When it is null, counting and screenshots are
     * both off.
     */
    private static final String REPORT = System.getProperty("left2mine.combatClientReport");
    /**
     * True from tick 250 until the final check at 400; counters ignore events outside that window.
     */
    private static boolean active;
    private static int healthFrames, vanillaHealthFrames, vanillaFoodFrames;
    private static int hitPackets;
    /**
     * Incremented on the integrated server thread and read on the client thread, hence volatile,
     * as is failure.
     */
    private static volatile int verifiedHits;
    private static volatile String failure;
    /**
     * Name of the pending screenshot, taken and cleared by the next RenderFrameEvent.Post.
     */
    private static String capture;
    /**
     * Created on the server thread at tick 250, moved by each hit() and discarded at tick 390.
     */
    private static CommonInfected attacker;
    static boolean tick(int tick) {
        // Surfaces an exception recorded by an earlier server task, so a failed step stops the run
        // at the next tick.
        if (failure != null) throw new IllegalStateException(failure);
        Minecraft mc = Minecraft.getInstance();
        if (tick == 250) {
            active = true;
            // Fixed FOV and facing; both current and previous rotation are set so interpolation
            // does not blend from an old angle and screenshots stay comparable.
            mc.options.fov().set(70);
            mc.player.setYRot(0);
            mc.player.yRotO = 0;
            mc.player.setXRot(15);
            mc.player.xRotO = 15;
            server(player -> {
                // Natural regeneration is off so health changes only through the scripted hits;
                // low food with high exhaustion tests that adventure hunger gets refilled by tick
                // 260.
                player.serverLevel().getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION)
                        .set(false, player.server);
                MapSavedData.get(player.serverLevel()).edit(tag -> tag.putInt("difficulty", 2));
                player.setHealth(20);
                player.setAbsorptionAmount(0);
                player.removeAllEffects();
                player.getFoodData().setFoodLevel(3);
                player.getFoodData().setSaturation(0);
                player.getFoodData().setExhaustion(40);
                // A common infected without AI is placed 3 blocks along +Z, in front of a player
                // at yaw 0.
                attacker = new CommonInfected(CombatContent.COMMON.get(), player.level());
                attacker.setNoAi(true);
                attacker.setPos(player.position().add(0, 0, 3));
                player.serverLevel().addFreshEntity(attacker);
            });
        }
        if (tick == 260) {
            check(SurvivorHud.healthVisible() && !CombatHud.visible(),
                    "Survivor health works without holding a gun");
            check(healthFrames > 0 && vanillaHealthFrames == 0 && vanillaFoodFrames == 0,
                    "Adventure HUD replaces hearts and hides hunger");
            // Expects the food level set to 3 at tick 250 to have been refilled to 20.
            check(mc.player.getFoodData().getFoodLevel() == 20,
                    "Adventure hunger stays full after exhaustion");
            check(SurvivorHealth.bar(mc.player.getHealth(), mc.player.getAbsorptionAmount()).number() == 100,
                    "Full health reads 100");
            capture = "hud-full.png";
        }
        // Front hit; each hit() expects exactly 1 damage, so health goes from 20 to 19 here and to
        // 18 at 290.
        if (tick == 270) hit(new Vec3(0, 0, 3));
        if (tick == 280) {
            check(hitPackets == 1 && SurvivorHud.indicatorCount() == 1
                            && mc.player.getHealth() == 19,
                    "Real maul updates health and supplies one direction packet");
            capture = "hud-hit-front.png";
        }
        if (tick == 285) {
            // Turned 90 degrees so the screenshot shows the existing arrow at a new angle.
            mc.player.setYRot(90);
            mc.player.yRotO = 90;
            capture = "hud-hit-turned.png";
        }
        // Second hit from behind; both arrows should be active at once at tick 300.
        if (tick == 290) hit(new Vec3(0, 0, -3));
        if (tick == 300) {
            check(hitPackets == 2 && SurvivorHud.indicatorCount() == 2
                            && mc.player.getHealth() == 18,
                    "Independent damage indicators can coexist");
            capture = "hud-two-hits.png";
        }
        if (tick == 310) server(player -> {
            player.setHealth(8);
            // The absorption cap is raised first so setting 6 absorption is not clamped by the
            // attribute.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(6);
            player.setAbsorptionAmount(6);
        });
        if (tick == 320) {
            check(mc.player.getHealth() == 8 && mc.player.getAbsorptionAmount() == 6,
                    "Temporary health synchronized");
            // 8 health plus 6 absorption is 14 of 20 points, expected to read 70.
            check(SurvivorHealth.bar(8, 6).number() == 70, "Temporary health included in display");
            capture = "hud-temporary-health.png";
        }
        if (tick == 325) hit(new Vec3(3, 0, 0));
        if (tick == 335) {
            // Expects the side hit to take 6 absorption down to 5 with health unchanged, while
            // still sending a direction packet.
            check(mc.player.getHealth() == 8 && mc.player.getAbsorptionAmount() == 5
                            && hitPackets == 3,
                    "Absorption-only damage also displays direction");
            capture = "hud-absorption-hit.png";
        }
        if (tick == 340) server(player -> {
            // Clears indicators and then applies fall damage; the check at 350 expects no new
            // arrow or packet from it.
            PlayerFeedback.clear(player);
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().fall(), 1);
            player.setAbsorptionAmount(0);
            player.setHealth(0.1f);
        });
        if (tick == 350) {
            check(SurvivorHud.indicatorCount() == 0 && hitPackets == 3,
                    "Reset clears arrows; falling adds none");
            check(SurvivorHealth.bar(mc.player.getHealth(), 0).number() == 1,
                    "Living player below one health displays 1");
            capture = "hud-critical-health.png";
        }
        // Switching to survival should bring back the vanilla layers and leave the set food level
        // of 6 unchanged.
        if (tick == 355) server(player -> {
            player.setHealth(20);
            player.setGameMode(GameType.SURVIVAL);
            player.getFoodData().setFoodLevel(6);
        });
        if (tick == 365) {
            // The vanilla frame counters are cumulative; they were asserted to be zero at 260, so
            // any count now comes from survival mode.
            check(!SurvivorHud.healthVisible() && vanillaHealthFrames > 0 && vanillaFoodFrames > 0,
                    "Survival mode restores vanilla HUD");
            check(mc.player.getFoodData().getFoodLevel() == 6,
                    "Survival hunger is not refilled");
            capture = "hud-survival.png";
        }
        if (tick == 370) server(player -> player.setGameMode(GameType.CREATIVE));
        if (tick == 380) {
            check(mc.player.isCreative() && !SurvivorHud.healthVisible(),
                    "Creative mode has no survivor health overlay");
            server(player -> player.setGameMode(GameType.SPECTATOR));
        }
        if (tick == 390) {
            check(mc.player.isSpectator() && !SurvivorHud.healthVisible(),
                    "Spectators have no survivor health overlay");
            // Removes the attacker and returns the player to a full-health adventure state.
            server(player -> {
                attacker.discard();
                player.setGameMode(GameType.ADVENTURE);
                player.setHealth(20);
                PlayerFeedback.clear(player);
            });
        }
        if (tick == 400) {
            // Each hit() increments verifiedHits only after all its checks pass, so three
            // successful hits give 3.
            check(verifiedHits == 3, "All real hits preserved movement and damage");
            active = false;
            return true;
        }
        return false;
    }
    /**
     * On the server thread, moves the attacker to the given offset, resets invulnerability, and
     * checks that a real attack deals 1 damage without changing a preset movement vector. It then
     * sets invulnerableTime to 20 and checks that a second attack is rejected. A failed check is
     * caught and recorded by server().
     */
    private static void hit(Vec3 direction) {
        server(player -> {
            attacker.setPos(player.position().add(direction));
            player.invulnerableTime = 0;
            player.setOnGround(true);
            // Absorption is counted in the total so the absorption-only hit at 325 passes the same
            // check.
            float before = player.getHealth() + player.getAbsorptionAmount();
            Vec3 movement = new Vec3(0.08, 0.03, -0.06);
            Vec3 previous = player.getDeltaMovement();
            player.setDeltaMovement(movement);
            check(attacker.doHurtTarget(player), "Real infected maul accepted");
            check(player.getHealth() + player.getAbsorptionAmount() == before - 1,
                    "Hit still deals normal damage");
            check(player.getDeltaMovement().equals(movement),
                    "Real hit adds no knockback and preserves existing movement");
            // The player's movement from before the test is put back.
            player.setDeltaMovement(previous);
            player.invulnerableTime = 20;
            check(!attacker.doHurtTarget(player), "Invulnerability window rejects duplicate hit");
            verifiedHits++;
        });
    }
    /**
     * Needs an integrated server. The player is looked up by UUID inside the queued task, and any
     * exception is stored in failure rather than thrown on the server thread.
     */
    private static void server(Consumer<ServerPlayer> action) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
        });
    }
    @SubscribeEvent
    public static void hurt(PlayerFeedback.Hurt event) {
        if (REPORT != null && active) hitPackets++;
    }
    @SubscribeEvent
    public static void gui(RenderGuiLayerEvent.Post event) {
        if (REPORT == null || !active) return;
        // A survivor frame counts only while the overlay is meant to show; the vanilla layers
        // count on every Post, which does not fire once SurvivorHud cancels their Pre.
        if (event.getName().equals(CombatContent.id("survivor_status")) && SurvivorHud.healthVisible())
            healthFrames++;
        if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)) vanillaHealthFrames++;
        if (event.getName().equals(VanillaGuiLayers.FOOD_LEVEL)) vanillaFoodFrames++;
    }
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (REPORT == null || capture == null) return;
        // capture is cleared before writing, so each request produces one screenshot; the image is
        // closed by try-with-resources.
        String name = capture;
        capture = null;
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(REPORT).resolveSibling(name));
        } catch (Exception exception) {
            failure = exception.toString();
        }
    }
    static String report() {
        return "\nSurvivor HUD frames: " + healthFrames
                + "; real hits without knockback: " + verifiedHits
                + "; damage direction packets: " + hitPackets;
    }
    /**
     * Throws on the calling thread; inside server() tasks the exception is turned into failure.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    private SurvivorHudVerification() {}
}
