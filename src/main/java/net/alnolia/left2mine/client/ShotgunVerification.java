/*
 * Runs a scripted client-side test of one shotgun variant, chosen by JVM system properties, as a
 * fixed timeline of numbered ticks. A caller invokes tick() once per step until it returns true,
 * and report() returns the accumulated PASS lines. Each step acts on the client, queues work on
 * the integrated server through server(), or asserts through check(), which throws on the first
 * failure. Event handlers fill shared static counters for heard sounds, shell-load sounds,
 * received motion actions and the muzzle flash, and later ticks assert against them. Screenshots
 * and the optional boundary CSV are written beside the file named by the
 * left2mine.combatClientReport property.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class ShotgunVerification {
    private static final boolean PUMP = Boolean.getBoolean("left2mine.pumpOnly");
    private static final boolean AUTO = Boolean.getBoolean("left2mine.autoOnly");
    private static final boolean COMBAT = Boolean.getBoolean("left2mine.combatOnly");
    /**
     * The auto and combat variants share the same assertions, such as 9 rounds left after the
     * first shot instead of 7, and bolt sounds instead of a pump sound.
     */
    private static final boolean AUTO_CYCLE = AUTO || COMBAT;
    /**
     * Setting only chromeOnly enables the fixture, and SPEC then falls through to CHROME_SHOTGUN.
     */
    private static final boolean ENABLED = PUMP || AUTO || COMBAT
            || Boolean.getBoolean("left2mine.chromeOnly");
    /**
     * When set, frames in the tick windows 20–96 and 110–150 are captured every render, and a CSV
     * of those frames is written at the end.
     */
    private static final boolean BOUNDARIES = Boolean.getBoolean("left2mine.chromeBoundaries")
            || Boolean.getBoolean("left2mine.pumpBoundaries")
            || Boolean.getBoolean("left2mine.combatBoundaries");
    /**
     * Priority is combat, then auto, then pump, then chrome, so if several properties are set,
     * combat wins; PREFIX follows the same order, so file names always match SPEC.
     */
    private static final WeaponSpec SPEC = COMBAT ? WeaponSpec.COMBAT_SHOTGUN
            : AUTO ? WeaponSpec.AUTO_SHOTGUN
            : PUMP ? WeaponSpec.PUMP_SHOTGUN : WeaponSpec.CHROME_SHOTGUN;
    private static final String PREFIX = COMBAT ? "combat"
            : AUTO ? "auto" : PUMP ? "pump" : "chrome";
    private static final boolean CARRY =
            Boolean.getBoolean("left2mine.gunCarryReview");
    /**
     * CARRY implies this flag, so carry mode also skips the gameplay assertions.
     */
    private static final boolean REVIEW = CARRY
            || Boolean.getBoolean("left2mine.gunModelReview");
    /**
     * The gun placed in slot 1. Its carried rendering is asserted at tick 810, and it also names
     * that screenshot.
     */
    private static final WeaponSpec SECONDARY =
            CARRY ? WeaponSpec.PISTOL : WeaponSpec.MAGNUM;
    /**
     * Centre of the test arena: tick 1 flattens a floor around it, and every side camera is placed
     * at an offset from it.
     */
    private static final Vec3 ORIGIN = new Vec3(1700.5, 200.0, -960.5);
    /**
     * Indexed by the preview sweep: 6 clips × 26 samples × 3 ticks = 468 ticks, which exactly
     * fills ticks 240 to 707.
     */
    private static final String[] CLIPS =
            {"draw", "fire", "reload", "reload_loop", "reload_end", "shove"};
    private static final StringBuilder results = new StringBuilder();
    private static final StringBuilder boundary =
            new StringBuilder("frame,nanos,tick,action\n");
    private static final Set<String> sounds = new HashSet<>();
    private static int shellSounds;
    private static int stoppedShellSounds;
    /**
     * Counts each received motion action for SPEC's item only; ticks 96 and later read the
     * RELOAD_LOOP and RELOAD_END totals.
     */
    private static final EnumMap<GunMotionNetwork.Action, Integer> actions = new EnumMap<>(GunMotionNetwork.Action.class);
    /**
     * Two daemon threads encode boundary PNGs so the render thread only grabs pixels. It is null
     * without BOUNDARIES, and it is only used under that flag.
     */
    private static final ExecutorService captureWriter = BOUNDARIES
            ? Executors.newFixedThreadPool(2, work -> {
                Thread thread = new Thread(work, "chrome-review-image");
                thread.setDaemon(true);
                return thread;
            })
            : null;
    /**
     * Joined at tick 833 before the executor shuts down and the CSV is written, so every image
     * file exists once the fixture reports PASS.
     */
    private static final List<CompletableFuture<Void>> captures = new ArrayList<>();
    private static int ticks;
    /**
     * wait counts calls spent blocked on a server action, and warmup counts calls held at tick 18.
     */
    private static int wait;
    private static int warmup;
    private static int stoppedAmmo;
    private static int stoppedReserve;
    private static int boundaryFrame;
    private static int previousLimit;
    private static boolean flashed;
    /**
     * These are volatile because the server thread writes them inside server() while the client
     * thread reads them in tick().
     */
    private static volatile boolean pending;
    private static volatile String failure;

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Pre event) {
        // Hides the HUD from tick 230 through 834, the screenshot phase, so no overlay appears in
        // the captured poses.
        if (ENABLED && ticks >= 230 && ticks < 835) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (ENABLED && event.getSound() != null) {
            sounds.add(event.getSound().getLocation().toString());
            // Only SPEC's own load_shell event is counted, so the tick-96 total of 3 means one
            // sound per inserted shell.
            if (event.getSound().getLocation().equals(CombatContent.id(SPEC.id + "_load_shell"))) {
                shellSounds++;
            }
        }
    }

    @SubscribeEvent
    public static void received(GunMotionNetwork.Received motion) {
        if (ENABLED && motion.motion.item().equals(CombatContent.id(SPEC.id))) {
            actions.merge(motion.motion.action(), 1, Integer::sum);
        }
    }

    @SubscribeEvent
    public static void render(RenderFrameEvent.Post ignored) throws Exception {
        if (!ENABLED || Minecraft.getInstance().player == null) return;
        // The first frame between ticks 25 and 44 whose sampled flash alpha exceeds 0.4 is saved
        // once; the latched flag is asserted at tick 213.
        if (ticks >= 25 && ticks < 45 && !flashed
                && GunVisuals.sample(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(false)).flashAlpha() > 0.4F) {
            frame("chrome-fired.png");
            flashed = true;
        }
        if (BOUNDARIES && !REVIEW && ((ticks >= 20 && ticks <= 96) || (ticks >= 110 && ticks <= 150))) {
            long nanos = System.nanoTime();
            // The screenshot is taken on the render thread. Ownership of the image passes to the
            // async task, whose try-with-resources closes it after writing.
            NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget());
            Path destination = folder().resolve(String.format(PREFIX + "-boundary-%04d.png", boundaryFrame));
            captures.add(CompletableFuture.runAsync(() -> {
                try (image) {
                    image.writeToFile(destination);
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                }
            }, captureWriter));
            // Each row holds the image index, capture time in nanoseconds, the timeline tick and
            // the playing action, so images can be lined up with the scripted steps.
            boundary.append(boundaryFrame++).append(',').append(nanos).append(',')
                    .append(ticks).append(',').append(AnimatedGunVisuals.currentAction())
                    .append('\n');
        }
    }

    /** Advances a scripted client step; returns true when the fixture finishes. */
    static boolean tick() throws Exception {
        // An exception recorded on the server thread is rethrown here on the next client call.
        if (failure != null) throw new IllegalStateException(failure);
        // The timeline freezes while a server action is queued, so later client steps never
        // overtake it. It fails after 600 blocked calls, and wait resets once the action
        // completes.
        if (pending) {
            if (++wait > 600) throw new IllegalStateException("Shotgun fixture timed out");
            return false;
        }
        wait = 0;
        // The gate sits between steps 18 and 19: the t == 18 block has already run. The script
        // then holds until the gun is ready and no animation is playing, for up to 200 calls.
        // Model-only modes skip the gate.
        if (ticks == 18 && !REVIEW && (!WeaponTiming.ready(Minecraft.getInstance().player)
                || AnimatedGunVisuals.currentAction() != null)) {
            if (++warmup > 200) {
                throw new IllegalStateException("Shotgun equip did not settle");
            }
            return false;
        }
        // Pre-increment makes the first call step 1.
        int t = ++ticks;
        Minecraft mc = Minecraft.getInstance();
        if (t == 1) {
            previousLimit = mc.options.framerateLimit().get();
            // The old limit is restored at tick 833. Boundary runs cap at 60 frames per second,
            // otherwise the cap is 120.
            mc.options.framerateLimit().set(BOUNDARIES ? 60 : 120);
            server(p -> {
                ServerLevel level = p.serverLevel();
                // Ends any running game and clears bots, combat state and survivor state, so
                // counts asserted later start from a clean player and level.
                if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
                BotRoster.clear(level);
                CombatRuntime.cleanup(level);
                SurvivorRuntime.reset(p);
                p.removeAllEffects();
                p.setHealth(20.0F);
                level.setDayTime(6000);
                level.setWeatherParameters(6000, 0, false, false);
                // Covers 21 × 26 columns. Each gets smooth stone below the floor level and 7 air
                // blocks from floor level up. Flag 2 sends the change to clients without neighbour
                // updates.
                for (int x = -10; x <= 10; x++) {
                    for (int z = -10; z <= 15; z++) {
                        BlockPos floor = BlockPos.containing(ORIGIN).offset(x, 0, z);
                        level.setBlock(floor.below(), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                        for (int y = 0; y < 7; y++) {
                            level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                p.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0, 0);
                p.getInventory().clearContent();
                // Slot 0 holds the shotgun under test and slot 1 holds the secondary gun; slot 0
                // is selected.
                p.getInventory().setItem(0, new ItemStack(CombatContent.gun(SPEC)));
                p.getInventory().setItem(1, new ItemStack(CombatContent.gun(SECONDARY)));
                SurvivorActor.select(p, 0);
                p.inventoryMenu.broadcastChanges();
            });
        }
        if (t == 18) {
            check(GunItem.spec(mc.player.getMainHandItem()) == SPEC, SPEC.id + " item and inventory reach the client");
            BakedModel model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            // A texture path containing "missing" would mean the item model fell back to the
            // missing-texture sprite.
            check(!model.getParticleIcon().contents().name().getPath().contains("missing"), "Blockbench texture bakes correctly");
            check(GunMotion.asset(SPEC.id).clips().size() == 7, "Seven native clips loaded");
            mc.player.setXRot(0);
            // Both current and previous pitch are zeroed, so frame interpolation does not sweep
            // the view.
            mc.player.xRotO = 0;
            mc.gui.getChat().clearMessages(true);
        }
        if (REVIEW && t == 20) {
            results.append(CARRY
                    ? "CARRY REVIEW ONLY: action/gameplay assertions were not run.\n"
                    : "MODEL REVIEW ONLY: gameplay assertions were not run.\n");
            // Both ticks and t are rewritten, so blocks for the new value run in this same call.
            // At 230 the preview setup runs immediately; at 790 nothing matches, and the next call
            // is step 791.
            ticks = t = CARRY ? 790 : 230;
        }
        if (t == 24) frame("chrome-idle.png");
        // A real attack-key click, so the shot goes through normal input; the ammo drop is
        // verified at tick 45.
        if (t == 25) KeyMapping.click(mc.options.keyAttack.getKey());
        if (t == 45) server(p -> check(GunItem.ammo(p.getMainHandItem()) == (AUTO_CYCLE ? 9 : 7), "Real shot consumes one round"));
        if (t == 47) server(p -> {
            // Worked example for a pump gun: 5 loaded and 10 reserve. After the first shell (tick
            // 60) there are 6, and after three shells (tick 94) there are 8 with 10 − 3 = 7
            // reserve. Auto-cycle guns use 7, 8 and 10.
            rounds(p, AUTO_CYCLE ? 7 : 5, 10);
            check(GunItem.handle(p, new GunAction(0, GunAction.RELOAD)), "Partial shell reload accepted");
        });
        if (t == 60) server(p -> {
            check(GunItem.ammo(p.getMainHandItem()) == (AUTO_CYCLE ? 8 : 6)
                    && GunItem.reloadTicks(p.getMainHandItem()) > 0,
                    "First shell loads and reload continues");
        });
        if (t == 94) server(p -> {
            check(GunItem.ammo(p.getMainHandItem()) == (AUTO_CYCLE ? 10 : 8) && GunItem.reserve(p.getMainHandItem()) == 7, "Three inserts consume exactly three reserve shells");
            check(GunItem.reloadTicks(p.getMainHandItem()) == 0, "Reload end finishes without adding an extra shell");
        });
        if (t == 96) {
            // The first shell does not start a loop, so three shells give two loop actions and one
            // end action.
            check(actions.getOrDefault(GunMotionNetwork.Action.RELOAD_LOOP, 0) == 2, "Each additional shell starts one loop");
            check(actions.getOrDefault(GunMotionNetwork.Action.RELOAD_END, 0) == 1, "One reload end follows the final shell");
            check(shellSounds == 3, "Exactly one insertion sound per loaded shell: expected 3, heard " + shellSounds);
        }
        // Empty magazine with 8 reserve. The shove at tick 112 lands mid-reload, and ticks 121 and
        // 129 verify that loading resumes.
        if (t == 98) server(p -> { rounds(p, 0, 8); check(GunItem.handle(p, new GunAction(0, GunAction.RELOAD)), "Empty reload accepted"); });
        if (t == 112) shove();
        if (t == 121) check(AnimatedGunVisuals.currentAction() != null
                && AnimatedGunVisuals.currentAction().reload(),
                "Shell reload resumes after shove contact without playing the return-to-idle tail");
        if (t == 129) server(p -> {
            check(GunItem.ammo(p.getMainHandItem()) >= 2
                    && GunItem.reloadTicks(p.getMainHandItem()) > 0,
                    "Shell loading continues through shove");
            check(GunItem.state(p.getMainHandItem()).getInt("resumeReloadMotion")
                    == 0, "Current shell phase resumes after shove");
        });
        if (t == 138) KeyMapping.click(mc.options.keyAttack.getKey());
        // Snapshot taken after the firing interrupt. Tick 163, 17 ticks later, requires the sound
        // count, ammo and reserve to be unchanged.
        if (t == 146) {
            stoppedShellSounds = shellSounds;
            server(p -> {
                check(GunItem.reloadTicks(p.getMainHandItem()) == 0, "Firing interrupts shell reload");
                stoppedAmmo = GunItem.ammo(p.getMainHandItem());
                stoppedReserve = GunItem.reserve(p.getMainHandItem());
            });
        }
        if (t == 163) {
            check(shellSounds == stoppedShellSounds,
                    "Interrupted reload cannot play late shell insertion sounds");
            server(p -> check(GunItem.ammo(p.getMainHandItem()) == stoppedAmmo
                    && GunItem.reserve(p.getMainHandItem()) == stoppedReserve,
                    "Interrupted reload cannot add late shells"));
        }
        // This reload goes through the network packet rather than a direct GunItem.handle call.
        // Switching to slot 1 at 174 must leave slot 0's reloadTicks at 0 by 183.
        if (t == 170) PacketDistributor.sendToServer(new GunAction(0, GunAction.RELOAD));
        if (t == 174) mc.player.getInventory().selected = 1;
        if (t == 183) server(p -> check(GunItem.reloadTicks(p.getInventory().getItem(0)) == 0, "Switching cancels shell reload"));
        if (t == 187) mc.player.getInventory().selected = 0;
        if (t == 213) {
            check(flashed, "Native muzzle flash rendered at the barrel");
            for (String cue : AUTO_CYCLE
                    ? List.of("fire", "equip", "load_shell", "bolt_back", "bolt_forward")
                    : List.of("fire", "equip", "pump", "load_shell")) {
                check(sounds.contains("left2mine:" + SPEC.id + "_" + cue), "Original " + cue + " sound event played");
            }
            check(!sounds.contains("left2mine:pumpshotgun_reload"), "No combined legacy reload recording");
            // Pump runs reject the chrome pump cue; every other variant rejects the pump shotgun's
            // pump cue.
            check(!sounds.contains("left2mine:" + (PUMP ? "chromeshotgun" : "pumpshotgun") + "_pump"), "No other shotgun's pump recording");
        }
        if (t == 230) {
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            AnimatedGunVisuals.previewClip = "idle";
            AnimatedGunVisuals.previewMs = 0;
        }
        if (t == 234) frame("chrome-idle.png");
        // Step each clip through 26 frozen preview samples, capturing one frame per sample.
        if (t >= 240 && t < 708) {
            // Worked example: t = 411 gives step 57, clip index 2 ("reload") and sample 5. Each
            // sample is held 3 ticks and captured on the third, once the pose has rendered.
            // previewMs runs from 0 at sample 0 to the clip's full duration at sample 25.
            int step = (t - 240) / 3;
            int clipIndex = step / 26;
            int sample = step % 26;
            String clip = CLIPS[clipIndex];
            AnimatedGunVisuals.previewClip = clip;
            AnimatedGunVisuals.previewMs = sample
                    * GunMotion.asset(SPEC.id).duration(clip) / 25.0;
            if ((t - 240) % 3 == 2) {
                frame(String.format("chrome-review-%d-%02d.png", clipIndex, sample));
            }
        }
        if (t == 709) {
            // A null clip ends the frozen preview, so the third-person shots below show live
            // animation.
            AnimatedGunVisuals.previewClip = null;
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (t == 714) frame("chrome-third-idle.png");
        if (t == 718) server(p -> {
            // Starts a reload with 6 loaded and 4 reserve, then captures it at 730, shoves at 754
            // and captures the shove at 758.
            rounds(p, 6, 4);
            check(GunItem.handle(p, new GunAction(0, GunAction.RELOAD)), "Ordinary third-person reload accepted");
        });
        if (t == 730) frame("chrome-third-reload.png");
        if (t == 754) shove();
        if (t == 758) frame("chrome-third-shove.png");
        if (t == 778) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // With the left hand main, the reload_loop pose at 300 ms and the idle pose are
            // captured mirrored.
            mc.options.mainHand().set(HumanoidArm.LEFT);
            AnimatedGunVisuals.previewClip = "reload_loop";
            AnimatedGunVisuals.previewMs = 300;
        }
        if (t == 782) frame("chrome-left-reload.png");
        if (t == 785) {
            AnimatedGunVisuals.previewClip = "idle";
            AnimatedGunVisuals.previewMs = 0;
        }
        if (t == 788) frame("chrome-left-idle.png");
        if (t == 791) {
            AnimatedGunVisuals.previewClip = null;
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            sideCamera(2.3d, 1.4d, 0.2d);
        }
        if (t == 795) frame("chrome-side-grip.png");
        if (t == 798) {
            mc.options.mainHand().set(HumanoidArm.LEFT);
            sideCamera(-2.3d, 1.4d, 0.2d);
        }
        if (t == 802) frame("chrome-left-side-grip.png");
        if (t == 805) {
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            // Holding the sneak key makes the player crouch for the holster capture at 810.
            mc.options.keyShift.setDown(true);
            sideCamera(2.3d, 1.4d, 0.2d);
        }
        if (t == 810) {
            check(CarriedEquipmentLayer.visible(mc.player).stream()
                    .anyMatch(s -> GunItem.spec(s) == SECONDARY),
                    "Unheld " + SECONDARY.id + " is carried alongside the shotgun");
            frame((CARRY ? "p220" : "magnum") + "-holstered-crouching.png");
        }
        if (t == 813) {
            mc.options.keyShift.setDown(false);
            // Holding slot 1 leaves the shotgun unheld. A depth of −2.3 puts the camera behind the
            // player to see the back carry.
            mc.player.getInventory().selected = 1;
            sideCamera(2.3d, 1.4d, -2.3d);
        }
        if (t == 820) {
            check(CarriedEquipmentLayer.visible(mc.player).stream()
                    .anyMatch(s -> GunItem.spec(s) == SPEC),
                    "Unheld " + SPEC.id + " is carried on the back");
            frame("chrome-stowed.png");
        }
        if (t == 823) {
            mc.options.keyShift.setDown(true);
            sideCamera(2.3d, 1.4d, -2.3d);
        }
        if (t == 830) frame("chrome-stowed-crouching.png");
        if (t == 833) {
            mc.options.keyShift.setDown(false);
            // Restores the camera, hand, GUI and frame cap changed during the sweep.
            mc.setCameraEntity(mc.player);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = false;
            mc.options.mainHand().set(HumanoidArm.RIGHT);
            mc.options.framerateLimit().set(previousLimit);
            if (BOUNDARIES) {
                CompletableFuture.allOf(captures.toArray(CompletableFuture[]::new)).join();
                captureWriter.shutdown();
                Files.writeString(folder().resolve(PREFIX + "-boundaries.csv"), boundary);
            }
            results.append(CARRY
                    ? "PASS: Captured standing/crouching hip and back carry poses.\n"
                    : "PASS: Captured all six actions, idle, mirrored reload/idle, and basic third-person poses.\n");
            return true;
        }
        return false;
    }

    private static void rounds(ServerPlayer p, int ammo, int reserve) {
        var stack = p.getMainHandItem();
        // Initialize runs before the state is read, so the keys below exist. The timers are zeroed
        // so each scenario starts idle. The tag is then stored back as the stack's custom data and
        // broadcast, so the client sees the new counts.
        GunItem.initialize(stack);
        var data = GunItem.state(stack);
        data.putInt("ammo", ammo);
        data.putInt("storage", reserve);
        data.putInt("fireClock", 0);
        data.putInt("heldFireClock", 0);
        data.putInt("fireTicks", 0);
        data.putInt("reloadTicks", 0);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        p.inventoryMenu.broadcastChanges();
    }

    private static void shove() {
        Minecraft mc = Minecraft.getInstance();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Exercise the ordinary item-use path.
        InteractionResult result = mc.gameMode.useItem(mc.player, hand);
        check(result.consumesAction(), "Shove accepted through ordinary item use");
        mc.player.swing(hand);
        mc.gameRenderer.itemInHandRenderer.itemUsed(hand);
    }

    private static void sideCamera(double side, double height, double depth) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.hideGui = true;
        // The stand is only used as the camera entity; nothing here adds it to the level.
        ArmorStand camera = new ArmorStand(mc.level, ORIGIN.x + side, ORIGIN.y, ORIGIN.z + depth);
        // Placing the feet at height minus eye height puts the eye exactly height blocks above
        // ORIGIN.
        camera.setPos(ORIGIN.x + side, ORIGIN.y + height - camera.getEyeHeight(),
                ORIGIN.z + depth);
        // Previous positions and rotations are copied from the current ones, so the first frame
        // does not interpolate from a stale pose.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        Vec3 toward = ORIGIN.add(0, 1.3d, 0.3d).subtract(camera.getEyePosition());
        // Aims at ORIGIN raised 1.3 and shifted 0.3 along Z. In Minecraft yaw 0 faces +Z, hence
        // atan2(−x, z), and pitch is positive downward, hence the negated elevation.
        camera.setYRot((float) Math.toDegrees(Math.atan2(-toward.x, toward.z)));
        camera.setXRot((float) -Math.toDegrees(Math.atan2(toward.y,
                Math.sqrt(toward.x * toward.x + toward.z * toward.z))));
        float yaw = camera.getYRot();
        camera.yRotO = yaw;
        camera.yHeadRotO = yaw;
        camera.yHeadRot = yaw;
        camera.xRotO = camera.getXRot();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(camera);
    }

    private static Path folder() {
        // Every image and the CSV go into the directory that holds the report file.
        return Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
    }

    private static void frame(String name) throws Exception {
        try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
            // A "chrome-" prefix is swapped for the variant prefix, so under pump
            // "chrome-fired.png" becomes "pump-fired.png". Names such as
            // "magnum-holstered-crouching.png" stay unchanged.
            image.writeToFile(folder().resolve(name.replace("chrome-", PREFIX + "-")));
        }
    }

    private static void server(Consumer<ServerPlayer> action) {
        // Set before queueing, so tick() stalls from this call until the server thread runs the
        // action.
        pending = true;
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            // The server player is looked up by the client player's UUID. A failed check throws
            // inside the action; it is caught, stored in failure and rethrown by tick().
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Exception exception) { failure = exception.toString(); }
            finally { pending = false; }
        });
    }

    private static void check(boolean passed, String message) {
        // The first failed assertion stops the run; only passing checks reach results.
        if (!passed) throw new IllegalStateException(message);
        results.append("PASS: ").append(message).append('\n');
    }

    public static String report() {
        return results.toString();
    }

    private ShotgunVerification() {}
}
