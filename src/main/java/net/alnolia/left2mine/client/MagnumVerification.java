/*
 * Runs a scripted client-side walkthrough of a semiautomatic sidearm in a singleplayer world: the
 * magnum by default, or the P220 when its property is set. Each call to tick() advances a counter,
 * and chosen counter values press keys, send gun actions, run setup on the server thread, assert
 * results and save screenshots. Handlers for rendered frames, played sounds and received gun
 * motions fill counters and sets that later ticks assert against. server() raises a pending flag
 * that stalls the timeline until the server job ends, and an exception from that job is rethrown
 * on the next tick. Passed checks collect in a text log that report() returns.
 */
package net.alnolia.left2mine.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client walkthrough that exercises and screenshots the magnum or P220 fixture. */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MagnumVerification {
    /**
     * Selects the pistol spec and P220 names when set, otherwise the magnum ones; setting it also
     * enables the walkthrough by itself.
     */
    private static final boolean P220 = Boolean.getBoolean("left2mine.p220Only");
    /**
     * Unless this is true, the sound and motion handlers record nothing and render() captures no
     * muzzle flash; tick() does not consult it.
     */
    private static final boolean ENABLED = P220 || Boolean.getBoolean("left2mine.magnumOnly");
    /**
     * Review mode jumps the timeline from tick 19 straight to the pose review at 325, so none of
     * the firing, reload or damage assertions run.
     */
    private static final boolean MODEL_REVIEW = Boolean.getBoolean("left2mine.gunModelReview");
    private static final WeaponSpec SPEC = P220 ? WeaponSpec.PISTOL : WeaponSpec.MAGNUM;
    private static final String ID = SPEC.id;
    private static final String NAME = P220 ? "P220" : "magnum";
    private static final String PREFIX = P220 ? "p220" : "magnum";
    /**
     * Expected counts for the firing phase: clicked shots must total MAGAZINE, and consecutive
     * shot ticks must be at least INTERVAL apart.
     */
    private static final int MAGAZINE = SPEC.ammo.magazine();
    private static final int INTERVAL = SPEC.fireInterval();
    /**
     * Timeline position; it only advances on calls made while no server job is pending.
     */
    private static int ticks;
    /**
     * Consecutive tick() calls spent waiting on a server job; it resets once the job finishes.
     */
    private static int wait;
    private static int shots;
    private static int reloads;
    private static int shoves;
    /**
     * Volatile because the server thread writes these fields and the client thread reads them in
     * tick().
     */
    private static volatile boolean pending;
    private static volatile String failure;
    /**
     * Arena centre: the floor is laid under it, the player is teleported onto it, and side cameras
     * are aimed relative to it.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5, 200, -960.5);
    private static final StringBuilder results = new StringBuilder();
    private static final Set<String> sounds = new HashSet<>();
    /**
     * Motion tick of each FIRE or FIRE_LAST, in arrival order, so that neighbouring entries give
     * the gap between shots.
     */
    private static final List<Long> shotTimes = new ArrayList<>();
    /**
     * Set after the first muzzle-flash screenshot so that later flashes do not overwrite it.
     */
    private static boolean flashCaptured;
    /**
     * Either property adds the flashlight leg: an enclosed room, a fire axe in slot 2, beam checks
     * throughout, and a timeline that runs on to tick 1010.
     */
    private static final boolean FLASHLIGHT =
            Boolean.getBoolean("left2mine.magnumFlashlight")
                    || Boolean.getBoolean("left2mine.p220Flashlight");
    /**
     * Peak swing progress and peak beam deflection seen during the basic-gun shove window, both
     * asserted at tick 1010.
     */
    private static float basicShoveSwing;
    private static float basicShoveDeflection;

    /**
     * Runs after every rendered frame, so it can catch short visual states that a tick-rate check
     * would miss.
     */
    @SubscribeEvent public static void render(RenderFrameEvent.Post event)
            throws Exception {
        // The window from tick 991 to 1005 follows the shove issued at 991 and keeps the largest
        // swing seen at frame-level partial ticks.
        if (FLASHLIGHT && ticks >= 991 && ticks <= 1005) {
            var minecraft = Minecraft.getInstance();
            var swing = minecraft.player.getAttackAnim(
                    minecraft.getTimer().getGameTimeDeltaPartialTick(false));
            basicShoveSwing = Math.max(basicShoveSwing, swing);
            // Deflection counts only mid-swing (0.2 to 0.8); its distance from (0,0,-1) measures
            // how far the beam has left camera-forward, and the screenshot may be rewritten on
            // each qualifying frame.
            if (swing > .2f && swing < .8f) {
                basicShoveDeflection = Math.max(basicShoveDeflection,
                        FlashlightClient.direction().distance(0, 0, -1));
                if (basicShoveDeflection > .2f) {
                    frame("flashlight-basic-shove.png");
                }
            }
        }
        // Flash capture starts at tick 25, when attack input begins, and stops after the first
        // capture.
        if (!ENABLED || ticks < 25
                || flashCaptured) {
            return;
        }
        // A flash alpha above 0.5 at the current partial tick is taken as a visible muzzle flash.
        if (GunVisuals.sample(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false)).flashAlpha() > .5f) {
            frame(PREFIX + "-fired.png");
            flashCaptured = true;
        }
    }

    /**
     * Keeps every played sound location; at tick 320 these are matched against the
     * "left2mine:<id>_<suffix>" names.
     */
    @SubscribeEvent public static void sound(PlaySoundEvent event) {
        if (ENABLED && event.getSound() != null) {
            sounds.add(event.getSound().getLocation().toString());
        }
    }

    /**
     * Counts server-confirmed gun motions by kind: both fire variants count as shots, and both
     * reload variants count as reloads.
     */
    @SubscribeEvent public static void received(GunMotionNetwork.Received event) {
        if (!ENABLED) return;
        switch (event.motion.action()) {
            case FIRE, FIRE_LAST -> { shots++; shotTimes.add(event.motion.tick()); }
            case RELOAD, RELOAD_EMPTY -> reloads++;
            case SHOVE -> shoves++;
            default -> { }
        }
    }

    /**
     * Returns true when the walkthrough ends, at tick 900 without the flashlight or 1010 with it,
     * and false otherwise; a failed check, a server error or a timeout throws instead.
     */
    static boolean tick() throws Exception {
        // An exception caught on the server thread is stored as text and surfaces here as the
        // walkthrough failure.
        if (failure != null) throw new IllegalStateException(failure);
        if (pending) {
            // More than 600 waiting calls fail the run; while waiting, ticks stays frozen so no
            // timeline step fires early.
            if (++wait > 600) throw new IllegalStateException(NAME + " fixture timed out");
            return false;
        }
        wait = 0;
        int t = ++ticks;
        var mc = Minecraft.getInstance();
        // Tick 19 follows the idle checks at 18; setting both t and ticks to 325 makes the next
        // call continue at 326.
        if (MODEL_REVIEW && t == 19) {
            results.append("MODEL REVIEW ONLY: rendered poses and grip inspection; gameplay assertions were not run.\n");
            mc.gui.getChat().clearMessages(true);
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
            t = ticks = 325;
        }
        // Pinning pitch and yaw to zero every tick keeps camera-forward at (0,0,-1), the reference
        // used by the beam checks.
        if (FLASHLIGHT) {
            mc.mouseHandler.releaseMouse();
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
            mc.player.setYRot(0);
            mc.player.yRotO = 0;
        }
        // One-time setup runs on the server thread: it ends any session, clears bots and combat
        // state, resets the survivor, and fixes daytime and clear weather.
        if (t == 1) server(p -> {
            var level = p.serverLevel();
            if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
            BotRoster.clear(level);
            CombatRuntime.cleanup(level);
            SurvivorRuntime.reset(p);
            p.removeAllEffects();
            p.setHealth(20f);
            level.setDayTime(6000);
            level.setWeatherParameters(6000, 0, false, false);
            // Lays a 25 by 28 floor with andesite grid lines wherever x or z is a multiple of 5
            // (for example x = -10, -5, 0, 5, 10) and clears eight blocks of air above it.
            for (int x = -12; x <= 12; x++) for (int z = -12; z <= 15; z++) {
                var floor = BlockPos.containing(ORIGIN).offset(x, 0, z);
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(floor.below(), (x % 5 == 0 || z % 5 == 0
                        ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE)
                        .defaultBlockState(), 2);
                for (int y = 0; y < 8; y++) {
                    level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), 2);
                }
            }
            // Builds walls where |x| is 7 or |z| is 8 and a ceiling at y 7, giving a closed room
            // for the flashlight shots.
            if (FLASHLIGHT) for (int x = -7; x <= 7; x++) for (int z = -8; z <= 8; z++)
                    for (int y = 0; y <= 7; y++) {
                if (Math.abs(x) == 7 || Math.abs(z) == 8 || y == 7) {
                    level.setBlock(BlockPos.containing(ORIGIN).offset(x, y, z),
                            ((x + y + z) % 3 == 0
                                    ? Blocks.STONE_BRICKS : Blocks.SMOOTH_STONE)
                                    .defaultBlockState(), 3);
                }
            }
            p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
            p.getInventory().clearContent();
            // Slot 0 holds a rifle to holster to, slot 1 holds the weapon under test, and slot 2
            // holds the melee item for the flashlight leg.
            p.getInventory().setItem(0, new ItemStack(CombatContent.gun(WeaponSpec.AK47)));
            p.getInventory().setItem(1, new ItemStack(CombatContent.gun(SPEC)));
            if (FLASHLIGHT) {
                p.getInventory().setItem(2, new ItemStack(CombatContent.FIRE_AXE.get()));
            }
            SurvivorActor.select(p, 1);
            p.inventoryMenu.broadcastChanges();
        });
        // At tick 18 it clicks the flashlight key, confirms the client sees the right gun, and
        // probes the animation asset.
        if (t == 18) {
            if (FLASHLIGHT) {
                KeyMapping.click(FlashlightClient.KEY.getKey());
            }
            check(GunItem.spec(mc.player.getMainHandItem()) == SPEC,
                    NAME + " reaches client as left2mine:" + ID);
            var asset = GunMotion.asset(ID);
            check(asset.clips().size() == 7, "seven original clips loaded");
            var idle = asset.sample("idle", 0);
            var kick = asset.sample("fire", 65);
            // Bone 1 sampled 65 ms into "fire" must sit more than 0.02 from its idle position.
            check(kick.get(1).position().distanceTo(idle.get(1).position()) > .02,
                    "slide cycles independently");
            double travel = 0;
            // Samples "reload" every 50 ms from 0 to 1550 ms and keeps the largest distance of
            // bone 2 from its rest origin.
            for (int ms = 0; ms < 1600; ms += 50) {
                travel = Math.max(travel,
                        asset.sample("reload", ms).get(2).position().length());
            }
            check(travel > .15, "magazine leaves grip during native reload");
            frame(PREFIX + "-idle.png");
        }
        // Holds attack from 25 to 64 with a single click at 25; a semiautomatic weapon must
        // therefore report exactly one shot at tick 65.
        if (t >= 25 && t < 65) {
            mc.options.keyAttack.setDown(true);
            if (t == 25) KeyMapping.click(mc.options.keyAttack.getKey());
        }
        if (t == 65) {
            mc.options.keyAttack.setDown(false);
            check(shots == 1, "holding attack fires only once for semiautomatic " + NAME);
        }
        // Clicks on each even tick from 72 to 138 (34 clicks), which empties the magazine; extra
        // clicks on an empty gun must start exactly one reload.
        if (t >= 72 && t < 140) {
            mc.options.keyAttack.setDown(false);
            if (t % 2 == 0) KeyMapping.click(mc.options.keyAttack.getKey());
        }
        if (t == 145) {
            check(shots == MAGAZINE,
                    MAGAZINE + " rounds consumed through real click input");
            // Each gap between consecutive shots must be at least INTERVAL; with INTERVAL 4, shots
            // at 100 and 104 pass, but 100 and 103 fail.
            for (int i = 1; i < shotTimes.size(); i++) {
                check(shotTimes.get(i) - shotTimes.get(i - 1) >= INTERVAL,
                        "click spam cannot shorten " + NAME + " cadence");
            }
            check(reloads == 1, "empty click starts reload once");
        }
        // After the empty reload the magazine is full; one shot then leaves room for the tactical
        // reload sent at 205.
        if (t == 190) {
            check(GunItem.ammo(mc.player.getMainHandItem()) == MAGAZINE,
                    "empty reload restores " + MAGAZINE + " rounds");
            CombatClient.Input.shoot(mc);
        }
        if (t == 205) {
            PacketDistributor.sendToServer(new GunAction(1, GunAction.RELOAD));
        }
        if (t == 215) {
            check(GunItem.reloadTicks(mc.player.getMainHandItem()) > 0,
                    "tactical reload active");
        }
        if (FLASHLIGHT && t == 225) {
            float distance = FlashlightClient.direction()
                    .distance(0, 0, -1);
            check(distance > .1, "live reload moves the flashlight away from camera aim (distance=" + distance + ")");
        }
        if (t == 248) {
            check(GunItem.ammo(mc.player.getMainHandItem()) == MAGAZINE,
                    "tactical reload completes");
            // Fires once more so that the reload sent at 260 can start, then shoves at 266 partway
            // through it.
            CombatClient.Input.shoot(mc);
        }
        if (t == 260) {
            PacketDistributor.sendToServer(new GunAction(1, GunAction.RELOAD));
        }
        if (t == 266) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 280) {
            check(shoves == 1 && GunItem.reloadTicks(mc.player.getMainHandItem()) > 0,
                    "shove preserves and resumes the authored reload");
        }
        if (t == 285) {
            PacketDistributor.sendToServer(new GunAction(1, GunAction.RELOAD));
        }
        // Switches to the rifle at 291 and back at 306, after checking that the holstered gun's
        // reload counter dropped to zero.
        if (t == 291) mc.player.getInventory().selected = 0;
        if (t == 306) {
            check(GunItem.reloadTicks(mc.player.getInventory().getItem(1)) == 0,
                    "holstering cancels reload");
            mc.player.getInventory().selected = 1;
        }
        if (FLASHLIGHT && t == 309) {
            check(FlashlightClient.direction().distance(0, 0, -1) > .1,
                    "real weapon switch follows the gun draw");
        }
        // Raises difficulty to 4, spawns an AI-less common 3 blocks along +z, which is where yaw 0
        // faces, and traces a shot from half a block above the player's feet.
        if (t == 313) server(p -> {
            var level = p.serverLevel();
            var map = MapSavedData.get(level);
            int previous = map.configuration().getInt("difficulty");
            map.edit(tag -> tag.putInt("difficulty", 4));
            var common = CombatContent.COMMON.get().create(level);
            common.setNoAi(true);
            common.setPos(p.position().add(0, 0, 3));
            level.addFreshEntity(common);
            var hit = Hitscan.trace(p, GunItem.spec(p.getMainHandItem()),
                    p.position().add(0, .5, 0), new Vec3(0, 0, 10));
            if (P220) {
                check(common.isAlive()
                                && hit.impact().impactDamage() > 15
                                && hit.impact().impactDamage() < 19,
                        "P220 uses 36 Source damage with Expert common scaling"
                                + " and range falloff");
            } else {
                check(!common.isAlive(),
                        "Magnum body shot instantly kills a common on Expert");
            }
            check(hit.impact().impactPoint() != null
                            && hit.impact().impactVelocity().length() > 0,
                    NAME + " uses shared hit and ragdoll impulse pipeline");
            // Puts back the difficulty read before the change and removes the test common.
            map.edit(tag -> tag.putInt("difficulty", previous));
            common.discard();
            // Checks the weapon maps to loot slot 1 and refuses a server-side drop.
            check(MapLoot.slot(p.getMainHandItem()) == 1
                            && !p.getMainHandItem().getItem()
                            .onDroppedByPlayer(p.getMainHandItem(), p),
                    "secondary slot and server drop protection");
        });
        if (t == 318) {
            // The client drop call must return false and leave the same spec in hand.
            check(!mc.player.drop(false)
                            && GunItem.spec(mc.player.getMainHandItem()) == SPEC,
                    "client drop protection keeps " + NAME + " synchronized");
        }
        if (t == 320) {
            check(flashCaptured, "real first-person muzzle flash captured");
            // The P220 list has no "equip" sound; each name checked is "left2mine:" plus the id,
            // an underscore and the suffix.
            var expected = P220
                    ? List.of("fire", "clip_out", "clip_in", "clip_locked",
                    "slide_back", "slide_forward")
                    : List.of("fire", "equip", "clip_out", "clip_in", "clip_locked",
                    "slide_back", "slide_forward");
            for (String suffix : expected) {
                check(sounds.contains("left2mine:" + ID + "_" + suffix),
                        "original " + suffix + " audio event played");
            }
            mc.gui.getChat().clearMessages(true);
            mc.player.setXRot(0);
            mc.player.xRotO = 0;
        }
        // 468 ticks at 3 ticks per frame give 156 frames, which is 6 clips of 26 frames; frame 0
        // shows the start of a clip and frame 25 its end.
        if (t >= 325 && t < 793) {
            int frame = (t - 325) / 3;
            int view = frame / 26;
            int clipFrame = frame % 26;
            String clip = List.of("draw", "fire", "fire_last", "reload",
                    "reload_empty", "shove").get(view % 6);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            AnimatedGunVisuals.previewClip = clip;
            // With a 1000 ms clip, clipFrame 10 previews 10 * 1000 / 25 = 400 ms.
            AnimatedGunVisuals.previewMs =
                    clipFrame * GunMotion.asset(ID).duration(clip) / 25.0;
            // The capture is taken on the third tick of each frame so that the preview pose has
            // been rendered first.
            if ((t - 325) % 3 == 2) {
                frame(String.format(PREFIX + "-review-%d-%02d.png", view, clipFrame));
                // Fire clips expect the beam to follow the camera; the other clips expect it to
                // follow the rendered gun.
                if (FLASHLIGHT && (clipFrame == 7 || clipFrame == 15 || clipFrame == 20)) {
                    checkBeam(clip + " frame " + clipFrame, !clip.startsWith("fire"));
                }
            }
        }
        if (t == 794) {
            AnimatedGunVisuals.previewClip = null;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // The review skipped firing, so the magazine is set one round short before the reload sent
        // at 805.
        if (MODEL_REVIEW && t == 795) server(p -> {
            var stack = p.getMainHandItem();
            var state = GunItem.state(stack);
            state.putInt("ammo", MAGAZINE - 1);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
        });
        if (t == 800) frame(PREFIX + "-third-idle.png");
        if (t == 805) {
            PacketDistributor.sendToServer(new GunAction(1, GunAction.RELOAD));
        }
        if (t == 817) frame(PREFIX + "-third-reload.png");
        if (t == 845) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (t == 848) frame(PREFIX + "-third-shove.png");
        // Switches to left-handed first person and freezes the reload preview at 800 ms for the
        // mirrored capture.
        if (t == 865) {
            mc.options.mainHand().set(HumanoidArm.LEFT);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            AnimatedGunVisuals.previewClip = "reload";
            AnimatedGunVisuals.previewMs = 800;
        }
        if (t == 869) {
            frame(PREFIX + "-left-first.png");
            if (FLASHLIGHT) checkBeam("left-handed reload", true);
        }
        if (t == 871) {
            AnimatedGunVisuals.previewClip = null;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (t == 875) frame(PREFIX + "-left-third.png");
        if (t == 879) {
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            sideCamera(2.2, 1.4, 1.3);
        }
        if (t == 883) frame(PREFIX + "-side-idle.png");
        if (t == 886) sideCamera(2, 1.35, .1);
        if (t == 890) frame(PREFIX + "-side-grip.png");
        if (t == 893) {
            mc.options.mainHand().set(HumanoidArm.LEFT);
            sideCamera(-2, 1.35, .1);
        }
        if (t == 897) frame(PREFIX + "-left-side-grip.png");
        // Returns the camera to the player, the right hand and the GUI; without the flashlight the
        // run ends here.
        if (t == 900) {
            mc.setCameraEntity(mc.player);
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (!FLASHLIGHT) return true;
            mc.player.getInventory().selected = 2;
        }
        if (FLASHLIGHT) {
            if (t == 906) {
                check(mc.player.getMainHandItem().getItem() instanceof MeleeItem,
                        "switched to melee");
                checkBeam("melee equip", false);
            }
            // A failed check inside the server job is caught, stored in failure, and rethrown on
            // the next tick.
            if (t == 909) server(p -> check(MeleeRuntime.act(p, GunAction.SHOOT),
                    "melee swing accepted with flashlight on"));
            if (t == 913) {
                checkBeam("melee swing", false);
                frame("flashlight-melee-swing.png");
            }
            if (t == 930) useShove();
            if (t == 933) {
                checkBeam("melee shove", false);
                frame("flashlight-melee-shove.png");
            }
            if (t == 945) mc.player.getInventory().selected = 0;
            // Sets the rifle in slot 0 to 39 rounds and requests its reload directly through the
            // server handler.
            if (t == 954) server(p -> {
                var stack = p.getMainHandItem();
                var state = GunItem.state(stack);
                state.putInt("ammo", 39);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
                GunItem.handle(p, new GunAction(0, GunAction.RELOAD));
            });
            if (t == 965) {
                check(FlashlightClient.direction().distance(0, 0, -1) > .5,
                        "basic gun reload follows its existing pose");
                frame("flashlight-basic-reload.png");
            }
            if (t == 991) useShove();
            if (t == 1010) {
                check(basicShoveSwing > .2f && basicShoveDeflection > .2f, "basic gun shove follows its existing pose (swing=" + basicShoveSwing + ", deflection=" + basicShoveDeflection + ")");
                checkBeam("basic gun returns to camera aim", false);
                return true;
            }
        }
        return false;
    }

    /**
     * Triggers a shove through normal item use, then plays the swing and tells the hand renderer,
     * so that the first-person pose actually moves.
     */
    private static void useShove() {
        var mc = Minecraft.getInstance();
        var hand = InteractionHand.MAIN_HAND;
        var result = mc.gameMode.useItem(mc.player, hand);
        check(result.consumesAction() && result.shouldSwing(),
                "shove accepted through normal item use");
        mc.player.swing(hand);
        mc.gameRenderer.itemInHandRenderer.itemUsed(hand);
    }

    /**
     * Compares the flashlight direction with either camera-forward or the gun's forward axis, then
     * checks the shadow pass and the shared light direction.
     */
    private static void checkBeam(String action, boolean weapon) {
        var mc = Minecraft.getInstance();
        var expected = new Vector3f(0, 0, -1);
        if (weapon) {
            var asset = GunMotion.asset(ID);
            var gun = AnimatedGunVisuals.motion(mc.player, 0).get(0);
            // Gun forward is +z through the view scale (x negated for a left main arm) and bone
            // 0's rotation, then normalized.
            expected.set(0, 0, 1);
            new Matrix4f().scaling(mc.player.getMainArm() == HumanoidArm.LEFT
                            ? -asset.viewScale() : asset.viewScale(), asset.viewScale(), 1)
                    .rotate(gun.rotation()).transformDirection(expected).normalize();
        }
        // The allowed error is 0.003 in unit-vector distance, and the flashlight must also be on.
        float difference = expected.distance(FlashlightClient.direction());
        check(FlashlightClient.on() && difference < .003,
                action + " flashlight direction matches "
                        + (weapon ? "rendered gun" : "camera")
                        + " (difference=" + difference
                        + ", expected=" + expected
                        + ", actual=" + FlashlightClient.direction() + ")");
        check(FlashlightShadows.lastFaces == 1
                        && FlashlightShadows.projection.fromView.isFinite(),
                action + " uses one finite flashlight shadow pass");
        // The direction from the shadow origin to a point 12 units along the beam must match
        // lightDirection(expected) within 0.0001.
        var convergence = new Vector3f(FlashlightClient.direction()).mul(12)
                .sub(FlashlightShadows.projection.origin).normalize();
        check(convergence.distance(FlashlightShadows.lightDirection(expected))
                        < .0001,
                action + " lighting and shadows share direction");
    }

    /**
     * Builds an armor stand that is never added to the level and uses it as the camera; its eye
     * sits at ORIGIN plus the given offsets.
     */
    private static void sideCamera(double x, double y, double z) {
        var mc = Minecraft.getInstance();
        var camera = new ArmorStand(mc.level, ORIGIN.x + x, ORIGIN.y, ORIGIN.z + z);
        camera.setPos(ORIGIN.x + x, ORIGIN.y + y - camera.getEyeHeight(), ORIGIN.z + z);
        // Copying the current position into the previous one stops interpolation from sliding the
        // view in from elsewhere.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        // Aims at ORIGIN + (0, 1.3, 0.3); yaw uses atan2(-dx, dz) and pitch is the negated
        // elevation angle, following Minecraft's rotation convention.
        var direction = ORIGIN.add(0, 1.3, .3).subtract(camera.getEyePosition());
        camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
                Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
        camera.yRotO = camera.getYRot();
        camera.yHeadRotO = camera.yHeadRot = camera.getYRot();
        camera.xRotO = camera.getXRot();
        mc.options.hideGui = true;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
    }

    /**
     * Raises pending before queueing so that tick() stalls at once, then looks up the player on
     * the server thread by UUID.
     */
    private static void server(Consumer<ServerPlayer> action) {
        pending = true;
        var mc = Minecraft.getInstance();
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Exception e) {
                failure = e.toString();
            } finally {
                // Cleared in finally, so that both success and a stored failure release the
                // waiting tick.
                pending = false;
            }
        });
    }

    /**
     * Saves the main render target as a sibling file of the path in the report property and closes
     * the image afterwards.
     */
    private static void frame(String name) throws Exception {
        try (var image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            image.writeToFile(Path.of(System.getProperty("left2mine.combatClientReport"))
                    .resolveSibling(name));
        }
    }

    /**
     * A failed condition stops the run with its message; a passing one is logged as "PASS: " plus
     * the message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }

    public static String report() {
        return results.toString();
    }

    private MagnumVerification() { }
}
