/*
 * Runs a scripted, step-numbered scenario in a single-player client that checks survivor-bot
 * medkit treatment end to end: HUD progress text, Ellis voice lines, arm pose, push protection,
 * and health and kit outcomes. tick() is the script. Each call advances a step counter and runs
 * the actions scheduled for that step. World changes are handed to the integrated server through
 * server(), and no further steps run until the server thread has finished them. When the
 * left2mine.botHealingOnly property is set, three event handlers run alongside: sound counts Ellis
 * lines, crowd keeps a bystander overlapping the bot, and frame saves requested screenshots. Each
 * passed check is recorded for report(); a failed one throws, either at once or through the
 * failure field on the next step.
 */
package net.alnolia.left2mine.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.bot.SurvivorCharacter;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** End-to-end client fixture for bot treatment HUD, audio and posture. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BotHealingVerification {
    /**
     * True from the moment server() queues an action until the server thread finishes it; tick()
     * does not advance the script while it is set.
     */
    private static volatile boolean pending;
    /**
     * Text of an exception caught on the server thread or while saving a screenshot; tick()
     * rethrows it on its next call, so such failures surface on the client thread.
     */
    private static volatile String failure;
    /**
     * Script clock. It only counts calls made while no server action is pending, so every step
     * number below is a script step, not a raw game tick.
     */
    private static int ticks;
    /**
     * Consecutive calls spent waiting on one pending server action; it resets once that action
     * completes.
     */
    private static int waiting;
    /**
     * Screenshots actually written by frame(). It is expected to be 4 at step 475 and 6 at step
     * 845.
     */
    private static int frames;
    /**
     * Step at which the bot's resumed incoming treatment was first seen after the last self-heal
     * was cancelled. Zero means not yet seen, and the script cannot finish until it is set.
     */
    private static int resumedAt;
    /**
     * The Ellis survivor under test, created on the server at step 1 and used from both threads.
     */
    private static SurvivorBot bot;
    /**
     * AI-less second survivor, used only to press against the bot during the push checks.
     */
    private static SurvivorBot bystander;
    /**
     * Non-null only during a crowding window; crowd() uses it as its on switch, and stopCrowding()
     * measures the bot's drift from it.
     */
    private static Vec3 crowdPosition;
    /**
     * Reused for two fake players in turn: the medic at step 410 and the patient at step 710.
     */
    private static FakePlayer human;
    /**
     * Bottom centre of the test arena at y 180 above the player's starting column; all positions
     * in the script are offsets from it.
     */
    private static Vec3 base;
    /**
     * Bot position recorded when player-to-bot treatment starts, compared at step 555.
     */
    private static Vec3 patientPosition;
    /**
     * Screenshot name awaiting the next rendered frame; frame() consumes it and clears it.
     */
    private static String capture;
    /**
     * Play counts per sound path, filled only for paths starting with survivor_ellis_.
     */
    private static final Map<String, Integer> heard = new HashMap<>();
    /**
     * Messages of passed checks, in the order they passed.
     */
    private static final List<String> checks = new ArrayList<>();

    private BotHealingVerification() {}

    /**
     * Counts Ellis voice lines by sound path, so the script can assert how many heal, healself and
     * thanks lines were spoken.
     */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (!Boolean.getBoolean("left2mine.botHealingOnly") || event.getSound() == null) return;
        String id = event.getSound().getLocation().getPath();
        if (id.startsWith("survivor_ellis_")) heard.merge(id, 1, Integer::sum);
    }

    /**
     * Runs one script step and returns true once the scenario is complete. It throws
     * IllegalStateException on any failed check, on a stored server-side failure, or after 600
     * consecutive calls stalled on one pending server action.
     */
    static boolean tick() {
        // A failure recorded by a server action or a screenshot is raised here, one call after it
        // happened.
        if (failure != null) throw new IllegalStateException(failure);
        // While a server action is still queued, the step counter stays put, so later steps never
        // run against a half-updated world.
        if (pending) {
            if (++waiting > 600) throw new IllegalStateException("Healing fixture timed out");
            return false;
        }
        waiting = 0;
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        // One-time setup: tears down any running session, builds a flat, lit, clear arena at y
        // 180, and spawns Ellis with one medkit 2 blocks from a 3-health player.
        if (t == 1) {
            mc.options.fov().set(70);
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                var level = p.serverLevel();
                // An active session is stopped before the bot roster, combat state and team are
                // cleared, so the fixture starts from no game.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                BotTeam.clear(level);
                SurvivorRuntime.reset(p);
                // The arena is built at the player's x and z but fixed at y 180; getBottomCenter
                // puts the base at the block's horizontal centre.
                base = p.blockPosition().atY(180).getBottomCenter();
                level.setDayTime(6000);
                level.setWeatherParameters(6000, 0, false, false);
                // Natural regeneration is turned off so every health value checked later comes
                // only from treatment.
                level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, level.getServer());
                // Lays a 21 by 19 froglight floor (x −10..10, z −6..12) and clears five blocks of
                // air above each floor cell. Flag 2 sends the change to clients.
                for (int x = -10; x <= 10; x++) for (int z = -6; z <= 12; z++) {
                    BlockPos pos = BlockPos.containing(base).offset(x, 0, z);
                    level.setBlock(pos.below(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), 2);
                    for (int y = 0; y < 5; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 2);
                }
                p.setGameMode(GameType.ADVENTURE);
                p.teleportTo(level, base.x, base.y, base.z, 0, 12);
                // At 3 of 20 health the player is the injured patient the bot should treat first.
                p.setHealth(3);
                p.getInventory().clearContent();
                p.inventoryMenu.broadcastChanges();
                // Marks the map as in game so the survivor and treatment logic is active.
                MapSavedData.get(level).edit(tag -> tag.putBoolean("inGame", true));
                bot = BotContent.SURVIVOR.get().create(level);
                bot.character(SurvivorCharacter.ELLIS);
                bot.equip();
                kit();
                // Places Ellis 2 blocks south of the player with yaw 180, facing toward the
                // player.
                bot.moveTo(base.x, base.y, base.z + 2, 180, 0);
                level.addFreshEntity(bot);
                bystander = BotContent.SURVIVOR.get().create(level);
                // The bystander has no AI so it stays exactly where the crowding code puts it.
                bystander.setNoAi(true);
                bystander.moveTo(base.add(8, 0, 8));
                level.addFreshEntity(bystander);
            });
        }

        // Crowding windows run from step 40 to 95, 155 to 215, and 505 to 560. Each opens after a
        // treatment has started and closes before it ends.
        if (t == 40 || t == 155 || t == 505) server(p -> startCrowding());
        if (t == 95 || t == 215 || t == 560) server(p -> stopCrowding());
        // Step 30: Ellis should be treating the player, shown by the incoming HUD, the teammate
        // arm pose and exactly one heal-other line.
        if (t == 30) {
            incoming("Ellis");
            pose(false);
            check(count("heal") == 1 && count("healself") == 0,
                    "Treatment starts with exactly one heal-other line");
            snapshot("bot-healing-incoming");
        }
        // Drops the bot to 1 health, below the player's 3, so the check at step 65 can show it
        // keeps its current patient.
        if (t == 35) server(p -> bot.setHealth(1));
        if (t == 65) server(p -> check(bot.healingTarget() == p.getId(),
                "Started treatment retains its patient when another survivor becomes more injured"));
        // Step 120: the first treatment should be complete, with the HUD cleared, the player at 17
        // and the bot's kit used.
        if (t == 120) {
            check(SurvivorHud.healingDisplay() == null, "Completed incoming treatment clears the HUD");
            server(p -> {
                check(p.getHealth() == 17 && bot.inventory.get(2).isEmpty(),
                        "Five-second treatment heals 80 percent of missing health and consumes one kit");
                // Full-health player, 4-health bot with a fresh kit 2 blocks away: the bot should
                // now treat itself.
                reset(p, 20, 4, 2);
            });
        }
        if (t == 150) {
            check(SurvivorHud.healingDisplay() == null, "Bot self-healing never creates an incoming HUD");
            pose(true);
            check(count("healself") == 1 && count("heal") == 1,
                    "Self treatment uses only a self-heal line");
            snapshot("bot-healing-self-pose");
        }
        // The bot started at 4, so reaching 17 confirms self-treatment completed; no thanks line
        // should be heard for self-treatment.
        if (t == 235) server(p -> {
            check(bot.getHealth() == 17 && bot.inventory.get(2).isEmpty(),
                    "Bot self-treatment completes normally");
            check(count("thanks") == 0, "Bot does not thank itself");
        });

        // Player at 2 health, bot at 5, and the bot 9 blocks away, so the bot must walk to the
        // player before treating.
        if (t == 245) server(p -> reset(p, 2, 5, 9));
        if (t == 250) {
            check(count("heal") == 1,
                    "Approaching a distant patient does not announce treatment early");
            // Making the player healthy mid-approach forces the bot to change plans to
            // self-treatment, checked at step 280.
            server(p -> p.setHealth(20));
        }
        if (t == 280) {
            pose(true);
            check(count("heal") == 1 && count("healself") == 2,
                    "Changing plans while approaching speaks for the actual self-treatment");
            // Damaging the bot, disabling its AI and cancelling its brain stop the self-treatment,
            // so the next scenario starts from a known state.
            server(p -> {
                bot.hurt(p.damageSources().generic(), 1);
                bot.setNoAi(true);
                bot.brain.cancel();
            });
        }
        // Player at 3 health, bot at full health with a kit 2 blocks away: the bot treats the
        // player again.
        if (t == 310) server(p -> reset(p, 3, 20, 2));
        if (t == 340) {
            incoming("Ellis");
            server(p -> {
                // hurt() must return true, showing the damage was applied to a bot that is
                // mid-treatment. Disabling AI afterwards keeps it from starting over.
                check(bot.hurt(p.damageSources().generic(), 1), "Damage reaches treating bot");
                bot.setNoAi(true);
            });
        }
        if (t == 350) {
            check(SurvivorHud.healingDisplay() == null,
                    "Damage interruption immediately clears incoming progress");
            server(p -> {
                check(p.getHealth() == 3 && bot.inventory.get(2).getCount() == 1,
                        "Interrupted treatment neither heals nor consumes the kit");
                pushableAgain("Damage interruption");
            });
        }

        // Gives the real player a medkit in hotbar slot 2 for the local self-heal checks.
        if (t == 365) server(p -> {
            p.getInventory().setItem(2, new ItemStack(CombatContent.FIRST_AID.get()));
            SurvivorActor.select(p, 2);
            p.inventoryMenu.broadcastChanges();
        });
        // Holds the use key and uses the item on the client, as a real right-click would.
        if (t == 375) {
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (t == 395) {
            var display = SurvivorHud.healingDisplay();
            check(display != null && display.percent() > 0
                            && display.label().getString().startsWith("HEALING -"),
                    "Local self-healing keeps the original progress HUD");
            // MEDKIT_POSE must choose BLOCK for the player's held medkit, the same pose pose()
            // forces on the bot.
            check(SurvivorClient.MEDKIT_POSE.getArmPose(mc.player, InteractionHand.MAIN_HAND,
                            mc.player.getMainHandItem()) == HumanoidModel.ArmPose.BLOCK,
                    "Actual player medkit use selects the same healing arm pose as bots");
            snapshot("bot-healing-player-self-hud");
        }
        // Releasing use before the medkit finishes should cancel the self-heal and clear its
        // progress bar.
        if (t == 400) {
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
        }
        if (t == 410) {
            check(SurvivorHud.healingDisplay() == null, "Releasing a local medkit clears self progress");
            server(p -> {
                // A fake player with a random UUID stands 2 blocks east and treats the real
                // player. It is only an entity on the server; its use ticks are driven by hand
                // below.
                human = new FakePlayer(p.serverLevel(),
                        new GameProfile(UUID.randomUUID(), "MedicTester"));
                human.setGameMode(GameType.ADVENTURE);
                human.moveTo(base.add(2, 0, 0));
                // Sends a player-info entry for the fake player to the client before adding it to
                // the level, so the client has its profile, including the "MedicTester" name
                // checked at step 435.
                p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(human)));
                p.serverLevel().addNewPlayer(human);
                human.getInventory().setItem(2, new ItemStack(CombatContent.FIRST_AID.get()));
                SurvivorActor.select(human, 2);
                // Points the fake medic's treatment at the real player by UUID, the same key
                // outgoing() and selfPriority() clear.
                SurvivorState.data(human).putUUID("healTarget", p.getUUID());
                human.startUsingItem(InteractionHand.MAIN_HAND);
            });
        }
        // Calls the medkit's use tick by hand once per step from 420 to 440, with the remaining
        // use time counting down from 100 to 80.
        if (t >= 420 && t <= 440) server(p -> ((HealingItem) human.getMainHandItem().getItem())
                .onUseTick(p.level(), human, human.getMainHandItem(), 100 - (t - 420)));
        if (t == 435) {
            incoming("MedicTester");
            snapshot("bot-healing-human-incoming");
        }
        // Stopping use and removing the fake medic cancels its treatment, which step 450 checks
        // for.
        if (t == 441) server(p -> {
            human.releaseUsingItem();
            human.discard();
        });
        if (t == 450) {
            check(SurvivorHud.healingDisplay() == null, "Human treatment cancellation clears the same incoming HUD");
            // Sends one bot healing update at progress 50 with no further updates, so the HUD
            // appears at step 455 and must have expired by step 475.
            server(p -> SurvivorNetwork.healing(p, bot.getId(), 50));
        }
        if (t == 455) incoming("Ellis");
        if (t == 475) {
            check(SurvivorHud.healingDisplay() == null,
                    "Missing progress updates expire instead of leaving a stuck HUD");
            // Four captures are expected at this point: incoming, self pose, player self HUD and
            // human incoming. The two named outgoing views raise the count to 6 by tick 845.
            check(frames == 4, "Four actual rendered screenshots saved");
            // Resets both sides for the player-to-bot treatment that the interaction at step 485
            // starts.
            server(BotHealingVerification::outgoing);
        }

        // Right-clicks the bot through the normal client path; the player keeps holding use until
        // release() at step 595, 110 steps later.
        if (t == 485) interact(bot.getId());
        if (t == 495) server(p -> {
            check(p.isUsingItem() && SurvivorSupport.target(p) == bot,
                    "Actual client entity interaction starts server treatment on the bot");
            check(SurvivorSupport.beingHealed(bot) && bot.action().equals("being_healed"),
                    "Moving bot yields its follow behavior to incoming treatment");
            // Saved so step 555 can show the bot waited in place instead of following.
            patientPosition = bot.position();
        });
        if (t == 510) {
            outgoingHud("Ellis");
            snapshot("player-healing-bot-hud");
        }
        // A squared distance of 0.04 means the bot moved less than 0.2 blocks during the
        // treatment.
        if (t == 555) server(p -> {
            check(bot.position().distanceToSqr(patientPosition) < 0.04,
                    "Bot stays in reach throughout the player's treatment");
            check(bot.getHealth() == 5 && p.getHealth() == 4
                            && p.getMainHandItem().getCount() == 1,
                    "Holding a medkit does not heal early or consume it early");
        });
        // Releasing after 110 steps of use lets the treatment complete.
        if (t == 595) release();
        if (t == 605) server(p -> {
            // The bot was set to 5 health and 1 life by outgoing(). It should come back at 17 with
            // 3 lives and the player's slot 2 empty.
            check(bot.getHealth() == 17 && SurvivorState.lives(bot) == 3
                            && p.getInventory().getItem(2).isEmpty(),
                    "Five-second player-to-bot treatment heals, restores lives and consumes exactly one kit");
            check(p.getHealth() == 4,
                    "Treating the bot does not heal the human holding the medkit");
            check(!SurvivorSupport.beingHealed(bot) && !bot.action().equals("being_healed"),
                    "Bot resumes normal AI after treatment completes");
            pushableAgain("Completed treatment");
        });

        // A second player-to-bot run is released after only 20 steps, too soon to finish, so step
        // 655 checks a cancelled treatment.
        if (t == 615) server(BotHealingVerification::outgoing);
        if (t == 625) interact(bot.getId());
        if (t == 645) release();
        if (t == 655) {
            check(SurvivorHud.healingDisplay() == null,
                    "Releasing use clears the player's outgoing healing bar");
            server(p -> {
                check(bot.getHealth() == 5 && p.getHealth() == 4
                                && p.getInventory().getItem(2).getCount() == 1,
                        "Cancelled player-to-bot treatment preserves the kit and both health values");
                check(!SurvivorSupport.beingHealed(bot) && !bot.action().equals("being_healed"),
                        "Cancellation immediately releases the bot's waiting behavior");
                pushableAgain("Cancelled treatment");
            });
        }
        // Starting a self-heal right after the cancel shows the HUD label has dropped the previous
        // patient's name, becoming "HEALING -".
        if (t == 656) {
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (t == 661) {
            var display = SurvivorHud.healingDisplay();
            check(display != null && display.label().getString().startsWith("HEALING -"),
                    "Self-treatment after cancelling teammate treatment clears the previous recipient name");
            release();
        }

        // A third run moves the AI-less bot 7 blocks east mid-treatment, out of reach, before the
        // player releases.
        if (t == 665) server(BotHealingVerification::outgoing);
        if (t == 675) interact(bot.getId());
        if (t == 695) server(p -> {
            bot.setNoAi(true);
            bot.teleportTo(base.x + 7, base.y, base.z);
        });
        if (t == 700) release();
        if (t == 710) server(p -> {
            check(!SurvivorState.data(p).hasUUID("healTarget") && !SurvivorSupport.beingHealed(bot),
                    "Leaving reach cancels the treatment target and patient hold");
            check(bot.getHealth() == 5 && p.getInventory().getItem(2).getCount() == 1,
                    "Out-of-range cancellation does not heal or consume the kit");
            outgoing(p);
            bot.setNoAi(true);
            bot.teleportTo(base.x + 7, base.y, base.z);
            // A fake patient with 5 health stands 2 blocks south of the player while the bot is
            // parked 7 blocks east. It is announced to the client in the same way as the medic.
            human = new FakePlayer(p.serverLevel(),
                    new GameProfile(UUID.randomUUID(), "PatientTester"));
            human.setGameMode(GameType.ADVENTURE);
            human.moveTo(base.add(0, 0, 2));
            human.setHealth(5);
            p.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(human)));
            p.serverLevel().addNewPlayer(human);
        });
        // Right-click on the fake patient; use is held until step 835, 110 steps later.
        if (t == 725) interact(human.getId());
        if (t == 745) {
            outgoingHud("PatientTester");
            snapshot("player-healing-player-hud");
            server(p -> check(p.isUsingItem() && SurvivorSupport.target(p) == human,
                    "Actual client player-to-player interaction keeps the intended patient"));
        }
        if (t == 835) release();
        if (t == 845) {
            server(p -> {
                check(human.getHealth() == 17 && p.getHealth() == 4 && p.getInventory().getItem(2).isEmpty(),
                        "Player-to-player treatment matches player-to-bot timing and health");
                check(frames == 6,
                        "Named bot and player treatment HUD screenshots saved alongside existing healing views");
                human.discard();
                // Sets up the self-priority case: player at 3 health with a medkit, and Ellis at
                // full health with a kit 2 blocks away.
                selfPriority(p, 2);
            });
        }

        // The bot should have started on the player even though the player is holding, but not
        // using, a medkit.
        if (t == 875) {
            incoming("Ellis");
            server(p -> check(p.getMainHandItem().is(CombatContent.FIRST_AID.get()) && !p.isUsingItem(),
                    "Holding a medkit alone does not cancel bot treatment"));
        }
        // The player starts a self-heal while the bot is already treating them.
        if (t == 880) {
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (t == 890) {
            var display = SurvivorHud.healingDisplay();
            check(display != null && display.label().getString().startsWith("HEALING -"),
                    "Self-treatment replaces the incoming bot progress bar");
            server(p -> {
                check(SurvivorSupport.healingSelf(p) && !SurvivorSupport.beingHealed(p)
                                && bot.healingTarget() != p.getId(),
                        "Starting self-treatment cancels the bot already bandaging the player");
                check(bot.inventory.get(2).getCount() == 1 && p.getHealth() == 3,
                        "Yielding bot keeps its kit and applies no early healing");
            });
        }
        // Fifty-five steps later the bot still must not have taken the player back as its target
        // or used its kit.
        if (t == 945) server(p -> check(SurvivorSupport.healingSelf(p)
                        && bot.healingTarget() != p.getId()
                        && bot.inventory.get(2).getCount() == 1 && p.getHealth() == 3,
                "Bot does not reacquire a player during self-treatment"));
        // Released 105 steps after use began, long enough for the self-heal to complete.
        if (t == 985) release();
        if (t == 990) server(p -> {
            check(p.getHealth() == 17 && p.getInventory().getItem(2).isEmpty()
                            && bot.inventory.get(2).getCount() == 1,
                    "Completed self-treatment uses only the player's medkit");
            // Same setup as before, but the bot starts 11 blocks away and must walk to the player.
            selfPriority(p, 11);
        });
        // A squared distance over 6.25 means the bot is still more than 2.5 blocks away with
        // navigation under way, so it has not started treating.
        if (t == 994) server(p -> check(bot.distanceToSqr(p) > 6.25
                        && !bot.getNavigation().isDone()
                        && bot.healingTarget() != p.getId(),
                "Bot is approaching the next patient before bandaging starts"));
        if (t == 995) {
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        // The bot's selected slot moves off slot 2, where its medkit sits, showing it has switched
        // away from the kit.
        if (t == 1005) server(p -> check(SurvivorSupport.healingSelf(p)
                        && bot.healingTarget() != p.getId()
                        && bot.selected != 2
                        && bot.inventory.get(2).getCount() == 1,
                "An approaching bot also yields to self-treatment and readies its weapon"));
        // Releasing 35 steps into the self-heal cancels it, which should let the approaching bot
        // start treatment again.
        if (t == 1030) {
            server(p -> check(SurvivorSupport.healingSelf(p)
                            && bot.healingTarget() != p.getId()
                            && p.getHealth() == 3,
                    "Approaching bot does not restart treatment while the player is healing"));
            release();
        }
        // From step 1031, polls the HUD each step for the bot's resumed treatment and records the
        // step it first appears. If it has not appeared by step 1200, it fails with the bot
        // brain's diagnostics.
        if (t > 1030 && resumedAt == 0) {
            var display = SurvivorHud.healingDisplay();
            if (display != null && display.label().getString().contains("Ellis IS HEALING YOU")) {
                incoming("Ellis");
                resumedAt = t;
            } else if (t >= 1200) {
                throw new IllegalStateException(
                        "Bot did not approach and resume treatment after self-healing was cancelled: "
                                + bot.brain.diagnostics());
            }
        }
        // Checked 110 steps after treatment resumed: the player should be healed by the bot's kit
        // while keeping their own medkit. The session is then torn down.
        if (resumedAt > 0 && t == resumedAt + 110) {
            server(p -> {
                check(p.getHealth() == 17 && bot.inventory.get(2).isEmpty()
                                && p.getInventory().getItem(2).getCount() == 1,
                        "Cancelling self-treatment lets the bot help again, consuming only its own kit");
                bot.discard();
                bystander.discard();
                GameSessions.stop(p.serverLevel());
            });
        }
        // The script finishes 5 steps after the final check, giving the server teardown time to
        // run.
        return resumedAt > 0 && t >= resumedAt + 115;
    }

    /**
     * Runs on the server at the start of a crowding window. The bot must already be treating or
     * being treated.
     */
    private static void startCrowding() {
        check(bot.action().equals("heal") || bot.action().equals("being_healed"),
                "Crowd pressure begins during active treatment");
        crowdPosition = bot.position();
        // An offset of 0.45 blocks puts the bystander inside the bot's hitbox, so entity pushing
        // would normally apply.
        bystander.teleportTo(crowdPosition.x + 0.45, crowdPosition.y, crowdPosition.z);
        var velocity = bot.getDeltaMovement();
        bot.push(bystander);
        bystander.push(bot);
        // Pushes from both sides must leave the bot's motion unchanged, within a squared tolerance
        // of 1.0E-12.
        check(bot.getDeltaMovement().distanceToSqr(velocity) < 1.0E-12,
                "Entity collisions from either side do not move a healing bot");
        bot.knockback(0.4, 1, 0);
        check(bot.getDeltaMovement().distanceToSqr(velocity) < 1.0E-12,
                "Ordinary knockback keeps the existing survivor rules");
        // A direct impulse must still change the motion by a squared distance over 0.001. The
        // original velocity is then restored so the test itself leaves no drift.
        bot.push(0.4, 0.2, 0);
        check(bot.getDeltaMovement().distanceToSqr(velocity) > 0.001,
                "Explicit combat and explosion impulses remain available while healing");
        bot.setDeltaMovement(velocity);
    }

    /**
     * During a crowding window, re-places the bystander 0.45 blocks east of the bot after every
     * tick of the bot's level and zeroes its motion, keeping the overlap pressure constant.
     */
    @SubscribeEvent
    public static void crowd(LevelTickEvent.Post event) {
        // Outside crowding windows crowdPosition is null. Ticks from any other level are ignored.
        if (!Boolean.getBoolean("left2mine.botHealingOnly") || crowdPosition == null
                || event.getLevel() != bot.level()) return;
        bystander.teleportTo(bot.getX() + 0.45, bot.getY(), bot.getZ());
        bystander.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Ends a crowding window. It checks that the bot moved less than 0.01 blocks (a squared
     * distance under 0.0001) and is still treating, then parks the bystander at its base spot.
     */
    private static void stopCrowding() {
        check(bot.position().distanceToSqr(crowdPosition) < 0.0001,
                "Sustained overlap leaves the healing bot in place: " + bot.action());
        check(bot.action().equals("heal") || bot.action().equals("being_healed"),
                "Crowd pressure does not cancel treatment");
        crowdPosition = null;
        bystander.teleportTo(base.x + 8, base.y, base.z + 8);
        bystander.setDeltaMovement(Vec3.ZERO);
        // The bot entity as the client sees it must also report not pushable, so the push
        // protection is synced to the client and not only applied on the server.
        var remote = (SurvivorBot) Minecraft.getInstance().level.getEntity(bot.getId());
        check(remote != null && !remote.isPushable(),
                "Healing push protection also reaches the connected client");
    }

    /**
     * After a treatment ends, checks that one push from the bystander now changes the bot's
     * velocity by more than 0.01. It then restores the bot's velocity and moves the bystander
     * back.
     */
    private static void pushableAgain(String reason) {
        var velocity = bot.getDeltaMovement();
        bystander.teleportTo(bot.getX() + 0.45, bot.getY(), bot.getZ());
        bystander.push(bot);
        check(bot.isPushable() && bot.getDeltaMovement().distanceToSqr(velocity) > 0.0001,
                reason + " restores normal entity pushing");
        bot.setDeltaMovement(velocity);
        bystander.teleportTo(base.x + 8, base.y, base.z + 8);
        bystander.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Resets to a player self-heal case with a bot the given distance away. Any ongoing use and
     * treatment target are cleared first so the new run starts clean.
     */
    private static void selfPriority(ServerPlayer p, double distance) {
        p.stopUsingItem();
        SurvivorState.data(p).remove("healTarget");
        SurvivorRuntime.absorption(p, 0);
        p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 0, 12);
        reset(p, 3, 20, distance);
        p.getInventory().setItem(2, new ItemStack(CombatContent.FIRST_AID.get()));
        SurvivorActor.select(p, 2);
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * Prepares a player-to-bot treatment. The bot is left at 5 health, 1 life and without its slot
     * 2 and 3 items, 2 blocks south of base. The player is left at 4 health, at base, holding a
     * fresh medkit in slot 2.
     */
    private static void outgoing(ServerPlayer p) {
        bot.brain.cancel();
        bot.setNoAi(false);
        bot.inventory.set(2, ItemStack.EMPTY);
        bot.inventory.set(3, ItemStack.EMPTY);
        // The checkpoint comes before the health and lives changes below.
        SurvivorRuntime.checkpoint(bot);
        bot.setHealth(5);
        bot.setAbsorptionAmount(0);
        SurvivorState.data(bot).putInt("lives", 1);
        // Pushes the changed health and lives state after all the edits above.
        bot.syncState();
        bot.teleportTo(base.x, base.y, base.z + 2);
        bot.setDeltaMovement(Vec3.ZERO);
        p.stopUsingItem();
        SurvivorState.data(p).remove("healTarget");
        p.setHealth(4);
        SurvivorRuntime.absorption(p, 0);
        p.teleportTo(p.serverLevel(), base.x, base.y, base.z, 0, 12);
        p.getInventory().setItem(2, new ItemStack(CombatContent.FIRST_AID.get()));
        SurvivorActor.select(p, 2);
        p.inventoryMenu.broadcastChanges();
    }

    /**
     * Right-clicks the entity through the client's game mode, as a player would, and holds the use
     * key down for release() to let go.
     */
    private static void interact(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        Entity target = mc.level.getEntity(entityId);
        check(target != null, "Patient is tracked by the connected client");
        mc.options.keyUse.setDown(true);
        // The hit point is 1 block above the target's feet.
        var result = mc.gameMode.interactAt(mc.player, target,
                new EntityHitResult(target, target.position().add(0, 1, 0)), InteractionHand.MAIN_HAND);
        check(result.consumesAction(),
                "Normal client right-click interaction accepts the medkit patient");
    }

    /**
     * Lets go of the use key and tells the client game mode to stop using the item, which ends or
     * cancels the current treatment.
     */
    private static void release() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.keyUse.setDown(false);
        mc.gameMode.releaseUsingItem(mc.player);
    }

    /**
     * Checks the player's outgoing progress bar: progress strictly between 0 and 100, with a label
     * starting "HEALING <name> -".
     */
    private static void outgoingHud(String name) {
        var display = SurvivorHud.healingDisplay();
        check(display != null && display.percent() > 0 && display.percent() < 100
                        && display.label().getString().startsWith("HEALING " + name + " -"),
                "Treating " + name + " displays their name in the normal healing progress bar: "
                        + display);
    }

    /**
     * Puts a fresh medkit in the bot's slot 2, the slot the checks read to tell whether a kit was
     * used.
     */
    private static void kit() {
        bot.inventory.set(2, new ItemStack(CombatContent.FIRST_AID.get()));
    }

    /**
     * Cancels the bot's current plan and re-enables its AI, sets both health values, refills the
     * bot's kit, and places it z blocks south of base facing the player with no motion.
     */
    private static void reset(ServerPlayer p, float playerHealth, float botHealth, double z) {
        bot.brain.cancel();
        bot.setNoAi(false);
        bot.setHealth(botHealth);
        bot.setAbsorptionAmount(0);
        p.setHealth(playerHealth);
        kit();
        bot.moveTo(base.x, base.y, base.z + z, 180, 0);
        bot.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Returns how many times the Ellis line with that suffix has played; zero if never.
     */
    private static int count(String event) {
        return heard.getOrDefault("survivor_ellis_" + event, 0);
    }

    /**
     * Checks the incoming HUD shows "<name> IS HEALING YOU" with progress strictly between 0 and
     * 100. It also checks the patient is not using an item. The failure message includes the bot's
     * brain, progress and position for diagnosis.
     */
    private static void incoming(String name) {
        var display = SurvivorHud.healingDisplay();
        check(display != null && display.percent() > 0 && display.percent() < 100
                        && display.label().getString().contains(name + " IS HEALING YOU"),
                name + " incoming progress reaches the client's normal HUD; tick=" + ticks
                        + ", display=" + display + ", bot=" + bot.brain.diagnostics()
                        + ", progress=" + bot.progress() + ", health=" + bot.getHealth()
                        + ", patientHealth=" + Minecraft.getInstance().player.getHealth()
                        + ", position=" + bot.position()
                        + ", patient=" + Minecraft.getInstance().player.position());
        check(!Minecraft.getInstance().player.isUsingItem(),
                "Incoming progress does not require the patient to hold/use a medkit");
    }

    /**
     * Checks the client-side bot is in the "heal" action with the right target (itself, or the
     * local player). It then poses the bot's model and the player's model from identical inputs
     * and requires every listed joint rotation to match within 0.0001.
     */
    private static void pose(boolean self) {
        Minecraft mc = Minecraft.getInstance();
        var remote = (SurvivorBot) mc.level.getEntity(bot.getId());
        check(remote != null && remote.action().equals("heal")
                        && remote.healingTarget() == (self ? remote.getId() : mc.player.getId()),
                "Correct healing target synchronized for " + (self ? "self" : "other") + " pose");
        // Both models come from their entity renderers on the client. Both are later set up with
        // the same pose fields and animation arguments.
        HumanoidModel<LivingEntity> model = (HumanoidModel<LivingEntity>) ((LivingEntityRenderer)
                mc.getEntityRenderDispatcher().getRenderer(remote)).getModel();
        @SuppressWarnings("unchecked")
        var playerModel = (HumanoidModel<LivingEntity>) ((LivingEntityRenderer)
                mc.getEntityRenderDispatcher().getRenderer(mc.player)).getModel();
        // Each model gets the same baseline (no riding, no crouch, no swing, right arm BLOCK, left
        // arm EMPTY) so any remaining difference comes from the model itself.
        for (var entity : List.of(remote, mc.player)) {
            HumanoidModel<LivingEntity> current = entity == remote ? model : playerModel;
            current.riding = false;
            current.crouching = false;
            current.attackTime = 0;
            current.rightArmPose = HumanoidModel.ArmPose.BLOCK;
            current.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            current.prepareMobModel(entity, 0, 0, 0);
            current.setupAnim(entity, 0, 0, 20, 25, -15);
        }
        check(model.rightArmPose == HumanoidModel.ArmPose.BLOCK,
                "Bot treatment uses the player medkit arm pose");
        // Joint index order for the failure message: 0 head, 1 body, 2 right arm, 3 left arm, 4
        // right leg, 5 left leg.
        var botParts = new ModelPart[]{model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg};
        var playerParts = new ModelPart[]{playerModel.head, playerModel.body, playerModel.rightArm,
                playerModel.leftArm, playerModel.rightLeg, playerModel.leftLeg};
        for (int i = 0; i < botParts.length; i++) {
            check(Math.abs(botParts[i].xRot - playerParts[i].xRot) < 0.0001
                            && Math.abs(botParts[i].yRot - playerParts[i].yRot) < 0.0001
                            && Math.abs(botParts[i].zRot - playerParts[i].zRot) < 0.0001,
                    (self ? "Self" : "Teammate") + " healing matches player joint " + i);
        }
    }

    /**
     * Queues action on the integrated server thread, passing the server-side copy of the local
     * player, and marks the script pending until it finishes.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        // Read on the client thread and used to look up the matching player on the server.
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                // Cleared even after a failure, so the next tick() call gets past the pending wait
                // and reports the stored failure.
                pending = false;
            }
        });
    }

    /**
     * Requests a screenshot on the next rendered frame. Chat is cleared first so messages do not
     * show in the image.
     */
    private static void snapshot(String name) {
        Minecraft.getInstance().gui.getChat().clearMessages(false);
        capture = name;
    }

    /**
     * Saves at most one requested screenshot per frame, as a PNG named after the request in the
     * same directory as the left2mine.combatClientReport path.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!Boolean.getBoolean("left2mine.botHealingOnly") || capture == null) return;
        String name = capture;
        // Cleared before the capture, so a failed write is not retried on later frames.
        capture = null;
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name + ".png"));
            // Counted only after a successful write, so the frame-count checks reflect files
            // actually saved.
            frames++;
        } catch (Exception e) {
            failure = e.toString();
        }
    }

    /**
     * Throws with the message when the condition is false; otherwise records the message for
     * report().
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        checks.add(message);
    }

    /**
     * Builds the pass report: a fixed header line followed by each passed check, one per line.
     */
    static String report() {
        return "PASS: Healing HUD, actual bot treatment and speech\n"
                + String.join("\n", checks) + "\n";
    }
}
