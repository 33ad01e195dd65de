/*
 * Runs an automated check inside the real game client against a local single-player world and
 * writes a plain-text PASS or FAIL report to the path named by the left2mine.combatClientReport
 * system property. On each client tick, the first matching boolean system property hands control
 * to one specialised verification: when that verification's tick returns true, its report is
 * written, finished is set and the client stops. If no property matches, a built-in pistol, shove,
 * reload and ragdoll timeline runs, keyed to the ticks counter. Work on the server thread is
 * queued with server.execute and reports back through volatile fields. Render-frame handlers take
 * the screenshots and frame timings that the tick handler asks for through flags, and finish
 * writes the combined report and stops the client.
 */
package net.alnolia.left2mine.client;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.DoorSpeedVerification;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.PipeRangeVerification;
import net.alnolia.left2mine.combat.PistolItem;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;
import net.alnolia.left2mine.ragdoll.RagdollSettings;

/** Runs the actual client against a disposable local server and writes objective rendering facts. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class CombatClientVerification {
    /**
     * Path of the report file. While it is null, every handler except the unconditional calls in
     * frameStart and frameEnd does nothing, so the class stays inert in ordinary play. Screenshots
     * are written next to this file through resolveSibling.
     */
    private static final String REPORT = System.getProperty("left2mine.combatClientReport");
    /**
     * Every sound location heard while a report is requested. The tick-40 and tick-50 checks look
     * up the pistol fire and reload sounds here, and finish prints the whole set.
     */
    private static final Set<String> sounds = ConcurrentHashMap.newKeySet();
    /**
     * Milliseconds per rendered frame, sampled only while ticks is between 155 and 209, which is
     * after the tick-120 spawn of 39 more bodies. finish sorts the list in place to read the
     * median and the 95th percentile.
     */
    private static final List<Double> frameTimes = new ArrayList<>();
    /**
     * Infected added by spawnBodies' server task and drained by the deaths handler on server
     * ticks. Each entry is killed, or recorded as a failure, once it has lived long enough.
     */
    private static final Queue<CommonInfected> pendingDeaths = new ConcurrentLinkedQueue<>();
    /**
     * Guards the one-time world preparation so it runs on the first tick that has both a level and
     * a player.
     */
    private static boolean started;
    /**
     * Set by finish or by a finished sub-verification. tick, reloadPlayerPose, deaths, both corpse
     * handlers and most of frameEnd return early once it is true.
     */
    private static boolean finished;
    /**
     * One-shot request from tick that frameEnd saves as "client-<ticks>.png" and then clears, so
     * each request yields exactly one screenshot.
     */
    private static boolean capture;
    /**
     * Right and left muzzle-flash screenshot flags. Each is set the first time frameEnd sees a
     * flash for that main arm, so each hand is saved once and tick 225 can require both.
     */
    private static boolean rightFlash;
    private static boolean leftFlash;
    /**
     * Right and left shove screenshot flags, set by frameEnd when the swing is mid-animation for
     * that main arm. Tick 225 requires both.
     */
    private static boolean rightShove;
    private static boolean leftShove;
    /**
     * Set by reloadPlayerPose when the rendered main arm shows the reload pose (BLOCK) inside the
     * right-handed window (ticks 52 to 59) or the left-handed window (ticks 202 to 209).
     */
    private static boolean rightReloadPose;
    private static boolean leftReloadPose;
    /**
     * Set by reloadPlayerPose when the main arm shows the aim pose (BOW_AND_ARROW) inside the
     * right-handed window (ticks 76 to 79) or the left-handed window (ticks 222 to 229).
     */
    private static boolean rightAimPose;
    private static boolean leftAimPose;
    /**
     * Recorded for the report once tick 220 confirms that switching slots cancelled the server
     * reload without refilling the magazine.
     */
    private static boolean reloadCanceled;
    /**
     * File name of a screenshot that the next frameEnd saves and then resets to null. Writing it
     * again before that frame replaces the earlier name.
     */
    private static String reloadFrame;
    /**
     * UUID of the single moving corpse fixture. It is written on the server thread in spawnBodies
     * and read by the client-side corpse handlers, hence volatile.
     */
    private static volatile UUID movingVictim;
    /**
     * Interpolated render position and body yaw of the moving victim at the instant its ragdoll
     * packet arrives. beforeCorpse stores them and afterCorpse compares the new ragdoll against
     * them.
     */
    private static net.minecraft.world.phys.Vec3 expectedCorpsePosition;
    private static float expectedCorpseYaw;
    /**
     * Distance between the server death position and the rendered position, and between the
     * ragdoll start and the rendered position. -1 means not measured, which is what the report
     * shows if the handover never happens.
     */
    private static double serverPositionGap = -1D;
    private static double corpsePositionGap = -1D;
    /**
     * handoverChecked is required at tick 225. captureHandover asks frameEnd for one
     * "ragdoll-spawn.png" on the frame after the handover checks pass.
     */
    private static boolean handoverChecked;
    private static boolean captureHandover;
    /**
     * prepared is set and serverFailure is filled by the server-thread setup task. tick reads
     * both, so they are volatile. A non-null serverFailure is rethrown as a failure on the next
     * client tick.
     */
    private static volatile boolean prepared;
    private static volatile String serverFailure;
    /**
     * Client ticks counted only after preparation and 20 ready frames. Every timed step of the
     * default timeline and the ticks argument passed to sub-verifications come from this counter.
     */
    private static int ticks;
    /**
     * Number of times the ammunition GUI layer was drawn while the combat HUD was visible. Tick 40
     * requires at least one.
     */
    private static int hudFrames;
    /**
     * Highest client corpse count seen on any counted tick, reported to show how many ragdolls
     * existed at once.
     */
    private static int maximumCorpses;
    /**
     * Frames rendered with no screen open after preparation, capped at 20. tick waits for 20 so
     * the scenario starts only once the world is actually on screen.
     */
    private static int readyFrames;
    /**
     * System.nanoTime at the start of the current frame. frameEnd subtracts it to get the frame
     * duration.
     */
    private static long frameStart;
    /**
     * Centre of the arena built by the setup task, ten blocks above the player. spawnBodies places
     * its fixtures relative to it on the server thread.
     */
    private static BlockPos base;

    /**
     * Client tick driver. It dispatches to at most one mode per tick, and any exception thrown
     * inside, including failed checks, ends the run through finish with a FAIL report.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Nothing runs without a report path or after the run has ended; this also keeps later
        // ticks from writing the report twice.
        if (REPORT == null || finished) return;

        var mc = Minecraft.getInstance();

        try {
            // Waits until a world and player exist. Returning here does not advance ticks, so the
            // timeline starts only once the world is joined.
            if (mc.level == null || mc.player == null) return;

            // Modes before the started block run on whatever world is loaded, with no arena
            // preparation and no ready-frame wait. Each follows one shape: write the
            // verification's report only when its tick returns true, mark finished, stop the
            // client, and return either way. Properties are tested in order, so the first true one
            // wins and later ones are ignored.
            if (Boolean.getBoolean("left2mine.shadowPropsOnly")) {
                if (ShadowPropVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ShadowPropVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botInvincibleOnly")) {
                if (BotInvincibleVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotInvincibleVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botRoamingOnly")) {
                if (BotRoamingVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotRoamingVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootModelOverrideOnly")) {
                if (LootModelOverrideVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootModelOverrideVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botSnowOnly")) {
                if (BotSnowVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotSnowVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootSpawnOnly")) {
                if (LootSpawnVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootSpawnVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.saferoomPerformanceOnly")) {
                if (SaferoomPerformanceVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SaferoomPerformanceVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.gunfirePerformanceOnly")) {
                if (GunfirePerformanceVerification.tick()) {
                    Files.writeString(Path.of(REPORT), GunfirePerformanceVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.gunPerformanceOnly")) {
                if (GunPerformanceVerification.tick()) {
                    Files.writeString(Path.of(REPORT), GunPerformanceVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.streetNavigationOnly")) {
                if (StreetNavigationVerification.tick()) {
                    Files.writeString(Path.of(REPORT), StreetNavigationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.chamberSpawnOnly")) {
                if (ChamberSpawnVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ChamberSpawnVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.fenceMeleeOnly")) {
                if (FenceMeleeVerification.tick()) {
                    Files.writeString(Path.of(REPORT), FenceMeleeVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.savedChamberOnly")) {
                if (SavedChamberVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SavedChamberVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.chamberLaddersOnly")) {
                if (ChamberLadderVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ChamberLadderVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.ladderExitOnly")) {
                if (LadderExitVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LadderExitVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.pointNemoLaddersOnly")) {
                if (PointNemoLadderVerification.tick()) {
                    Files.writeString(Path.of(REPORT), PointNemoLadderVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // One-time preparation for every mode below. Client options are fixed so that
            // screenshots and hand-based checks are reproducible: no pause when the window loses
            // focus, field of view 70, right main hand.
            if (!started) {
                started = true;
                mc.options.pauseOnLostFocus = false;
                mc.options.fov().set(70);
                mc.options.mainHand().set(HumanoidArm.RIGHT);
                var server = mc.getSingleplayerServer();
                // Refuses to run unless the single-player world folder name contains the
                // smoke-world marker, because the setup rewrites blocks and clears the player's
                // inventory. If there is no integrated server the check fails before server is
                // dereferenced.
                check((server != null && server.getWorldPath(LevelResource.ROOT).toString()
                        .contains("combat-client-smoke-")), "Disposable smoke world required");
                // Only the UUID is carried into the server task, and the server-side player is
                // looked up there by that UUID, so the client player object is never touched from
                // the server thread.
                var id = mc.player.getUUID();
                // Runs on the server thread. The client keeps ticking meanwhile and waits on
                // prepared below.
                server.execute(() -> {
                    try {
                        var level = server.overworld();
                        var player = server.getPlayerList().getPlayer(id);
                        // Clears runtime combat state in the overworld before the arena is built.
                        // Tick 210 calls the same cleanup to send the reset that tick 225 expects.
                        CombatRuntime.cleanup(level);
                        base = player.blockPosition().above(10);
                        // Builds a 15 by 17 block arena (x -7 to 7, z -4 to 12 around base) with a
                        // stone floor one below base and five layers of air above it. Flag 2 sends
                        // each change to clients without neighbour updates.
                        for (var x = -7; x <= 7; x++) for (var z = -4; z <= 12; z++) {
                            level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                            for (var y = 0; y < 5; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        }
                        // Puts the player at the centre of the base block, facing yaw 0 with pitch
                        // 15, so fixtures spawned at positive z offsets are in front of the
                        // camera.
                        player.teleportTo(level, base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0F, 15F);
                        // Adventure mode and an emptied inventory before the combat loadout is
                        // equipped. Tick 30 then expects the client to be on hotbar slot 1 with
                        // the combat HUD visible.
                        player.setGameMode(GameType.ADVENTURE);
                        player.getInventory().clearContent();
                        CombatRuntime.equip(player, 0);
                        // Pushes the new inventory to the client so the later client-side ammo and
                        // slot checks see the equipped items.
                        player.inventoryMenu.broadcastChanges();
                        prepared = true;
                    } catch (Exception e) {
                        serverFailure = e.toString();
                    }
                });
            }

            // Reported before the prepared gate, so a failed setup ends the run instead of waiting
            // forever.
            if (serverFailure != null) throw new IllegalStateException(serverFailure);
            if (!prepared) return;
            // Holds the timeline until frameEnd has counted 20 visible frames with no screen open.
            // Only after that does ticks start counting from 1.
            if (readyFrames < 20) return;
            ticks++;

            // Modes from here on run in the prepared arena with the equipped loadout, and some of
            // them receive the ticks counter.
            if (Boolean.getBoolean("left2mine.itemPosesOnly")) {
                if (ItemPoseVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ItemPoseVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.meleeRosterOnly")) {
                if (MeleeRosterVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MeleeRosterVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.carryablesOnly")) {
                if (CarryableVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CarryableVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.throwPhysicsOnly")) {
                if (ThrowPhysicsVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ThrowPhysicsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.handPositionsOnly")) {
                if (HandPositionVerification.tick()) {
                    Files.writeString(Path.of(REPORT), HandPositionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.grenadeLauncherOnly")) {
                if (GrenadeLauncherVerification.tick()) {
                    Files.writeString(Path.of(REPORT), GrenadeLauncherVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.m60Only")) {
                if (M60Verification.tick()) {
                    Files.writeString(Path.of(REPORT), M60Verification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.chainsawOnly")) {
                if (ChainsawVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ChainsawVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.supplyCarryOnly")) {
                if (SupplyCarryVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SupplyCarryVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.bileBombOnly")) {
                if (BileBombVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BileBombVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.adrenalineOnly")) {
                if (AdrenalineVerification.tick()) {
                    Files.writeString(Path.of(REPORT), AdrenalineVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.supplyControlsOnly")) {
                if (SupplyControlsVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SupplyControlsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.supplyMotionOnly")) {
                if (SupplyMotionVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SupplyMotionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.weaponIconsOnly")) {
                if (WeaponIconsVerification.tick()) {
                    Files.writeString(Path.of(REPORT), WeaponIconsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.thirdPersonGripOnly")) {
                if (ThirdPersonGripVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ThirdPersonGripVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.shoveFatigueOnly")) {
                if (ShoveFatigueVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ShoveFatigueVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.crosshairOnly")) {
                if (CrosshairVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CrosshairVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.runningCrosshairOnly")) {
                if (RunningCrosshairVerification.tick()) {
                    Files.writeString(Path.of(REPORT), RunningCrosshairVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.infectedBalanceOnly")) {
                if (InfectedBalanceVerification.tick()) {
                    Files.writeString(Path.of(REPORT), InfectedBalanceVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.commonPunchOnly")) {
                if (CommonPunchVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CommonPunchVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.commonFacingOnly")) {
                if (CommonFacingVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CommonFacingVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.barrierOnly")) {
                if (BarrierVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BarrierVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.bloomOnly")) {
                if (BloomVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BloomVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // This property and magnumOnly below both drive MagnumVerification.
            if (Boolean.getBoolean("left2mine.p220Only")) {
                if (MagnumVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MagnumVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.dualPistolOnly")) {
                if (DualPistolVerification.tick()) {
                    Files.writeString(Path.of(REPORT), DualPistolVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // Several properties share one verification. Which variant runs is left to that
            // verification; the dispatch here only needs one of them to be true.
            if (Boolean.getBoolean("left2mine.chromeOnly")
                    || Boolean.getBoolean("left2mine.pumpOnly")
                    || Boolean.getBoolean("left2mine.autoOnly")
                    || Boolean.getBoolean("left2mine.combatOnly")) {
                if (ShotgunVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ShotgunVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // Eight properties are routed to the same verification, which decides which weapon
            // scenario to run.
            if (Boolean.getBoolean("left2mine.silencedSmgOnly")
                    || Boolean.getBoolean("left2mine.smgShoveReloadOnly")
                    || Boolean.getBoolean("left2mine.smgOnly")
                    || Boolean.getBoolean("left2mine.ak47Only")
                    || Boolean.getBoolean("left2mine.m16Only")
                    || Boolean.getBoolean("left2mine.scarOnly")
                    || Boolean.getBoolean("left2mine.huntingOnly")
                    || Boolean.getBoolean("left2mine.sniperOnly")) {
                if (SilencedSmgVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SilencedSmgVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.magnumOnly")) {
                if (MagnumVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MagnumVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.meleeHoldOnly")) {
                if (MeleeHoldVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MeleeHoldVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.meleeSwitchOnly")
                    || Boolean.getBoolean("left2mine.meleePickupOnly")) {
                if (MeleeSwitchVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MeleeSwitchVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.batOnly")) {
                if (BatVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BatVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.meleeOnly")) {
                if (MeleeVerification.tick()) {
                    Files.writeString(Path.of(REPORT), MeleeVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.stalkerOnly")) {
                if (StalkerVerification.tick()) {
                    Files.writeString(Path.of(REPORT), StalkerVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.specialApproachOnly")) {
                if (SpecialApproachVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SpecialApproachVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.specialAbilityPriorityOnly")) {
                if (SpecialAbilityPriorityVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SpecialAbilityPriorityVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botBossOnly")) {
                if (BotBossVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotBossVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botBlindOnly")) {
                if (BotBlindVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotBlindVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // Follows the same pattern; the report call is only split over two lines.
            if (Boolean.getBoolean("left2mine.botParityOnly")) {
                if (BotParityVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            BotParityVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.safehouseFeedOnly")) {
                if (SafehouseFeedVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SafehouseFeedVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botHealingOnly")) {
                if (BotHealingVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotHealingVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.pickupPhysicsOnly")) {
                if (PickupPhysicsVerification.tick()) {
                    Files.writeString(Path.of(REPORT), PickupPhysicsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.carryablePickupOnly")) {
                if (CarryablePickupVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CarryablePickupVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botTrafficOnly")) {
                if (BotTrafficVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotTrafficVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootRestOnly")) {
                if (LootRestVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootRestVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.ladderNavigationOnly")) {
                if (LadderNavigationVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LadderNavigationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.climbQueueOnly")) {
                if (ClimbQueueVerification.tick()) {
                    Files.writeString(Path.of(REPORT), ClimbQueueVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.commonClimbOnly")
                    || Boolean.getBoolean("left2mine.commonClimbChainOnly")
                    || Boolean.getBoolean("left2mine.climbLandingOnly")) {
                if (CommonClimbVerification.tick()) {
                    Files.writeString(Path.of(REPORT), CommonClimbVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.specialClimbOnly")) {
                if (SpecialClimbVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SpecialClimbVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.blockedLedgeOnly")) {
                if (BlockedLedgeVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            BlockedLedgeVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.fenceOnly")) {
                if (FenceNavigationVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            FenceNavigationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootContactOnly")) {
                if (LootContactVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootContactVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootPhysicsOnly")) {
                if (LootPhysicsVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootPhysicsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botSpeechOnly")) {
                if (BotSpeechVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotSpeechVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botDialogueOnly")) {
                if (BotDialogueVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotDialogueVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botUrgentSpeechOnly")) {
                if (BotUrgentSpeechVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotUrgentSpeechVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.hudTextOnly")) {
                if (HudTextVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT), HudTextVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.legacyCommandsOnly")) {
                if (LegacyCommandVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LegacyCommandVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.wipeRestraintOnly")) {
                if (WipeRestraintVerification.tick()) {
                    Files.writeString(Path.of(REPORT), WipeRestraintVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.rosterPositionOnly")) {
                if (RosterPositionVerification.tick()) {
                    Files.writeString(Path.of(REPORT), RosterPositionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.positionalAudioOnly")) {
                if (PositionalAudioVerification.tick()) {
                    Files.writeString(Path.of(REPORT), PositionalAudioVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.weaponAudioOnly")) {
                if (WeaponAudioVerification.tick()) {
                    Files.writeString(Path.of(REPORT), WeaponAudioVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.survivorRagdollOnly")) {
                if (SurvivorRagdollVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SurvivorRagdollVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botPresentationOnly")) {
                if (BotPresentationVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotPresentationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botReliabilityOnly")) {
                if (BotReliabilityVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotReliabilityVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botRescueOnly")) {
                if (BotRescueVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotRescueVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botAcidOnly")) {
                if (BotAcidReactionVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotAcidReactionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // This mode is selected by the property being present with any value rather than being
            // "true", so it is read with getProperty instead of getBoolean.
            if (System.getProperty("left2mine.botPersistencePhase") != null) {
                if (BotPersistenceVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotPersistenceVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botNavigationOnly")) {
                if (BotNavigationVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotNavigationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botClimbOnly")) {
                if (BotClimbVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotClimbVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botPathMarkersOnly")) {
                if (BotPathMarkerVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotPathMarkerVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.botRegroupOnly")) {
                if (BotRegroupVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotRegroupVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // botsOnly is ignored when missionOnly is also set, so that combination falls through
            // to the missionOnly branch further down. Inside, botSpawnOnly chooses the spawn-only
            // verification over the general bot verification.
            if (Boolean.getBoolean("left2mine.botsOnly") && !Boolean.getBoolean("left2mine.missionOnly")) {
                if (Boolean.getBoolean("left2mine.botSpawnOnly")) {
                    if (BotSpawnVerification.tick()) {
                        Files.writeString(Path.of(REPORT), BotSpawnVerification.report());
                        finished = true;
                        mc.stop();
                    }
                    return;
                }
                if (BotVerification.tick()) {
                    Files.writeString(Path.of(REPORT), BotVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.chargerCaptureOnly")) {
                if (ChargerCaptureRetentionVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            ChargerCaptureRetentionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // This mode and several later ones write a fixed PASS sentence instead of asking the
            // verification for a report. The sentence is written only when tick returns true, so a
            // failure has to surface through an exception reaching finish.
            if (Boolean.getBoolean("left2mine.chargerOnly")) {
                if (ChargerVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Charger moving windup without early capture, charge, carry, wall "
                            + "collision, pounding, capture ownership, client sync, death release, "
                            + "distance limit measured from launch, one-block climb, stairs up/down, "
                            + "cliff carry, airborne rescue/fall damage, low ceiling, two-block tunnel "
                            + "charge without suffocation, upright third-person carry with locked "
                            + "controls and freely rotating view, and initiating/capturing upstairs, "
                            + "downstairs and over a ledge, and rejecting a predicted overshoot.");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.jockeyOnly")) {
                if (JockeyVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Jockey leap, upright ride, steering movement, two-block tunnel steering "
                            + "without suffocation, damage, exclusive capture, shove/death release, "
                            + "rotating third-person camera, custom running pose, corpse and lineup.");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.spitterOnly")) {
                if (SpitterVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SpitterVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.infectedReferenceOnly")) {
                if (InfectedReferencePreview.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: creative Smoker, Boomer, Hunter and Charger lineup captured.");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.blastWeatherOnly")) {
                if (BlastWeatherVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            BlastWeatherVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.shoveBileOnly")) {
                if (ShoveBileVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            ShoveBileVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.bilePresentationOnly")) {
                if (BilePresentationVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            BilePresentationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.statusVisualOnly")) {
                if (StatusVisualVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            StatusVisualVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.healthMovementOnly")) {
                if (HealthMovementVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            HealthMovementVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.deathBossOnly")) {
                if (DeathBossVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            DeathBossVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.dropFireOnly")) {
                if (DropFireVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            DropFireVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.doorSpeedOnly")) {
                if (DoorSpeedVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Six vanilla wood door types with infected timings 240/60/1, upper-half "
                                    + "removal, no early break, fake walls, all other wood variants, "
                                    + "iron/copper/saferoom exclusions; same-seed persistence, new-seed "
                                    + "restoration of both halves/facing/hinge, intact door closing, fake "
                                    + "saferoom reset, old modern oak/legacy marker migration, persisted chunk "
                                    + "seed and client restoration. Live common AI plans through, approaches, "
                                    + "breaks and walks through a vanilla oak door in an enclosed corridor on "
                                    + "actual server ticks.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootCleanupOnly")) {
                if (LootCleanupVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Pre-game gun/healing/grenade retention, active-run adoption, entity NBT "
                                    + "round-trip, restart/stop cleanup and client entity removal.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.creativeDoorsOnly")) {
                if (CreativeDoorsVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Creative/search hides legacy oak Game Door plus runtime markers; "
                                    + "retains real and fake saferoom doors with readable names and "
                                    + "full-door icons. Every door state matches vanilla geometry/UV "
                                    + "orientation and uses cutout. Fake saferoom door opens/closes through "
                                    + "either half with empty hand or pistol, respects its lock, and "
                                    + "opens/closes with redstone. Client screenshot captured.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.fakeWallAOOnly")) {
                if (FakeWallAOVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            FakeWallAOVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.nodeTintOnly")) {
                if (NodeTintVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Four inventory/fresh-stack node tints follow selection, recolouring "
                            + "and deselection; unrelated item unchanged; hotbar screenshot.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.pipeRangeOnly")) {
                if (PipeRangeVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Visible distant bomb acquisition/navigation, blocked distant exclusion, "
                            + "nearby attraction through cover, sight-memory expiry, follow-range "
                            + "boundaries, burning/dead-bomb exclusions and client tracking.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.throwRangeOnly")) {
                if (ThrowableRangeVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            ThrowableRangeVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.shotImpulseOnly")) {
                if (ShotImpulseVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Twelve directional common/special kills; eight additional death packets covering strict insta-kill thresholds, 35% bonus, per-victim shotgun totals/centres, varied ray origins, misses, nonlethal survival and pipebombs. Client detached-part state, five rendered severed-part fixtures, both wound particle emitters, blood settings and eight-second spray cutoff verified.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.infectedAudioOnly")) {
                if (InfectedAudioVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            InfectedAudioVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.bulletParityOnly")) {
                if (BulletParityVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            BulletParityVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lagCompensationOnly")) {
                if (LagCompensationVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            LagCompensationVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.specialReactionsOnly")) {
                if (SpecialReactionsVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            SpecialReactionsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.playerRulesOnly")) {
                if (PlayerRulesVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            PlayerRulesVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.equipmentOnly")) {
                if (EquipmentVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            EquipmentVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.encounterOnly")) {
                if (EncounterVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            EncounterVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // Runs the camera checks in one call on the first counted tick, then writes the result
            // and stops, with no completion condition.
            if (Boolean.getBoolean("left2mine.cameraOnly")) {
                Files.writeString(Path.of(REPORT), CameraVerification.run());
                finished = true;
                mc.stop();
                return;
            }

            if (Boolean.getBoolean("left2mine.specialOnly")) {
                if (SpecialVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            SpecialVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.directorOnly")) {
                if (DirectorVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            DirectorVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.mapToolsOnly")) {
                if (MapToolsVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            MapToolsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.musicOnly")) {
                if (MusicVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            MusicVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.tankMusicTransitionsOnly")) {
                if (TankMusicTransitionsVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            TankMusicTransitionsVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.smokerGraceOnly")) {
                if (SmokerGraceVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Smoker contact has no client control/camera flicker; pull begins after two ticks while movement and shooting remain available; tick 15 enters full restraint; Charger wind-up and stall checks pass.");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.panicDragOnly")) {
                if (PanicDragVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            PanicDragVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.hordeMusicOnly")) {
                if (HordeMusicVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            HordeMusicVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.hunterCaptureOnly")) {
                if (HunterCaptureVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Hunter capture music survives zero health and incapacitation; immediate shared incap anchor; rescue stops loop.");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.pounceFlightOnly")) {
                if (PounceFlightVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            PounceFlightVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.fenceCombatOnly")) {
                if (FenceCombatVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            FenceCombatVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.survivalModeOnly")) {
                if (SurvivalModeVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT), SurvivalModeVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.missionOnly")) {
                if (MissionVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT), MissionVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.combatPolishOnly")) {
                if (CombatPolishVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            CombatPolishVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.muzzleFlashOnly")) {
                if (MuzzleFlashVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            MuzzleFlashVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.bloodOnly")) {
                if (BloodVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            BloodVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.weaponsOnly")) {
                if (WeaponsClientVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            WeaponsClientVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.gunfireLightingOnly")) {
                if (GunfireLightingVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            GunfireLightingVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.flashlightShadowsOnly")) {
                if (FlashlightShadowVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            FlashlightShadowVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.flashlightGrazingOnly")) {
                if (FlashlightGrazingVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            FlashlightGrazingVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }
            if (Boolean.getBoolean("left2mine.flashlightOnly")) {
                if (FlashlightVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            FlashlightVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.lootVisualsOnly")) {
                if (MapLootVerification.tick(ticks)) {
                    Files.writeString(
                            Path.of(REPORT),
                            "PASS: Fixed pickup geometry across partial ticks, ground stability, support "
                            + "removal and right-click pickup.\n");
                    finished = true;
                    mc.stop();
                }
                // Requests a named screenshot at tick 65 whether or not the verification has
                // finished. If it already finished, frameEnd returns early and the screenshot is
                // not taken.
                if (ticks == 65) reloadFrame = "stable-pickups.png";
                return;
            }

            if (Boolean.getBoolean("left2mine.lootPileOnly")) {
                if (LootPileVerification.tick()) {
                    Files.writeString(Path.of(REPORT), LootPileVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.interactableHighlightsOnly")) {
                if (InteractableHighlightVerification.tick()) {
                    Files.writeString(Path.of(REPORT),
                            InteractableHighlightVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.saferoomSuppliesOnly")) {
                if (SaferoomSupplyVerification.tick()) {
                    Files.writeString(Path.of(REPORT), SaferoomSupplyVerification.report());
                    finished = true;
                    mc.stop();
                }
                return;
            }

            if (Boolean.getBoolean("left2mine.pistolDropOnly")) {
                if (PistolDropVerification.tick(ticks)) {
                    Files.writeString(Path.of(REPORT),
                            "PASS: Pistol Q/Ctrl+Q, inventory throws, cursor drops, server validation and ordinary-item drops.\n");
                    finished = true;
                    mc.stop();
                }
                return;
            }

            // Default timeline. Ticks 18 and 108 trigger shoves, 30 to 80 cover firing and a
            // right-handed reload, 90 to 106 cover left-handed firing, 80 to 150 exercise
            // ragdolls, 180 to 230 cover empty-magazine reload and cancellation, 225 to 250 check
            // corpse fallbacks, 250 to 400 run survivor HUD checks, and from 400 survival checks
            // run until they finish. Each check throws on failure.
            if (ticks == 18) {
                // Closes any open screen so the simulated right-click is handled as world
                // interaction.
                mc.setScreen(null);
                shove();
            }
            // One tick into each shove, the player must still be swinging, and a simulated attack
            // click must not start a muzzle flash.
            if (ticks == 19 || ticks == 109) {
                check(mc.player.swinging, "Shove remains active after item use");
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
                check(GunVisuals.sample(0F).flashAlpha() == 0F, "Cannot fire during shove");
            }
            // Ten ticks after each shove starts, both the swing flag and the attack animation must
            // be back to zero.
            if (ticks == 28 || ticks == 118) {
                check(!mc.player.swinging && mc.player.getAttackAnim(0F) == 0F, "Shove returns to rest");
            }
            // Posts an attack click on the equipped pistol. The event must be cancelled and must
            // not request a hand swing, so vanilla melee never runs, and the gun model must start
            // its recoil at the current partial tick.
            if (ticks == 30) {
                mc.setScreen(null);
                check(mc.player.getInventory().selected == 1 && CombatHud.visible(), "Server equipment selected on client with HUD visible");
                var input = new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
                NeoForge.EVENT_BUS.post(input);
                check(input.isCanceled() && !input.shouldSwingHand(),
                        "Pistol click cancels vanilla melee");
                check(GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).kick() > 0D, "Shot starts model recoil");
            }
            // Five ticks after the shot the recoil must be fully gone. The capture flag saves the
            // resting model as client-35.png.
            if (ticks == 35) {
                check(GunVisuals.sample(0F).kick() == 0D, "Model returns to rest");
                capture = true;
            }
            // One shot was fired at tick 30, so the client stack must show 14 rounds. A reload of
            // slot 1 is then sent to the server, and tick 50 checks that it has started.
            if (ticks == 40) {
                check(PistolItem.ammo(mc.player.getMainHandItem()) == 14, "Client received fired ammunition");
                check(sounds.contains("left2mine:pistol_fire"), "Shooter received firing sound");
                check(hudFrames > 0, "Ammo GUI layer rendered");
                PacketDistributor.sendToServer(new GunAction(1, GunAction.RELOAD));
            }
            // In the middle of the reload, an attack click must not flash. checkReloadTransform
            // also checks the held reload pose and the hand transform math for the right hand.
            if (ticks == 50) {
                check(PistolItem.reloadTicks(mc.player.getMainHandItem()) > 0, "Reload state received");
                check(sounds.contains("left2mine:pistol_reload"), "Shooter received reload sound");
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
                check(GunVisuals.sample(0F).flashAlpha() == 0F, "Reload cannot flash or recoil");
                checkReloadTransform();
                capture = true;
            }
            // Third-person front view during the right and left reload windows (52, 202) and aim
            // windows (76, 222), so reloadPlayerPose can see the rendered arm pose. Later ticks
            // switch back to first person.
            if (ticks == 52 || ticks == 202 || ticks == 76 || ticks == 222) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            }
            if (ticks == 54) reloadFrame = "reload-right-third-person.png";
            if (ticks == 60 || ticks == 210 || ticks == 230) mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (ticks == 78) reloadFrame = "aim-right-third-person.png";
            // After the right-handed reload finishes, the magazine must be full and the reload
            // motion gone, with both right-hand arm poses seen earlier.
            if (ticks == 80) {
                check(PistolItem.ammo(mc.player.getMainHandItem()) == PistolItem.MAGAZINE, "Reload completes on client");
                check(GunVisuals.reloadProgress(0F) == 0F && rightReloadPose && rightAimPose,
                        "Completed reload returns model and right arm to aim");
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Temporarily selects slot 2 and points the hit result at a fresh loot entity to
                // simulate a bare-handed attack on a pickup. Both values are restored before the
                // check so the rest of the timeline is not affected.
                var savedHit = mc.hitResult;
                var savedSlot = mc.player.getInventory().selected;
                mc.player.getInventory().selected = 2;
                mc.hitResult = new net.minecraft.world.phys.EntityHitResult(
                        new MapLoot(CombatContent.LOOT.get(), mc.level));
                var input = new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
                NeoForge.EVENT_BUS.post(input);
                mc.hitResult = savedHit;
                mc.player.getInventory().selected = savedSlot;
                check(input.isCanceled(), "Bare-handed attack on pickup blocked before vanilla packet");
                // Spawns one fixture. Because count is 1 it becomes the moving victim, and its
                // death exercises the beforeCorpse and afterCorpse handover.
                spawnBodies(1);
            }
            // Switches to left-handed. Six ticks later the synchronized main arm is checked, and a
            // shot must start a flash, which frameEnd saves as flash-left.png.
            if (ticks == 90) mc.options.mainHand().set(HumanoidArm.LEFT);
            if (ticks == 96) {
                check(mc.player.getMainArm() == HumanoidArm.LEFT, "Left-handed option synchronized");
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
                check(GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).flashAlpha() > 0F,
                        "Left-handed shot starts flash");
            }
            // Starts shot effects directly and then changes slot. Tick 106 must find the flash
            // cleared before the pistol slot is selected again.
            if (ticks == 105) {
                GunVisuals.fire();
                mc.player.getInventory().selected = 2;
            }
            if (ticks == 106) {
                check(GunVisuals.sample(0F).flashAlpha() == 0F, "Changing slots clears shot effects");
                mc.player.getInventory().selected = 1;
            }
            // Second shove, now left-handed, which gives frameEnd the chance to save
            // shove-left.png.
            if (ticks == 108) shove();

            // By now the single fixture spawned at tick 80 has been killed on the server, and its
            // death packet must have produced exactly one client ragdoll.
            if (ticks == 100) {
                check(RagdollClient.corpseCount() == 1, "Real death packet created a client ragdoll");
                capture = true;
            }
            // Adds 39 more fixtures on a seven-wide grid. Tick 150 expects 40 corpses, or fewer if
            // the ragdoll settings cap them lower: with a cap of 30 the expectation is min(40, 30)
            // = 30.
            if (ticks == 120) spawnBodies(39);
            // Sampled on every counted tick after the dispatch, so the report shows the peak
            // corpse count even after clearing.
            maximumCorpses = Math.max(maximumCorpses, RagdollClient.corpseCount());
            if (ticks == 150) {
                check(RagdollClient.corpseCount() == Math.min(40, RagdollSettings.MAX_CORPSES.get()),
                        "Forty server deaths respect the configured ragdoll limit");
                capture = true;
            }
            if (ticks == 185) capture = true;
            // Empties the magazine by editing the server-side stack's custom data directly and
            // broadcasting it, then tick 190 checks that the client sees zero ammo.
            if (ticks == 180) {
                mc.getSingleplayerServer().execute(() -> {
                    var player = mc.getSingleplayerServer().getPlayerList().getPlayers().getFirst();
                    var stack = player.getMainHandItem();
                    var state = PistolItem.state(stack);
                    state.putInt("ammo", 0);
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                    player.inventoryMenu.broadcastChanges();
                });
            }
            // Pulling the trigger on an empty gun starts a reload without any muzzle flash. Tick
            // 200 then checks the left-handed reload transform and saves reload-left.png.
            if (ticks == 190) {
                check(PistolItem.ammo(mc.player.getMainHandItem()) == 0, "Empty magazine synchronized");
                NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                        0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
                check(GunVisuals.sample(0F).flashAlpha() == 0F, "Empty trigger reloads without muzzle flash");
            }
            if (ticks == 200) {
                checkReloadTransform();
                reloadFrame = "reload-left.png";
            }
            if (ticks == 204) reloadFrame = "reload-left-third-person.png";
            // While the server reload is still running, the client switches to slot 2 and tells
            // the server so. Reload motion must disappear immediately, before any server reply
            // arrives.
            if (ticks == 210) {
                check(PistolItem.reloadTicks(mc.player.getMainHandItem()) > 0, "Cancel fixture is still reloading");
                mc.player.getInventory().selected = 2;
                mc.getConnection().send(new ServerboundSetCarriedItemPacket(2));
                check(GunVisuals.reloadProgress(0F) == 0F,
                        "Switching weapons immediately clears reload motion");
            }
            // Switches back to the pistol so tick 220 can check that the reload was cancelled
            // rather than paused.
            if (ticks == 216) {
                mc.player.getInventory().selected = 1;
                mc.getConnection().send(new ServerboundSetCarriedItemPacket(1));
            }
            // After returning to the pistol, the reload timer and the magazine must both still be
            // zero, and the model must not go back into the reload pose.
            if (ticks == 220) {
                check(PistolItem.reloadTicks(mc.player.getMainHandItem()) == 0
                        && PistolItem.ammo(mc.player.getMainHandItem()) == 0,
                        "Switching away cancels the server reload without filling the magazine");
                check(GunVisuals.reloadProgress(0F) == 0F,
                        "Returning to canceled gun cannot retain reload pose");
                reloadCanceled = true;
            }
            if (ticks == 224) reloadFrame = "aim-left-third-person.png";
            // The left arm must have shown the reload pose during ticks 202 to 209 and the aim
            // pose during ticks 222 to 229.
            if (ticks == 230) {
                check(leftReloadPose && leftAimPose, "Left arm enters reload and returns to aim after cancellation");
            }
            // Runtime cleanup on the server at tick 210. By tick 225 the resulting reset must have
            // removed every client corpse.
            if (ticks == 210) {
                mc.getSingleplayerServer().execute(() -> CombatRuntime.cleanup(mc.getSingleplayerServer().overworld()));
            }
            // Final checks of the combat phase: corpses cleared, flash and shove screenshots taken
            // for both hands, and the moving handover verified. It then tests the untracked-entity
            // fallback and builds a settled corpse for the tick-235 and tick-245 screenshots.
            if (ticks == 225) {
                check(RagdollClient.corpseCount() == 0, "Reset packet clears client corpses");
                check(rightFlash && leftFlash, "Firing frames captured for both hands");
                check(rightShove && leftShove, "Shove frames captured for both hands");
                check(handoverChecked, "Moving infected handover checked through real death packet");
                checkUntrackedCorpse();
                prepareGroundedCorpse();
            }
            if (ticks == 235) capture = true;
            // Turns the camera slightly before the second screenshot of the grounded corpse, so
            // two viewing angles are captured.
            if (ticks == 245) {
                mc.player.setYRot(-5F);
                capture = true;
            }
            // Posts a local clear event for the current dimension to remove the grounded fixture
            // before the HUD phase.
            if (ticks == 250) {
                NeoForge.EVENT_BUS.post(new RagdollNetwork.Cleared(
                        new RagdollNetwork.Clear(mc.level.dimension().location())));
            }
            // ticks - 400 gives the survival checks a counter starting at 0. Passing null to
            // finish writes PASS followed by the collected statistics.
            if ((ticks >= 250) && (ticks <= 400)) SurvivorHudVerification.tick(ticks);
            if ((ticks >= 400) && SurvivalClientVerification.tick(ticks - 400)) finish(null);
        } catch (Exception e) {
            finish(e);
        }
    }

    /**
     * Checks the held reload pose: the reload timer is running and the reload progress is exactly
     * 1. It then checks the item's hand transform for the main arm at zero swing. Returning false
     * means vanilla hand placement still applies, and the added translation must be (±√0.125,
     * -0.1, √0.125), which is about (±0.3536, -0.1, 0.3536), with a negative x for a left main
     * arm.
     */
    private static void checkReloadTransform() {
        var mc = Minecraft.getInstance();
        check(PistolItem.reloadTicks(mc.player.getMainHandItem()) > 0
                && GunVisuals.reloadProgress(0F) == 1F, "Reload reaches its held pose");
        var extension = net.neoforged.neoforge.client.extensions.common.IClientItemExtensions
                .of(mc.player.getMainHandItem());
        var pose = new com.mojang.blaze3d.vertex.PoseStack();
        check(!extension.applyForgeHandTransform(pose, mc.player, mc.player.getMainArm(), mc.player.getMainHandItem(), 0F, 0F, 0F),
                "Reload preserves vanilla hand placement and equip animation");
        var translation = pose.last().pose().getTranslation(new org.joml.Vector3f());
        var left = mc.player.getMainArm() == HumanoidArm.LEFT ? -1F : 1F;
        check(Math.abs(translation.x - left * Math.sqrt(0.125D)) < 0.00001D
                && Math.abs(translation.y + 0.1D) < 0.00001D
                && Math.abs(translation.z - Math.sqrt(0.125D)) < 0.00001D,
                "Original reload turn/translation applied with correct handedness");
        // With swing progress 0.5, as during a shove, the transform must leave the pose matrix as
        // identity, so a shove is not combined with the reload offset.
        var shove = new com.mojang.blaze3d.vertex.PoseStack();
        extension.applyForgeHandTransform(shove, mc.player, mc.player.getMainArm(), mc.player.getMainHandItem(), 0F, 0F, 0.5F);
        check(shove.last().pose().equals(new org.joml.Matrix4f()), "Reload pose does not interfere with shove");
        // Asking for the opposite arm while the reload is in the main hand must also leave
        // identity, so only the hand holding the gun moves.
        var otherHand = new com.mojang.blaze3d.vertex.PoseStack();
        extension.applyForgeHandTransform(otherHand, mc.player, mc.player.getMainArm().getOpposite(), mc.player.getMainHandItem(), 0F, 0F, 0F);
        check(otherHand.last().pose().equals(new org.joml.Matrix4f()),
                "Main-hand reload does not transform the other hand");
    }

    /**
     * Watches each rendered frame of the local player and records the main arm's pose during fixed
     * windows. The windows match the ticks at which tick switches to third-person front view, so
     * the arm is visible to the renderer.
     */
    @SubscribeEvent
    public static void reloadPlayerPose(net.neoforged.neoforge.client.event.RenderPlayerEvent.Post event) {
        if (REPORT == null || finished || event.getEntity() != Minecraft.getInstance().player) return;
        var left = event.getEntity().getMainArm() == HumanoidArm.LEFT;
        // Reads the model's arm pose after rendering; which arm is read follows the player's
        // current main arm.
        var model = (net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>) event.getRenderer().getModel();
        var arm = left ? model.leftArmPose : model.rightArmPose;
        if (ticks >= 52 && ticks < 60 && arm == HumanoidModel.ArmPose.BLOCK) rightReloadPose = true;
        if (ticks >= 76 && ticks < 80 && arm == HumanoidModel.ArmPose.BOW_AND_ARROW) rightAimPose = true;
        if (ticks >= 202 && ticks < 210 && arm == HumanoidModel.ArmPose.BLOCK) leftReloadPose = true;
        if (ticks >= 222 && ticks < 230 && arm == HumanoidModel.ArmPose.BOW_AND_ARROW) leftAimPose = true;
    }

    /**
     * Simulates a right-click shove. The posted input must not be cancelled, and the client's
     * useItem result must consume the action and ask for a swing. The swing and the item-used call
     * are then run by hand to start the animation the check expects.
     */
    private static void shove() {
        var mc = Minecraft.getInstance();
        var input = new InputEvent.InteractionKeyMappingTriggered(
                1, mc.options.keyUse, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(input);
        check(!input.isCanceled(), "Right-click still reaches normal interaction handling");
        var result = mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        check(result.consumesAction() && result.shouldSwing(), "Accepted shove requests hand animation");
        mc.player.swing(InteractionHand.MAIN_HAND);
        mc.gameRenderer.itemInHandRenderer.itemUsed(InteractionHand.MAIN_HAND);
        check(mc.player.swinging && mc.player.swingingArm == InteractionHand.MAIN_HAND,
                "Shove immediately animates on client");
    }

    /**
     * Queues fixture creation on the server thread. Fixtures sit four blocks in front of base on a
     * grid seven wide and 0.5 blocks apart: for i = 10, i % 7 - 3 = 0 gives x = base + 0.5, and i
     * / 7 = 1 gives z = base + 4.5. They have no AI, so only deaths moves them.
     */
    private static void spawnBodies(int count) {
        var mc = Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        server.execute(() -> {
            var level = server.overworld();
            for (var i = 0; i < count; i++) {
                var mob = new CommonInfected(CombatContent.COMMON.get(), level);
                mob.moveTo(base.getX() + 0.5D + (i % 7 - 3) * 0.5D,
                        base.getY(), base.getZ() + 4 + (i / 7) * 0.5D, 180F, 0F);
                mob.setNoAi(true);
                level.addFreshEntity(mob);
                // Only a single-fixture call marks a moving victim. The batch of 39 stays
                // stationary.
                if (count == 1) movingVictim = mob.getUUID();
                pendingDeaths.add(mob);
            }
        });
    }

    /**
     * Runs on each server tick. Every fixture is either reported as missing, left for a later
     * tick, or struck with 100 damage of the mod's shot type attributed to the first player, and
     * then removed from the queue. removeIf drops an entry only when the lambda returns true.
     */
    @SubscribeEvent
    public static void deaths(ServerTickEvent.Post event) {
        if (REPORT == null || finished) return;
        pendingDeaths.removeIf(mob -> {
            // A fixture removed before it can be killed, for example by despawning, is recorded
            // with its removal reason, age and difficulty for diagnosis.
            if (mob.isRemoved()) {
                serverFailure = "Corpse fixture removed before death: " + mob.getRemovalReason()
                        + ", age=" + mob.tickCount + ", difficulty=" + mob.level().getDifficulty();
                return true;
            }
            var moving = mob.getUUID().equals(movingVictim);
            // The moving victim is shifted 0.25 blocks along +x on every server tick. After about
            // ten ticks the server position has moved ahead of the client's interpolated render
            // position, which is the gap beforeCorpse measures.
            if (moving) mob.setPos(mob.position().add(0.25D, 0D, 0D));
            // The moving victim waits 10 ticks and the others wait 5, so each fixture is tracked
            // on the client before it dies and the moving one has built up motion.
            if (mob.tickCount < (moving ? 10 : 5)) return false;
            var player = event.getServer().getPlayerList().getPlayers().getFirst();
            var shot = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DAMAGE_TYPE, CombatContent.id("shot"));
            var hurt = mob.hurt(new net.minecraft.world.damagesource.DamageSource(
                    mob.level().registryAccess().registryOrThrow(
                            net.minecraft.core.registries.Registries.DAMAGE_TYPE).getHolderOrThrow(shot),
                    player), 100F);
            // A hit that is refused or does not kill the fixture is recorded as a failure but
            // still leaves the queue, so a fixture is never struck twice.
            if (!hurt || mob.isAlive()) {
                serverFailure = "Corpse fixture did not die: hurt=" + hurt + ", health="
                        + mob.getHealth() + ", invulnerable=" + mob.isInvulnerable();
            }
            return true;
        });
    }

    /**
     * Runs at highest priority for the moving victim's ragdoll packet, so it sees the living
     * client entity before lower-priority handlers react. afterCorpse, at lowest priority, later
     * checks that this entity is gone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeCorpse(RagdollNetwork.Spawned event) {
        if (REPORT == null || finished || !event.packet.id().equals(movingVictim)) return;
        try {
            var mc = Minecraft.getInstance();
            var mob = mc.level.getEntity(event.packet.entityId());
            check(mob instanceof CommonInfected && mob.getUUID().equals(movingVictim),
                    "Moving victim still tracked at death");
            var partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
            // Interpolates between the previous and current positions and body yaw at the current
            // partial tick, which gives where the zombie was actually drawn, not its latest tick
            // position.
            expectedCorpsePosition = new net.minecraft.world.phys.Vec3(Mth.lerp(partial, mob.xOld, mob.getX()),
                    Mth.lerp(partial, mob.yOld, mob.getY()), Mth.lerp(partial, mob.zOld, mob.getZ()));
            var infected = (CommonInfected) mob;
            expectedCorpseYaw = Mth.rotLerp(partial, infected.yBodyRotO, infected.yBodyRot);
            // The packet's server position must differ from the drawn position by more than 0.1
            // blocks. Otherwise the fixture would not show whether the ragdoll starts at the
            // visible spot or at the server spot.
            serverPositionGap = event.packet.position().distanceTo(expectedCorpsePosition);
            check(serverPositionGap > 0.1D, "Moving fixture exposes server/render position difference: "
                    + serverPositionGap);
        } catch (Exception e) {
            finish(e);
        }
    }

    /**
     * After all other handlers have built the ragdoll, compares it with the values beforeCorpse
     * recorded. The pelvis minus 0.75 blocks must match the drawn feet position to within 1e-6
     * blocks. The vector from right hip to left hip must match +x turned by the negative drawn
     * yaw, so yaw 0 expects (1, 0, 0). The living entity must be gone by then.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterCorpse(RagdollNetwork.Spawned event) {
        if (REPORT == null || finished || !event.packet.id().equals(movingVictim)) return;
        try {
            var body = RagdollClient.corpse(event.packet.id());
            check(body != null, "Moving victim replaced by ragdoll");
            corpsePositionGap = body.point(RagdollBody.PELVIS).add(0D, -0.75D, 0D).distanceTo(expectedCorpsePosition);
            check(corpsePositionGap < 0.000001D, "Corpse starts at visible zombie position: "
                    + corpsePositionGap);
            var side = body.point(RagdollBody.LEFT_HIP).subtract(body.point(RagdollBody.RIGHT_HIP)).normalize();
            check(side.distanceTo(new net.minecraft.world.phys.Vec3(1D, 0D, 0D)
                    .yRot((float) Math.toRadians(-expectedCorpseYaw))) < 0.00001D,
                    "Corpse retains visible body yaw");
            check(Minecraft.getInstance().level.getEntity(event.packet.entityId()) == null,
                    "Living model removed at handover");
            // Both flags are set only when every check passed. captureHandover makes the next
            // frameEnd save ragdoll-spawn.png.
            handoverChecked = true;
            captureHandover = true;
        } catch (Exception e) {
            finish(e);
        }
    }

    /**
     * Posts a spawn packet with a fresh random UUID and the largest int as entity id, which
     * matches no client entity. The ragdoll must still start with its pelvis minus 0.75 blocks at
     * the packet's position, two blocks beside the player. The fixture is cleared right away with
     * a dimension clear.
     */
    private static void checkUntrackedCorpse() {
        var mc = Minecraft.getInstance();
        var position = mc.player.position().add(2D, 0D, 0D);
        var packet = new RagdollNetwork.Spawn(mc.level.dimension().location(), java.util.UUID.randomUUID(),
                Integer.MAX_VALUE, 3, position, 45, net.minecraft.world.phys.Vec3.ZERO);
        NeoForge.EVENT_BUS.post(new RagdollNetwork.Spawned(packet));
        var body = RagdollClient.corpse(packet.id());
        check(body != null && body.point(RagdollBody.PELVIS).add(0D, -0.75D, 0D).distanceTo(position) < 0.000001D,
                "Missing client entity falls back to complete server death position");
        NeoForge.EVENT_BUS.post(new RagdollNetwork.Cleared(new RagdollNetwork.Clear(packet.dimension())));
    }

    /**
     * Posts a fixed-UUID spawn three blocks along +z from the player and advances the body 650
     * physics steps directly against the level's collisions, without waiting for real ticks. The
     * body must report sleeping afterwards.
     */
    private static void prepareGroundedCorpse() {
        var mc = Minecraft.getInstance();
        var packet = new RagdollNetwork.Spawn(mc.level.dimension().location(),
                new java.util.UUID(0L, 2468L), Integer.MAX_VALUE, 3, mc.player.position().add(0D, 0D, 3D),
                180F, new net.minecraft.world.phys.Vec3(20D, 0D, 250D));
        NeoForge.EVENT_BUS.post(new RagdollNetwork.Spawned(packet));
        var body = RagdollClient.corpse(packet.id());
        check(body != null, "Grounded visual fixture created");
        var world = net.alnolia.left2mine.ragdoll.RagdollCollisions.in(mc.level);
        for (var i = 0; i < 650; i++) body.tick(world);
        check(body.sleeping(), "Grounded visual fixture settled");
        // Sets up the camera for the grounded-corpse screenshots: narrower field of view, slot 2,
        // and pitch 24 written to both the current and previous rotation so the frame does not
        // interpolate from an older pitch.
        mc.options.fov().set(40);
        mc.player.getInventory().selected = 2;
        mc.player.setXRot(24F);
        mc.player.xRotO = 24F;
    }

    /**
     * Records every played sound location while a report is requested, even after finished,
     * whatever mode is active.
     */
    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (REPORT != null && event.getSound() != null) sounds.add(event.getSound().getLocation().toString());
    }

    /**
     * Counts only frames where the combat HUD is visible and the layer drawn is the mod's
     * ammunition layer.
     */
    @SubscribeEvent
    public static void hud(RenderGuiLayerEvent.Post event) {
        if (REPORT != null && CombatHud.visible() && event.getName().equals(CombatContent.id("ammunition"))) {
            hudFrames++;
        }
    }

    /**
     * Stamps the frame start for frameEnd's timing. The frame preparation hooks for the two
     * property-selected verifications are called on their property alone.
     */
    @SubscribeEvent
    public static void frameStart(RenderFrameEvent.Pre event) {
        if (REPORT != null) frameStart = System.nanoTime();
        if (Boolean.getBoolean("left2mine.supplyCarryOnly")) {
            SupplyCarryVerification.prepareFrame();
        }
        if (Boolean.getBoolean("left2mine.itemPosesOnly")) {
            ItemPoseVerification.prepareFrame();
        }
    }

    /**
     * Runs after each rendered frame. Specialised frame hooks come first, each returning when its
     * mode is active. Then ready frames are counted, and for the default timeline the method takes
     * shove, flash, handover, named and requested screenshots and records frame times.
     */
    @SubscribeEvent
    public static void frameEnd(RenderFrameEvent.Post event) {
        // Called before the REPORT check, so it runs on every frame even when no verification is
        // active.
        CorpseFpsVerification.frame();
        if (REPORT == null || finished) return;
        // These two performance modes run before ready frames are counted. Their frame hooks are
        // also not wrapped in try, so an exception from them propagates out of this handler
        // instead of reaching finish.
        if (Boolean.getBoolean("left2mine.saferoomPerformanceOnly")) {
            SaferoomPerformanceVerification.frame();
            return;
        }
        if (Boolean.getBoolean("left2mine.shadowPropsOnly")) {
            try {
                ShadowPropVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.gunfirePerformanceOnly")) {
            try {
                GunfirePerformanceVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.gunPerformanceOnly")) {
            GunPerformanceVerification.frame();
            return;
        }
        var mc = Minecraft.getInstance();
        // Counts up to 20 frames drawn after preparation with the player present and no screen
        // open. tick waits for this count before starting ticks.
        if (prepared && mc.player != null && mc.screen == null && readyFrames < 20) {
            readyFrames++;
        }
        if (Boolean.getBoolean("left2mine.itemPosesOnly")) {
            try {
                ItemPoseVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.bulletParityOnly")) {
            try {
                BulletParityVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.specialReactionsOnly")) {
            try {
                SpecialReactionsVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.playerRulesOnly")) {
            try {
                PlayerRulesVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.equipmentOnly")) {
            try {
                EquipmentVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.supplyCarryOnly")) {
            try {
                SupplyCarryVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.specialOnly")) {
            try {
                SpecialVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        // directorOnly skips every default-timeline capture below, because its checks run only in
        // tick.
        if (Boolean.getBoolean("left2mine.directorOnly")) return;
        if (Boolean.getBoolean("left2mine.mapToolsOnly")) {
            try {
                MapToolsVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.fenceCombatOnly")) {
            try {
                FenceCombatVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.survivalModeOnly")) {
            try {
                SurvivalModeVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.missionOnly")) {
            try {
                MissionVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.combatPolishOnly")) {
            try {
                CombatPolishVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.muzzleFlashOnly")) {
            try {
                MuzzleFlashVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.bloodOnly")) {
            try {
                BloodVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.weaponsOnly")) {
            try {
                WeaponsClientVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.gunfireLightingOnly")) {
            try {
                GunfireLightingVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.flashlightShadowsOnly")) {
            try {
                FlashlightShadowVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.flashlightGrazingOnly")) {
            try {
                FlashlightGrazingVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        if (Boolean.getBoolean("left2mine.flashlightOnly")) {
            try {
                FlashlightVerification.frame();
            } catch (Exception e) {
                finish(e);
            }
            return;
        }
        // During the ten ticks after each shove, saves one screenshot per hand the first time the
        // swing animation is between 0.25 and 0.75, so the arm is shown mid-shove rather than at
        // rest.
        if (mc.player != null
                && ((ticks >= 18 && ticks < 28) || (ticks >= 108 && ticks < 118))) {
            var progress = mc.player.getAttackAnim(mc.getTimer().getGameTimeDeltaPartialTick(false));
            var left = mc.player.getMainArm() == HumanoidArm.LEFT;
            if (progress >= 0.25F && progress <= 0.75F && (left ? !leftShove : !rightShove)) {
                saveFrame(left ? "shove-left.png" : "shove-right.png");
                if (left) leftShove = true;
                else rightShove = true;
            }
        }
        // Saves the first frame of the main arm where the muzzle flash is visible. The flag for
        // that arm stops later shots from overwriting the screenshot.
        if (mc.player != null
                && GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).flashAlpha() > 0F) {
            var left = mc.player.getMainArm() == HumanoidArm.LEFT;
            if (left ? !leftFlash : !rightFlash) {
                saveFrame(left ? "flash-left.png" : "flash-right.png");
                if (left) leftFlash = true;
                else rightFlash = true;
            }
        }
        // Frame time in milliseconds, taken only in the window after forty corpses exist and
        // before cleanup.
        if (ticks >= 155 && ticks < 210) frameTimes.add((System.nanoTime() - frameStart) / 1_000_000D);
        // Screenshot requests are handled in this order, and several can be saved in the same
        // frame. Each one resets its own request before or after saving.
        if (captureHandover) {
            captureHandover = false;
            saveFrame("ragdoll-spawn.png");
        }
        if (reloadFrame != null) {
            saveFrame(reloadFrame);
            reloadFrame = null;
        }
        if (!capture) return;
        capture = false;
        saveFrame("client-" + ticks + ".png");
    }

    /**
     * Reads the main render target into an image and writes it beside the report file. The
     * try-with-resources closes the image, and any error ends the run with FAIL.
     */
    private static void saveFrame(String name) {
        try (var screen = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            screen.writeToFile(Path.of(REPORT).resolveSibling(name));
        } catch (Exception e) {
            finish(e);
        }
    }

    /**
     * Ends the run once. finished is set first so that handlers and further ticks stop. The report
     * combines PASS or the failure with the collected statistics, the survivor HUD and survival
     * reports, and frame-time percentiles. With 100 sorted samples, the median is index 50 and the
     * 95th percentile is index 95. The client is stopped even if writing the report fails.
     */
    private static void finish(Exception failure) {
        finished = true;
        try {
            frameTimes.sort(Double::compare);
            var report = failure == null ? "PASS" : "FAIL: " + failure;
            report += "\nHUD frames: " + hudFrames + "\nSounds: " + sounds + "\nMaximum corpses: " + maximumCorpses;
            report += "\nMuzzle flashes captured (right/left): " + rightFlash + " / " + leftFlash;
            report += "\nShoves captured (right/left): " + rightShove + " / " + leftShove;
            report += "\nReload/aim arm poses (right/left): " + rightReloadPose + "/" + rightAimPose + " / "
                    + leftReloadPose + "/" + leftAimPose;
            report += "\nReload canceled by switching weapons: " + reloadCanceled;
            report += "\nMoving death server/render gap: " + serverPositionGap + " blocks; corrected spawn gap: "
                    + corpsePositionGap + " blocks";
            report += SurvivorHudVerification.report();
            report += SurvivalClientVerification.report();
            if (!frameTimes.isEmpty()) {
                report += "\n40-body render frame median/p95 ms: " + frameTimes.get(frameTimes.size() / 2)
                        + " / " + frameTimes.get(frameTimes.size() * 95 / 100);
            }
            Files.writeString(Path.of(REPORT), report);
            LogUtils.getLogger().info("Combat client verification: {}", report);
        } catch (Exception e) {
            LogUtils.getLogger().error("Cannot write client report", e);
        }
        Minecraft.getInstance().stop();
    }

    /**
     * Throws, so a failing condition unwinds to the nearest catch, which calls finish with the
     * message as the FAIL reason.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private CombatClientVerification() {
    }
}
