/*
 * Runs a scripted client-side check of one gun, chosen by JVM system properties, along a fixed
 * tick timeline. tick() advances a counter and, at set timeline ticks, presses keys, queues
 * server-side setup or assertions through server(), and asks for screenshots. render() takes the
 * screenshots tick() requests, plus muzzle-flash and boundary frames. The event handlers record
 * sounds and gun motion events that later checks read. All state is static and shared between the
 * render callback, tick() and lambdas run on the integrated server thread; pending and failure
 * carry completion and errors back from that thread. check() appends PASS lines to results, which
 * report() returns, and throws on the first failed condition.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.bot.BotContent;
import net.alnolia.left2mine.bot.BotRoster;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatRuntime;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.GunItem;
import net.alnolia.left2mine.combat.GunMotionNetwork;
import net.alnolia.left2mine.combat.Hitscan;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.WeaponSpec;
import net.alnolia.left2mine.combat.WeaponTiming;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.GameSessions;
import net.alnolia.left2mine.survival.SurvivorRuntime;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Scripted client check for the weapon selected by system property: native
 * idle/fire/reload/shove timeline, muzzle flash, sounds, first- and
 * third-person poses, back carry and dropped-weapon rendering.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SilencedSmgVerification {
	/**
	 * Each weapon flag is read once at class load. When several are set, the ternary chains for
	 * PREFIX and SPEC choose the first in the order hunting, military, SCAR, M16, AK47, regular,
	 * with the silenced SMG as the fallback.
	 */
	private static final boolean SCAR = Boolean.getBoolean("left2mine.scarOnly");
	private static final boolean HUNTING = Boolean.getBoolean("left2mine.huntingOnly");
	private static final boolean MILITARY = Boolean.getBoolean("left2mine.sniperOnly");
	/**
	 * Covers both bolt-action rifles. It gates the sniper sub-script at timeline 350, the rifle
	 * reload wait and the sniper sound cue list.
	 */
	private static final boolean SNIPER = HUNTING || MILITARY;
	/**
	 * Jumps from timeline 20 straight to the 350 sub-script; after sniperChecks completes, tick()
	 * returns true at once.
	 */
	private static final boolean SCOPE_ONLY = Boolean.getBoolean("left2mine.scopeOnly");
	private static final boolean M16 = Boolean.getBoolean("left2mine.m16Only");
	private static final boolean AK47 = Boolean.getBoolean("left2mine.ak47Only");
	private static final boolean REGULAR = Boolean.getBoolean("left2mine.smgOnly");
	private static final boolean TRANSITION_ONLY = Boolean.getBoolean("left2mine.smgShoveReloadOnly");
	/**
	 * Every event handler returns immediately unless one of these flags is set.
	 */
	private static final boolean ENABLED = SNIPER || SCAR || M16 || AK47 || REGULAR || TRANSITION_ONLY
			|| Boolean.getBoolean("left2mine.silencedSmgOnly");
	/**
	 * Enables per-frame screenshots inside the render() windows plus a timing CSV. It also creates
	 * the writer pool and caps the frame rate at 60 instead of 120.
	 */
	private static final boolean BOUNDARIES = Boolean.getBoolean("left2mine.silencedSmgBoundaries")
			|| Boolean.getBoolean("left2mine.smgBoundaries");
	/**
	 * When set, the flashlight is switched on at timeline 24 and 360, and selected review frames
	 * run checkBeam.
	 */
	private static final boolean FLASHLIGHT = Boolean.getBoolean("left2mine.smgFlashlight");
	/**
	 * Prefix of every screenshot file name and of the boundaries CSV.
	 */
	private static final String PREFIX = HUNTING ? "hunting" : MILITARY ? "sniper"
			: SCAR ? "scar" : M16 ? "m16" : AK47 ? "ak47"
			: REGULAR ? "uzi" : "smg";
	private static final boolean CARRY = Boolean.getBoolean("left2mine.gunCarryReview");
	/**
	 * Review mode skips all gameplay assertions. At timeline 20 it jumps to 360, or to 780 when
	 * only the carry poses are wanted.
	 */
	private static final boolean REVIEW = CARRY || Boolean.getBoolean("left2mine.gunModelReview");
	private static final WeaponSpec SPEC = HUNTING ? WeaponSpec.HUNTING_RIFLE
			: MILITARY ? WeaponSpec.SNIPER_RIFLE
			: SCAR ? WeaponSpec.COMBAT_RIFLE
			: M16 ? WeaponSpec.M16
			: AK47 ? WeaponSpec.AK47
			: REGULAR ? WeaponSpec.SMG : WeaponSpec.SILENCED_SMG;
	/**
	 * Extra ticks the timeline holds at tick 98 after held fire, giving slower
	 * weapons time to empty the magazine before the rest of the script runs.
	 */
	private static final int BURST_EXTRA = MILITARY ? 80 : SCAR ? 70 : M16 ? 24 : AK47 ? 40 : 0;

	/**
	 * Maps the raw tick counter to the script timeline, freezing it at 98 for BURST_EXTRA extra
	 * calls. For example, with BURST_EXTRA 40, ticks 0..98 map to themselves, ticks 99..138 all
	 * map to 98, and tick 139 maps to 99. Code that jumps the timeline therefore stores t +
	 * BURST_EXTRA in ticks.
	 */
	private static int timelineTick() {
		return ticks < 99 ? ticks : ticks < 99 + BURST_EXTRA ? 98 : ticks - BURST_EXTRA;
	}
	/**
	 * Centre of the cleared test pad; the .5 offsets put it at a block centre. The AK47 run uses a
	 * separate location.
	 */
	private static final Vec3 ORIGIN = AK47
			? new Vec3(2300.5, 200.0, -1960.5) : new Vec3(1700.5, 200.0, -960.5);
	/**
	 * The array order sets the view index used in the review file names: 0 draw, 1 fire, 2 reload,
	 * 3 shove.
	 */
	private static final String[] CLIPS = {"draw", "fire", "reload", "shove"};
	private static final StringBuilder results = new StringBuilder();
	/**
	 * One row per boundary screenshot, written to the CSV at timeline 856.
	 */
	private static final StringBuilder boundary = new StringBuilder("frame,nanos,tick,action\n");
	/**
	 * Resource locations of every sound played since class load. As a set, it only supports
	 * presence checks, not counts.
	 */
	private static final Set<String> sounds = new HashSet<>();
	/**
	 * Server tick of each FIRE and FIRE_LAST event in arrival order. Timeline 99 checks the count
	 * against the magazine and the first-to-last span against the cadence.
	 */
	private static final List<Long> shots = new ArrayList<>();
	/**
	 * Count per motion action, read for the single FIRE_LAST check.
	 */
	private static final EnumMap<GunMotionNetwork.Action, Integer> actions =
			new EnumMap<>(GunMotionNetwork.Action.class);
	/**
	 * Two daemon threads encode boundary PNGs off the render thread, so a still-running write does
	 * not keep the JVM alive. The field is null unless BOUNDARIES is set, and only boundary code
	 * uses it.
	 */
	private static final ExecutorService writer = BOUNDARIES
			? Executors.newFixedThreadPool(2, runnable -> {
				Thread thread = new Thread(runnable, "smg-review-image");
				thread.setDaemon(true);
				return thread;
			}) : null;
	/**
	 * Futures of the async boundary writes. All of them are joined at timeline 856 before the CSV
	 * is written.
	 */
	private static final List<CompletableFuture<Void>> captures = new ArrayList<>();
	/**
	 * Raw counter that tick() advances. Every early return leaves it unchanged, which holds the
	 * timeline.
	 */
	private static int ticks;
	/**
	 * Consecutive tick() calls spent waiting on a queued server lambda. After 600 the script
	 * fails.
	 */
	private static int wait;
	/**
	 * Calls spent at raw tick 18 waiting for the equip to settle. The limit is 200.
	 */
	private static int warmup;
	private static int boundaryFrame;
	/**
	 * Frame-rate limit saved at timeline 1 and restored at 856.
	 */
	private static int previousLimit;
	/**
	 * Set on the first frame where a flash is seen; asserted at 350.
	 */
	private static boolean flashed;
	/**
	 * Set on the client thread and cleared on the server thread by server(), hence volatile.
	 */
	private static volatile boolean pending;
	/**
	 * Entity id of the dropped gun, written on the server thread and looked up on the client at
	 * 852.
	 */
	private static volatile int lootId;
	/**
	 * Exception text from a server lambda or a render-time capture, rethrown by the next tick().
	 */
	private static volatile String failure;
	/**
	 * Name of a screenshot that render() must take on its next frame. tick() stalls while it is
	 * non-null.
	 */
	private static String reviewFrame;
	/**
	 * Label for a flashlight beam check run with the review frame; null means no beam check.
	 */
	private static String reviewBeam;
	/**
	 * Chooses whether checkBeam expects the beam along the rendered gun (true) or the camera
	 * (false).
	 */
	private static boolean reviewWeapon;
	/**
	 * Calls spent waiting for a rifle reload to finish. The limit is 120.
	 */
	private static int reloadWait;
	/**
	 * Step counter shared by scarChecks and sniperChecks. It only advances on calls that reach
	 * them, so waits for server work do not count as steps.
	 */
	private static int subTick;
	/**
	 * Test bot created in one server lambda and used by later steps, then discarded.
	 */
	private static SurvivorBot checkBot;
	private static MapLoot sniperLoot;

	/**
	 * Cancels GUI rendering on every frame once the timeline reaches 360, so all review,
	 * third-person and drop screenshots show no HUD.
	 */
	@SubscribeEvent
	public static void hud(RenderGuiEvent.Pre event) {
		if (ENABLED && timelineTick() >= 360) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		if (ENABLED && event.getSound() != null) {
			sounds.add(event.getSound().getLocation().toString());
		}
	}

	/**
	 * Counts only motion events for the local player's entity and this weapon's item id. FIRE and
	 * FIRE_LAST both count as shots, so a fully emptied magazine gives exactly magazine-size
	 * entries.
	 */
	@SubscribeEvent
	public static void received(GunMotionNetwork.Received event) {
		Minecraft mc = Minecraft.getInstance();
		if (ENABLED && mc.player != null && event.motion.entity() == mc.player.getId()
				&& event.motion.item().equals(CombatContent.id(SPEC.id))) {
			actions.merge(event.motion.action(), 1, Integer::sum);
			if (event.motion.action() == GunMotionNetwork.Action.FIRE
					|| event.motion.action() == GunMotionNetwork.Action.FIRE_LAST) {
				shots.add(event.motion.tick());
			}
		}
	}

	/**
	 * Runs after each frame is drawn, so screenshots taken here contain the finished image.
	 */
	@SubscribeEvent
	public static void render(RenderFrameEvent.Post event) throws Exception {
		Minecraft mc = Minecraft.getInstance();
		if (!ENABLED || mc.player == null) return;
		// Review frames are captured here rather than in tick(). An error is stored in failure for
		// the next tick() to throw, and clearing reviewFrame in finally is what lets tick()
		// continue.
		if (reviewFrame != null) {
			try {
				frame(reviewFrame);
				if (reviewBeam != null) checkBeam(reviewBeam, reviewWeapon);
			} catch (Exception exception) {
				failure = exception.toString();
			} finally {
				reviewFrame = null;
				reviewBeam = null;
			}
		}
		int timeline = timelineTick();
		// The first frame in the held-fire window 25..98 with flash alpha above 0.4 is saved as
		// "fired". The flashed flag then stops further captures and is asserted at 350.
		if (timeline >= 25 && timeline < 99 && !flashed
				&& GunVisuals.sample(mc.getTimer().getGameTimeDeltaPartialTick(false)).flashAlpha() > 0.4F) {
			frame("fired");
			flashed = true;
		}
		// Three windows: 20..232 spans held fire, both reloads and the first shove; 240..293 spans
		// the shove during reload; 328..356 spans the switch back. Review runs never capture them.
		if (BOUNDARIES && !REVIEW && ((timeline >= 20 && timeline <= 232)
				|| (timeline >= 240 && timeline <= 293)
				|| (timeline >= 328 && timeline <= 356))) {
			// The timestamp is taken before the framebuffer readback, so the CSV time matches the
			// captured frame.
			long now = System.nanoTime();
			NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget());
			Path path = folder().resolve(String.format(PREFIX + "-boundary-%04d.png", boundaryFrame));
			// The image is read on the render thread, but the encode, write and close happen on
			// the writer pool. Errors are wrapped in CompletionException and surface when the
			// futures are joined at 856.
			captures.add(CompletableFuture.runAsync(() -> {
				try (image) {
					image.writeToFile(path);
				} catch (Exception exception) {
					throw new CompletionException(exception);
				}
			}, writer));
			boundary.append(boundaryFrame++).append(',').append(now).append(',').append(timeline)
					.append(',').append(AnimatedGunVisuals.currentAction()).append('\n');
		}
	}

	/**
	 * Advances the script by one step per call. It returns true once the run is finished and
	 * throws IllegalStateException on a failed check, a server error or a timeout. Each early
	 * false return keeps ticks unchanged, so the same timeline value repeats until the blocking
	 * condition clears.
	 */
	static boolean tick() throws Exception {
		if (failure != null) throw new IllegalStateException(failure);
		// Waits until render() has captured the requested review frame.
		if (reviewFrame != null) return false;
		// Waits for the queued server lambda to finish, for at most 600 calls.
		if (pending) {
			if (++wait > 600) throw new IllegalStateException("SMG fixture timed out");
			return false;
		}

		wait = 0;
		Minecraft mc = Minecraft.getInstance();
		// For rifles, the timeline holds at 149, 209 and 292 while the held gun still has reload
		// ticks. The ammo checks at 150, 210 and 293 then see a finished reload.
		if ((SCAR || SNIPER) && (timelineTick() == 149 || timelineTick() == 209 || timelineTick() == 292)
				&& GunItem.reloadTicks(mc.player.getMainHandItem()) > 0) {
			if (++reloadWait > 120) throw new IllegalStateException("Rifle reload failed to finish");
			return false;
		}
		reloadWait = 0;
		// scarChecks and sniperChecks share the subTick counter and hold the timeline at tick 350
		// until they report completion. ticks does not advance while they return false.
		if (SCAR && timelineTick() == 350 && !scarChecks(mc)) return false;
		// After the sniper sub-script completes, SCOPE_ONLY ends the run here.
		if (SNIPER && timelineTick() == 350) {
			if (!sniperChecks(mc)) return false;
			if (SCOPE_ONLY) return true;
		}

		// Raw tick 18 holds until weapon timing reports ready and no animated action is playing,
		// so the check at 19 and the idle frame at 24 see a settled draw.
		if (ticks == 18) {
			if (!WeaponTiming.ready(mc.player) || AnimatedGunVisuals.currentAction() != null) {
				if (++warmup > 200) throw new IllegalStateException("SMG equip did not settle");
				return false;
			}
		}
		// The counter is advanced before the branches are tested. Each branch below therefore runs
		// on the first call whose new timeline value equals its number.
		ticks++;
		int t = timelineTick();
		// Transition-only runs skip to 239, so the next step is the reload-then-shove sequence at
		// 240.
		if (TRANSITION_ONLY && t == 20) {
			t = 239;
			ticks = 239;
		}
		// Setting ticks to 350 + BURST_EXTRA makes timelineTick() return 350 on the next call,
		// which enters sniperChecks.
		if (SCOPE_ONLY && t == 20) {
			ticks = 350 + BURST_EXTRA;
			return false;
		}
		// From 99 onward, pitch and yaw, including the previous-tick values, are pinned to zero
		// each step. This keeps review and third-person frames in a fixed view.
		if (t >= 99) {
			mc.player.setXRot(0.0F);
			mc.player.xRotO = 0.0F;
			mc.player.setYRot(0.0F);
			mc.player.yRotO = 0.0F;
		}
		if (t == 1) {
			if (Boolean.getBoolean("left2mine.gunLeftHandReview")) {
				mc.options.mainHand().set(HumanoidArm.LEFT);
			}
			// Saves the user's cap before replacing it for the run.
			previousLimit = mc.options.framerateLimit().get();
			mc.options.framerateLimit().set(BOUNDARIES ? 60 : 120);
			// World and player reset on the server thread: stop any running session, clear bots
			// and combat state, then restore health and effects and fix time and weather.
			server(player -> {
				ServerLevel level = player.serverLevel();
				if (MapSavedData.get(level).inGame()) GameSessions.stop(level);
				BotRoster.clear(level);
				CombatRuntime.cleanup(level);
				SurvivorRuntime.reset(player);
				player.removeAllEffects();
				player.setHealth(20.0F);
				level.setDayTime(6_000L);
				level.setWeatherParameters(6_000, 0, false, false);
				// Clears a 21 by 26 block area (x -10..10, z -10..15) around ORIGIN. It lays a
				// smooth stone floor one block below and seven blocks of air above, with
				// UPDATE_CLIENTS so the client sees the change.
				for (int x = -10; x <= 10; x++) for (int z = -10; z <= 15; z++) {
					BlockPos pad = BlockPos.containing(ORIGIN).offset(x, 0, z);
					level.setBlock(pad.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
					for (int y = 0; y < 7; y++) {
						level.setBlock(pad.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
				player.teleportTo(level, ORIGIN.x, ORIGIN.y, ORIGIN.z, 0.0F, 0.0F);
				player.getInventory().clearContent();
				// Slot 0 holds the gun under test. Slot 1 holds a pistol used for the
				// weapon-switch checks and the back-carry pose.
				player.getInventory().setItem(0, new ItemStack(CombatContent.gun(SPEC)));
				player.getInventory().setItem(1, new ItemStack(CombatContent.gun(WeaponSpec.PISTOL)));
				SurvivorActor.select(player, 0);
				player.inventoryMenu.broadcastChanges();
			});
		}
		if (t == 19) {
			// Removes loot entities within 24 blocks so the drop check at 852 and the bot pickup
			// see only the entities this script creates.
			server(player -> player.serverLevel().getEntitiesOfClass(MapLoot.class,
					player.getBoundingBox().inflate(24.0)).forEach(MapLoot::discard));
			check(GunItem.spec(mc.player.getMainHandItem()) == SPEC, SPEC.id + " reaches client");
			// The baked model counts as textured unless its particle sprite name contains
			// "missing".
			check(!mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0)
					.getParticleIcon().contents().name().getPath().contains("missing"),
					"Blockbench texture bakes correctly");
			// The hunting rifle is expected to load 7 clips; every other weapon loads 5.
			check(GunMotion.asset(SPEC.id).clips().size() == (HUNTING ? 7 : 5),
					"Active native clips and reload variants loaded");
			if (MILITARY) checkChargingHandle(mc);
			mc.player.setXRot(0.0F);
			mc.player.xRotO = 0.0F;
			mc.gui.getChat().clearMessages(true);
		}
		// In review mode t is reassigned, so the 360 or 780 branch below runs in this same call.
		// ticks is set to t + BURST_EXTRA to keep timelineTick() equal to t.
		if (REVIEW && t == 20) {
			results.append("MODEL REVIEW ONLY: gameplay assertions were not run.\n");
			t = CARRY ? 780 : 360;
			ticks = t + BURST_EXTRA;
		}
		if (t == 24) {
			frame("idle");
			if (FLASHLIGHT && !FlashlightClient.on()) KeyMapping.click(FlashlightClient.KEY.getKey());
		}
		// The key is held down and also clicked once, so the first press registers and automatic
		// fire continues while it stays held until 99.
		if (t == 25) {
			mc.options.keyAttack.setDown(true);
			KeyMapping.click(mc.options.keyAttack.getKey());
		}
		if (t == 99) {
			mc.options.keyAttack.setDown(false);
			check(shots.size() == SPEC.ammo.magazine(),
					"Held fire consumes all " + SPEC.ammo.magazine()
							+ " rounds without a missed/repeated animation");
			// Span in server ticks between the first and last round, compared with (magazine - 1)
			// * cycleHalfMillis / 100. For example, magazine 30 and cycleHalfMillis 200 give 58,
			// accepted as 57..60. The SCAR uses a fixed 135.8, accepted as 134..138.
			long span = shots.getLast() - shots.getFirst();
			double expected = SCAR ? 135.8
					: (SPEC.ammo.magazine() - 1) * SPEC.ammo.cycleHalfMillis() / 100.0;
			check(span >= Math.floor(expected) - 1.0 && span <= Math.ceil(expected) + 2.0,
					(SCAR ? "SCAR cadence retains 70 ms rounds and 350 ms burst starts"
							: "Automatic cadence retains " + SPEC.ammo.cycleHalfMillis() / 2.0 + " ms timing")
							+ " (ticks=" + span + ")");
			check(actions.getOrDefault(GunMotionNetwork.Action.FIRE_LAST, 0) == 1,
					"Last round emits one final-shot event");
			// Every third gap (i = 3, 6, ...) crosses a burst boundary and may be up to 5 ticks;
			// gaps inside a burst may be at most 2.
			if (SCAR) for (int i = 1; i < shots.size(); i++) {
				check(shots.get(i) - shots.get(i - 1) <= (i % 3 == 0 ? 5 : 2),
						"SCAR round " + i + " retains its intra-burst or inter-burst interval");
			}
			// Sniper rifles get one further SHOOT action on the server with the magazine already
			// empty, before the reload check at 150.
			if (SNIPER) server(player -> GunItem.handle(player, new GunAction(0, GunAction.SHOOT)));
		}
		// Passes only if the magazine is full again and the reserve dropped by exactly one
		// magazine.
		if (t == 150) server(player -> {
			check(GunItem.ammo(player.getMainHandItem()) == SPEC.ammo.magazine()
					&& GunItem.reserve(player.getMainHandItem()) == SPEC.ammo.reserve() - SPEC.ammo.magazine(),
					"Held empty trigger reloads once from reserve");
		});
		if (t == 155) KeyMapping.click(mc.options.keyAttack.getKey());
		// The reload is requested through the network packet, the same path a client key uses.
		if (t == 160) PacketDistributor.sendToServer(new GunAction(0, GunAction.RELOAD), new CustomPacketPayload[0]);
		// Between 150 and 210, one click spent one round, or one three-round burst for the SCAR.
		// The reserve must drop by exactly that amount beyond the first magazine.
		if (t == 210) server(player -> check(GunItem.ammo(player.getMainHandItem()) == SPEC.ammo.magazine()
				&& GunItem.reserve(player.getMainHandItem())
						== SPEC.ammo.reserve() - SPEC.ammo.magazine() - (SCAR ? 3 : 1),
				"Partial reload replaces exactly the spent rounds"));
		if (t == 215) shove();
		// The gun is reset to 10 loaded rounds and 100 in reserve, and a reload is started on the
		// server. The shove at 246 lands during the reload, and 253 and 263 expect the reload
		// action to be active again.
		if (t == 240) server(player -> {
			rounds(player, 10, 100);
			check(GunItem.handle(player, new GunAction(0, GunAction.RELOAD)), "Reload accepted before shove");
		});
		if (t == 246) shove();
		if (TRANSITION_ONLY && t == 249) frame("shove-reload-contact");
		if (TRANSITION_ONLY && t == 252) frame("shove-reload-handoff");
		if (t == 253) check(AnimatedGunVisuals.currentAction() == GunMotionNetwork.Action.RELOAD,
				"The shove returns directly to the running reload after contact, before its idle recovery tail");
		if (TRANSITION_ONLY && t == 255) frame("shove-reload-resumed");
		if (t == 263) check(AnimatedGunVisuals.currentAction() == GunMotionNetwork.Action.RELOAD,
				"Reload resumes at its current phase after shove");
		// Of the 110 rounds set at 240 (10 loaded plus 100 reserve), a full magazine must leave
		// exactly 110 - magazine in reserve.
		if (t == 293) server(player -> check(GunItem.ammo(player.getMainHandItem()) == SPEC.ammo.magazine()
				&& GunItem.reserve(player.getMainHandItem()) == 110 - SPEC.ammo.magazine(),
				"Shove does not duplicate or cancel ammunition transfer"));
		if (TRANSITION_ONLY && t == 294) {
			results.append("PASS: Captured shove contact, reload handoff, and resumed reload.\n");
			return true;
		}
		// A reload starts at 300, and the switch to the pistol at 309 interrupts it. At 324, slot
		// 0 must show no reload ticks and still 10 rounds; 328 switches back.
		if (t == 300) server(player -> {
			rounds(player, 10, 100);
			check(GunItem.handle(player, new GunAction(0, GunAction.RELOAD)), "Reload accepted before weapon switch");
		});
		if (t == 309) mc.player.getInventory().selected = 1;
		if (t == 324) server(player -> check(GunItem.reloadTicks(player.getInventory().getItem(0)) == 0
				&& GunItem.ammo(player.getInventory().getItem(0)) == 10,
				"Switch cancels reload without late ammunition transfer"));
		if (t == 328) mc.player.getInventory().selected = 0;
		if (t == 350) {
			check(flashed, "Muzzle flash renders at the weapon tip");
			check(sounds.contains("left2mine:" + SPEC.fireSound), "Original fire sound plays");
			// Cue suffixes are prefixed with the weapon id: seven for the hunting rifle, five for
			// the other sniper, and six slide-based cues for every other weapon.
			for (String cue : SNIPER
					? HUNTING
					? List.of("equip", "clip_out", "clip_in", "clip_locked", "bolt_back", "bolt_forward", "push_button")
					: List.of("equip", "clip_out", "clip_in", "bolt_back", "bolt_forward") : List.of("equip", "clip_out", "clip_in", "clip_locked", "slide_back", "slide_forward")) {
				check(sounds.contains("left2mine:" + SPEC.id + "_" + cue), "Original " + cue + " sound plays");
			}
			check(!sounds.contains("left2mine:smg_reload"), "Combined legacy reload recording does not overlap native cues");
			if (AK47) check(!sounds.contains("left2mine:ak47_reload"), "Combined legacy AK47 reload is not layered over native cues");
			if (M16) {
				check(!sounds.contains("left2mine:m16_reload"), "Combined legacy M16 reload is not layered over native cues");
				check(sounds.contains("left2mine:m16rifle_bolt_catch"), "M16 reload plays its native bolt-catch cue");
			}
			if (SCAR) check(sounds.contains("left2mine:scarrifle_push_button"), "SCAR plays its native release-button cue");
		}

		// Starts the first-person model review from a fixed idle pose at time zero.
		if (t == 360) {
			mc.options.hideGui = false;
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			AnimatedGunVisuals.previewClip = "idle";
			AnimatedGunVisuals.previewMs = 0.0;
			if (FLASHLIGHT && !FlashlightClient.on()) KeyMapping.click(FlashlightClient.KEY.getKey());
		}
		if (t == 364) frame("idle");
		// Steps 366..677 sweep 4 clips times 26 samples at 3 ticks per sample. previewMs reaches
		// the clip's full duration at sample 25. For example, t = 444..446 gives index 26, so view
		// 1 (fire) and sample 0; the frame "review-1-00" is requested at 446, two ticks after the
		// pose was set.
		if (t >= 366 && t < 678) {
			int index = (t - 366) / 3;
			int view = index / 26;
			int sample = index % 26;
			String clip = CLIPS[view];
			AnimatedGunVisuals.previewClip = clip;
			AnimatedGunVisuals.previewMs = sample
					* GunMotion.asset(SPEC.id).duration(clip) / 25.0;
			if ((t - 366) % 3 == 2) {
				reviewFrame = String.format("review-%d-%02d", view, sample);
				// Beam checks run only at samples 7, 15 and 20. The fire clip is checked against
				// the camera instead of the gun.
				reviewBeam = FLASHLIGHT && (sample == 7 || sample == 15 || sample == 20)
						? clip + " frame " + sample : null;
				reviewWeapon = !clip.equals("fire");
			}
		}
		if (t == 680) {
			AnimatedGunVisuals.previewClip = null;
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		}
		if (t == 685) frame("third-idle");
		// Sniper rifles are left one round short of a full magazine, other weapons get 30 rounds,
		// so the reload has work to do for the third-person reload frame at 700.
		if (t == 690) server(player -> {
			rounds(player, SNIPER ? SPEC.ammo.magazine() - 1 : 30, 100);
			GunItem.handle(player, new GunAction(0, GunAction.RELOAD));
		});
		if (t == 700) frame("third-reload");
		if (t == 742) shove();
		if (t == 746) frame("third-shove");
		if (t == 763) {
			// Switches to the left-handed first-person view with the reload preview held at 800
			// ms, captured at 767; the idle pose is captured at 774.
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.mainHand().set(HumanoidArm.LEFT);
			AnimatedGunVisuals.previewClip = "reload";
			AnimatedGunVisuals.previewMs = 800.0;
		}
		if (t == 767) {
			reviewFrame = "left-reload";
			reviewBeam = FLASHLIGHT ? "left-handed reload" : null;
			reviewWeapon = true;
		}
		if (t == 770) {
			AnimatedGunVisuals.previewClip = "idle";
			AnimatedGunVisuals.previewMs = 0.0;
		}
		if (t == 774) {
			reviewFrame = "left-idle";
			reviewBeam = FLASHLIGHT ? "left-handed idle" : null;
			reviewWeapon = false;
		}
		if (t == 780) {
			AnimatedGunVisuals.previewClip = null;
			mc.options.mainHand().set(HumanoidArm.RIGHT);
			sideCamera(2.3, 1.4, 0.2);
		}
		if (t == 785) frame("side-grip");
		if (t == 790) {
			mc.options.mainHand().set(HumanoidArm.LEFT);
			sideCamera(-2.3, 1.4, 0.2);
		}
		if (t == 795) frame("left-side-grip");
		// Selecting the pistol stows the tested gun, and the camera moves behind the player (z
		// -2.3) to see the back carry.
		if (t == 800) {
			mc.options.mainHand().set(HumanoidArm.RIGHT);
			mc.player.getInventory().selected = 1;
			sideCamera(2.3, 1.4, -2.3);
		}
		if (t == 809) {
			check(CarriedEquipmentLayer.visible(mc.player).stream().anyMatch(s -> GunItem.spec(s) == SPEC),
					"Unheld automatic weapon is carried on the back");
			frame("stowed");
		}
		if (t == 812) {
			mc.options.keyShift.setDown(true);
			sideCamera(2.3, 1.4, -2.3);
		}
		if (t == 820) frame("stowed-crouching");
		if (t == 823) {
			mc.options.keyShift.setDown(false);
			// The dropped gun spawns one block up and three blocks ahead of ORIGIN, so 852 can
			// check that it has fallen and landed.
			server(player -> {
				MapLoot loot = MapLoot.create(player.serverLevel(), new ItemStack(CombatContent.gun(SPEC)),
						ORIGIN.x, ORIGIN.y + 1.0, ORIGIN.z + 3.0);
				player.serverLevel().addFreshEntity(loot);
				lootId = loot.getId();
			});
		}
		if (t == 847) camera(ORIGIN.add(1.8, 1.25, 4.4), ORIGIN.add(0.0, 0.08, 3.0));
		if (t == 852) {
			check(mc.level.getEntity(lootId) instanceof MapLoot loot && loot.onGround(),
					"Dropped automatic weapon settles on the floor");
			frame("dropped");
		}
		if (t == 856) {
			// Teardown restores keys, camera entity, view, GUI, handedness and frame cap. Boundary
			// writes are joined before the CSV is written, so a failed write throws here.
			mc.options.keyShift.setDown(false);
			mc.options.keyAttack.setDown(false);
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
			mc.options.mainHand().set(HumanoidArm.RIGHT);
			mc.options.framerateLimit().set(previousLimit);
			if (BOUNDARIES) {
				CompletableFuture.allOf(captures.toArray(CompletableFuture[]::new)).join();
				writer.shutdown();
				Files.writeString(folder().resolve(PREFIX + "-boundaries.csv"), boundary);
			}
			results.append("PASS: Native actions, idle, both handedness settings, basic third-person poses and back carry captured.\n");
			return true;
		}
		return false;
	}

	/**
	 * Builds the expected flashlight direction and compares it with FlashlightClient.direction()
	 * within 0.003. The camera case rotates forward (0,0,-1) by minus a tenth of the gap between
	 * view rotation and hand bob. The weapon case maps the gun's +Z through the view scale, with X
	 * mirrored for the left arm, and the first pose transform's rotation, then applies that
	 * tenth-angle rotation the other way.
	 */
	private static void checkBeam(String action, boolean weapon) {
		Minecraft mc = Minecraft.getInstance();
		Vector3f expected = new Vector3f(0.0F, 0.0F, -1.0F);
		float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		float pitch = Mth.wrapDegrees(mc.player.getViewXRot(partial)
				- Mth.lerp(partial, mc.player.xBobO, mc.player.xBob));
		float yaw = Mth.wrapDegrees(mc.player.getViewYRot(partial)
				- Mth.lerp(partial, mc.player.yBobO, mc.player.yBob));
		expected.rotateX(-pitch * 0.1F * Mth.DEG_TO_RAD)
				.rotateY(-yaw * 0.1F * Mth.DEG_TO_RAD);
		if (weapon) {
			GunMotion.Asset asset = GunMotion.asset(SPEC.id);
			GunMotion.Transform transform = AnimatedGunVisuals.motion(mc.player, 0.0F).get(0);
			Matrix4f matrix = new Matrix4f()
					.scaling(mc.player.getMainArm() == HumanoidArm.LEFT ? -asset.viewScale() : asset.viewScale(),
							asset.viewScale(), 1.0F)
					.rotate(transform.rotation());
			matrix.transformDirection(expected.set(0.0F, 0.0F, 1.0F)).normalize();
			expected.rotateY(yaw * 0.1F * Mth.DEG_TO_RAD)
					.rotateX(pitch * 0.1F * Mth.DEG_TO_RAD);
		}
		float difference = expected.distance(FlashlightClient.direction());
		check(FlashlightClient.on() && difference < 0.003,
				action + " flashlight direction matches "
						+ (weapon ? "rendered gun" : "camera") + " (difference=" + difference + ")");
		check(FlashlightShadows.lastFaces == 1 && FlashlightShadows.projection.fromView.isFinite(),
				action + " uses one finite flashlight shadow pass");
		// A point 12 blocks along the beam, seen from the shadow projection origin, must point
		// where lightDirection gives for the expected beam, within 1e-4.
		Vector3f convergence = new Vector3f(FlashlightClient.direction()).mul(12.0F)
				.sub(FlashlightShadows.projection.origin).normalize();
		check(convergence.distance(FlashlightShadows.lightDirection(expected)) < 0.0001,
				action + " lighting and shadows share direction");
	}

	/**
	 * Overwrites the gun's stored state on the server: loaded and reserve rounds, all fire and
	 * reload clocks zeroed, burst keys removed and buffered input cleared. The state is written
	 * back as the CUSTOM_DATA component and broadcast so the client sees it. It must run inside a
	 * server() lambda.
	 */
	private static void rounds(ServerPlayer player, int ammo, int reserve) {
		ItemStack stack = player.getMainHandItem();
		GunItem.initialize(stack);
		CompoundTag state = GunItem.state(stack);
		state.putInt("ammo", ammo);
		state.putInt("storage", reserve);
		state.putInt("fireClock", 0);
		state.putInt("heldFireClock", 0);
		state.putInt("fireTicks", 0);
		state.putInt("reloadTicks", 0);
		state.remove("burstRounds");
		state.remove("burstClock");
		GunItem.clearBuffered(player);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
		player.inventoryMenu.broadcastChanges();
	}

	/**
	 * SCAR sub-script run while the timeline holds at 350; it reports done at step 125. Steps
	 * 0..15 check that one click from 6 rounds leaves 3. Steps 16..32 check that a burst from 2
	 * rounds ends at 0 with no pending rounds. Steps 33..42 check that a switch during a burst
	 * leaves 5. Steps 65..82 check that a shove also stops the burst at 5. Steps 85..120 have an
	 * AI-less bot fire one burst and expect 57 rounds left.
	 */
	private static boolean scarChecks(Minecraft mc) {
		int n = subTick++;
		if (n == 0) server(player -> rounds(player, 6, 100));
		if (n == 5) KeyMapping.click(mc.options.keyAttack.getKey());
		if (n == 15) server(player -> check(GunItem.ammo(player.getMainHandItem()) == 3,
				"A released short press completes one three-round burst"));
		if (n == 16) server(player -> rounds(player, 2, 100));
		if (n == 22) KeyMapping.click(mc.options.keyAttack.getKey());
		if (n == 32) server(player -> check(GunItem.ammo(player.getMainHandItem()) == 0
				&& GunItem.state(player.getMainHandItem()).getInt("burstRounds") == 0,
				"A two-round magazine ends its burst without phantom shots"));
		if (n == 33) server(player -> {
			rounds(player, 6, 100);
			check(GunItem.handle(player, new GunAction(0, GunAction.SHOOT)), "Burst accepted before switch");
			SurvivorActor.select(player, 1);
		});
		if (n == 42) server(player -> {
			check(GunItem.ammo(player.getInventory().getItem(0)) == 5
					&& GunItem.state(player.getInventory().getItem(0)).getInt("burstRounds") == 0,
					"Switch cancels pending rounds on the unequipped rifle");
			SurvivorActor.select(player, 0);
		});
		if (n == 65) server(player -> rounds(player, 6, 100));
		if (n == 70) server(player -> {
			check(GunItem.act(player, GunAction.SHOOT), "Burst accepted before shove");
			check(GunItem.act(player, GunAction.SHOVE), "Shove interrupts a pending burst");
		});
		if (n == 82) server(player -> check(GunItem.ammo(player.getMainHandItem()) == 5,
				"Interrupted burst cannot shoot through shove recovery"));
		if (n == 85) server(player -> {
			checkBot = new SurvivorBot(BotContent.SURVIVOR.get(), player.serverLevel());
			checkBot.setNoAi(true);
			checkBot.setPos(ORIGIN.x + 3.0, ORIGIN.y, ORIGIN.z);
			checkBot.inventory.set(0, new ItemStack(CombatContent.gun(SPEC)));
			SurvivorActor.select(checkBot, 0);
			player.serverLevel().addFreshEntity(checkBot);
		});
		if (n == 110) server(player -> check(GunItem.act(checkBot, GunAction.SHOOT), "Bot uses the same combat rifle trigger"));
		if (n == 120) server(player -> {
			check(GunItem.ammo(checkBot.getMainHandItem()) == 57,
					"Bot trigger completes three server-scheduled rounds");
			checkBot.discard();
		});
		return n >= 125;
	}

	/**
	 * The sniper sub-script reuses subTick as its step counter and holds the timeline at 350
	 * until step 220.
	 */
	private static boolean sniperChecks(Minecraft mc) throws Exception {
		int n = subTick++;
		if (n == 0) server(player -> rounds(player, SPEC.ammo.magazine(), 100));
		if (n == 6) KeyMapping.click(SniperScope.KEY.getKey());
		if (n == 13) {
			check(SniperScope.active(), "Middle mouse enables the server-synchronised scope");
			checkScopeMouse(mc);
			server(player -> check(GunItem.targetSpread(player) == 0.0F,
					"Stationary scope removes native sniper stance spread"));
			check(sounds.contains("left2mine:" + SPEC.id + "_zoom"), "Original zoom sound plays");
			frame("scope");
		}
		if (n == 14) KeyMapping.click(mc.options.keyAttack.getKey());
		if (n == 22) {
			check(SniperScope.active(), "Firing retains the scope");
			server(player -> check(GunItem.ammo(player.getMainHandItem()) == SPEC.ammo.magazine() - 1,
					"One released press fires one sniper round"));
		}
		if (n == 23) shove();
		if (n == 38) {
			check(!SniperScope.active(), "Shove leaves the scope");
			checkNormalMouse(mc);
		}
		if (n == 50) KeyMapping.click(SniperScope.KEY.getKey());
		if (n == 57) check(SniperScope.active(), "Scope can be entered again after a shove");
		if (n == 58) PacketDistributor.sendToServer(new GunAction(0, GunAction.RELOAD), new CustomPacketPayload[0]);
		if (n == 64) {
			check(!SniperScope.active(), "Reload leaves the scope");
			checkNormalMouse(mc);
		}
		if (n == 75) server(player -> {
			checkBot = new SurvivorBot(BotContent.SURVIVOR.get(), player.serverLevel());
			checkBot.setNoAi(true);
			checkBot.setPos(ORIGIN.x + 3.0, ORIGIN.y, ORIGIN.z);
			player.serverLevel().addFreshEntity(checkBot);
			sniperLoot = MapLoot.create(player.serverLevel(), new ItemStack(CombatContent.gun(SPEC)),
					ORIGIN.x + 3.0, ORIGIN.y + 0.2, ORIGIN.z + 1.0);
			player.serverLevel().addFreshEntity(sniperLoot);
		});
		if (n == 145) KeyMapping.click(SniperScope.KEY.getKey());
		if (n == 152) {
			check(SniperScope.active(), "Scope returns after reload");
			mc.player.getInventory().selected = 1;
		}
		if (n == 160) {
			check(!SniperScope.active(), "Weapon switch leaves the scope");
			checkNormalMouse(mc);
			server(player -> check(!GunItem.state(player.getInventory().getItem(0)).getBoolean("scoped"),
					"Unequipped rifle clears its zoom state"));
		}
		if (n == 163) mc.player.getInventory().selected = 0;
		if (n == 165) server(player -> {
			check(sniperLoot.readyForBot() && sniperLoot.collect(checkBot),
					"Bot collects the sniper through the ordinary pickup path");
			SurvivorActor.select(checkBot, 0);
		});
		if (n == 188) server(player -> check(GunItem.act(checkBot, GunAction.SHOOT), "Bot uses the same sniper trigger"));
		if (n == 193) server(player -> {
			check(GunItem.ammo(checkBot.getMainHandItem()) == SPEC.ammo.magazine() - 1,
					"Bot firing consumes exactly one round");
			checkBot.discard();
		});
		if (n == 200) server(player -> {
			CommonInfected near = new CommonInfected(CombatContent.COMMON.get(), player.serverLevel());
			CommonInfected far = new CommonInfected(CombatContent.COMMON.get(), player.serverLevel());
			near.setNoAi(true);
			far.setNoAi(true);
			near.setPos(ORIGIN.x, ORIGIN.y, ORIGIN.z + 7.0);
			far.setPos(ORIGIN.x, ORIGIN.y, ORIGIN.z + 9.0);
			player.serverLevel().addFreshEntity(near);
			player.serverLevel().addFreshEntity(far);
			var result = Hitscan.trace(player, SPEC, player.position().add(0.0, 1.0, 0.0),
					new Vec3(0.0, 0.0, 10.0));
			check(result.hits() == 2 && !near.isAlive() && !far.isAlive(),
					"One body shot kills and penetrates both lined-up commons");
			near.discard();
			far.discard();
		});
		return n >= 220;

	}

	/**
	 * For 3 sensitivities times 3 FOVs times 2 invert settings, this measures the turn with the
	 * pistol selected and with the rifle selected. Each turn is divided by tan(fov/2) of the FOV
	 * produced after posting ComputeFov through the event bus. Equal on-screen speed means a ratio
	 * within 0.2% of 1 on both axes. The finally block restores the slot and the mouse options.
	 */
	private static void checkScopeMouse(Minecraft mc) throws Exception {
		double sensitivity = mc.options.sensitivity().get();
		boolean smooth = mc.options.smoothCamera;
		boolean invert = mc.options.invertYMouse().get();
		int slot = mc.player.getInventory().selected;
		try {
			mc.options.smoothCamera = false;
			for (double setting : new double[] {0.0, 0.5, 1.0}) for (double fov : new double[] {60.0, 70.0, 110.0}) for (boolean reversed : new boolean[] {false, true}) {
				mc.options.sensitivity().set(setting);
				mc.options.invertYMouse().set(reversed);
				mc.player.getInventory().selected = 1;
				ViewportEvent.ComputeFov normalFov = new ViewportEvent.ComputeFov(
						mc.gameRenderer, mc.gameRenderer.getMainCamera(), 0.0, fov, true);
				NeoForge.EVENT_BUS.post(normalFov);
				double[] normal = mouseTurn(mc);
				mc.player.getInventory().selected = slot;
				ViewportEvent.ComputeFov scopeFov = new ViewportEvent.ComputeFov(
						mc.gameRenderer, mc.gameRenderer.getMainCamera(), 0.0, fov, true);
				NeoForge.EVENT_BUS.post(scopeFov);
				double[] zoomed = mouseTurn(mc);
				double normalProjection = Math.tan(Math.toRadians(normalFov.getFOV()) / 2.0);
				double scopeProjection = Math.tan(Math.toRadians(scopeFov.getFOV()) / 2.0);
				for (int axis = 0; axis < 2; axis++) {
					double ratio = (zoomed[axis] / scopeProjection) / (normal[axis] / normalProjection);
					check(Math.abs(ratio - 1.0) < 2.0e-3,
							"Scoped mouse screen speed matches unscoped on axis " + axis
									+ ", sensitivity=" + setting + ", FOV=" + fov
									+ ", inverted=" + reversed + ", ratio=" + ratio);
				}
				check(mc.options.sensitivity().get() == setting,
						"Scope does not overwrite the saved sensitivity option");
			}
		} finally {
			mc.player.getInventory().selected = slot;
			mc.options.sensitivity().set(sensitivity);
			mc.options.smoothCamera = smooth;
			mc.options.invertYMouse().set(invert);
		}
	}

	/**
	 * Expected yaw turn for the injected 2.0 horizontal delta is 2 * s^3 * 8 * 0.15 with s =
	 * sensitivity * 0.6 + 0.2; the constants are those floats widened to double. For example,
	 * sensitivity 0.5 gives s = 0.5 and 0.3 degrees. Only the yaw axis is compared.
	 */
	private static void checkNormalMouse(Minecraft mc) throws Exception {
		boolean smooth = mc.options.smoothCamera;
		mc.options.smoothCamera = false;
		try {
			double[] turn = mouseTurn(mc);
			double scale = mc.options.sensitivity().get() * 0.6000000238418579 + 0.20000000298023224;
			double expected = 2.0 * scale * scale * scale * 8.0 * 0.15;
			check(Math.abs(turn[0] - expected) < 1.0e-5,
					"Normal mouse speed returns immediately outside the scope");
		} finally {
			mc.options.smoothCamera = smooth;
		}
	}

	/**
	 * Uses reflection to reach MouseHandler's accumulated deltas and turnPlayer. It injects a
	 * fixed delta of (2, -1) from zero rotation and returns the resulting yaw and pitch, which
	 * equal the turn. The finally block restores the deltas and the current and previous rotation,
	 * so the probe leaves no trace.
	 */
	private static double[] mouseTurn(Minecraft mc) throws Exception {
		Field dx = MouseHandler.class.getDeclaredField("accumulatedDX");
		Field dy = MouseHandler.class.getDeclaredField("accumulatedDY");
		Method turn = MouseHandler.class.getDeclaredMethod("turnPlayer", double.class);
		dx.setAccessible(true);
		dy.setAccessible(true);
		turn.setAccessible(true);
		double oldX = dx.getDouble(mc.mouseHandler);
		double oldY = dy.getDouble(mc.mouseHandler);
		float yaw = mc.player.getYRot();
		float pitch = mc.player.getXRot();
		float oldYaw = mc.player.yRotO;
		float oldPitch = mc.player.xRotO;
		try {
			mc.player.setYRot(0.0F);
			mc.player.setXRot(0.0F);
			dx.setDouble(mc.mouseHandler, 2.0);
			dy.setDouble(mc.mouseHandler, -1.0);
			turn.invoke(mc.mouseHandler, 0.05);
			return new double[] {mc.player.getYRot(), mc.player.getXRot()};
		} finally {
			dx.setDouble(mc.mouseHandler, oldX);
			dy.setDouble(mc.mouseHandler, oldY);
			mc.player.setYRot(yaw);
			mc.player.setXRot(pitch);
			mc.player.yRotO = oldYaw;
			mc.player.xRotO = oldPitch;
		}
	}

	/**
	 * Shoves through the ordinary use-item path, then plays the arm swing and the held-item use
	 * animation on the client, as a real right-click would.
	 */
	private static void shove() {
		Minecraft mc = Minecraft.getInstance();
		InteractionHand hand = InteractionHand.MAIN_HAND;
		check(mc.gameMode.useItem(mc.player, hand).consumesAction(), "Shove accepted through ordinary item use");
		mc.player.swing(hand);
		mc.gameRenderer.itemInHandRenderer.itemUsed(hand);
	}

	private static void sideCamera(double x, double y, double z) {
		camera(ORIGIN.add(x, y, z), ORIGIN.add(0.0, 1.3, 0.3));
	}

	/**
	 * An armor stand that is never added to the level serves as the camera. It is placed so its
	 * eye sits at the given point, with previous positions and rotations matched so the frame does
	 * not interpolate from elsewhere. Yaw uses atan2(-dx, dz) because yaw 0 faces +Z, and looking
	 * up gives negative pitch.
	 */
	private static void camera(Vec3 eye, Vec3 target) {
		Minecraft mc = Minecraft.getInstance();
		mc.options.hideGui = true;
		ArmorStand camera = new ArmorStand(mc.level, eye.x, eye.y, eye.z);
		camera.setPos(eye.x, eye.y - camera.getEyeHeight(), eye.z);
		camera.xo = camera.getX();
		camera.yo = camera.getY();
		camera.zo = camera.getZ();
		Vec3 direction = target.subtract(camera.getEyePosition());
		camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
		camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
				Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
		float yRot = camera.getYRot();
		camera.yRotO = yRot;
		camera.yHeadRotO = yRot;
		camera.yHeadRot = yRot;
		camera.xRotO = camera.getXRot();
		mc.options.setCameraType(CameraType.FIRST_PERSON);
		mc.setCameraEntity(camera);
	}

	/**
	 * Requires the "charger" part to sit on track 7 and be visible with no action and with every
	 * action, and its standalone model to bake with a texture. Across the reload frames it takes
	 * the largest offset length and the largest rotation angle 2 * acos(|w|) in radians; |w|
	 * treats q and -q alike, and min keeps acos in range. The handle must move over 0.05 and turn
	 * over 1 radian, then end within 0.003 of its socket.
	 */
	private static void checkChargingHandle(Minecraft mc) {
		GunPresentation.Profile profile = GunPresentation.profile(SPEC.id);
		GunPresentation.Part part = profile.parts().stream()
				.filter(candidate -> candidate.name().equals("charger"))
				.findFirst().orElseThrow();
		check(part.track() == 7 && part.visible(null)
				&& Arrays.stream(GunMotionNetwork.Action.values()).allMatch(part::visible),
				"Charging handle has its own always-visible native track");
		BakedModel model = mc.getModelManager().getModel(ModelResourceLocation.standalone(
				CombatContent.id("item/" + SPEC.id + "/charger")));
		check(!model.getParticleIcon().contents().name().getPath().contains("missing"),
				"Charging-handle geometry bakes correctly");
		GunMotion.Pose[] frames = GunMotion.asset(SPEC.id).clips().get("reload").frames();
		double travel = 0.0;
		double rotation = 0.0;
		for (GunMotion.Pose frame : frames) {
			GunMotion.Transform handle = frame.get(part.track());
			travel = Math.max(travel, handle.position().length());
			rotation = Math.max(rotation, 2.0 * Math.acos(Math.min(1.0F, Math.abs(handle.rotation().w))));
		}
		check(travel > 0.05 && rotation > 1.0,
				"Reload pulls and folds the native charging handle");
		check(frames[frames.length - 1].get(part.track()).position().length() < 0.003,
				"Charging handle returns to its fitted socket at reload end");
	}

	/**
	 * Screenshots and the CSV go into the directory of the report file named by this property.
	 */
	private static Path folder() {
		return Path.of(System.getProperty("left2mine.combatClientReport")).getParent();
	}

	/**
	 * Writes synchronously on the calling thread, unlike the pooled boundary captures.
	 */
	private static void frame(String name) throws Exception {
		try (NativeImage image = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
			image.writeToFile(folder().resolve(PREFIX + "-" + name + ".png"));
		}
	}

	/**
	 * Queues work on the integrated server thread and marks it pending so tick() waits. The player
	 * is looked up there by UUID. Any exception, including a failed check inside the lambda, is
	 * stored in failure and thrown by the next tick().
	 */
	private static void server(Consumer<ServerPlayer> action) {
		pending = true;
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> {
			try {
				action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
			} catch (Exception exception) {
				failure = exception.toString();
			} finally {
				pending = false;
			}
		});
	}

	/**
	 * Throws on the first false condition, so the results only ever list checks that passed in the
	 * order they ran.
	 */
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
		results.append("PASS: ").append(message).append('\n');
	}

	public static String report() {
		return results.toString();
	}

	private SilencedSmgVerification() {
	}
}
