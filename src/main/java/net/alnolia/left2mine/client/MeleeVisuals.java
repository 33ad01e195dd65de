/*
 * Presents melee weapons on the client: it takes over attack input for melee items, predicts each
 * swing locally, tells the server, and reconciles the server's swing, cancel, shove and contact
 * messages by attempt id. All swings live in one static table keyed by entity id, and context()
 * keeps the owner, level and held tool in step, clearing state when any of them changes; most
 * handlers call it first. motion() turns a swing into a first-person view-model pose, and grip()
 * turns it into third-person hand, support-hand and shaft data. The hand, camera, arm and
 * third-person item hooks all read that shared table and timing state.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.combat.MeleeAnimation;
import net.alnolia.left2mine.combat.MeleeItem;
import net.alnolia.left2mine.combat.MeleeNetwork;
import net.alnolia.left2mine.combat.MeleeRuntime;
import net.alnolia.left2mine.combat.MeleeSequence;
import net.alnolia.left2mine.combat.MeleeSpec;
import net.alnolia.left2mine.combat.WeaponTiming;

import org.joml.Quaternionf;

/**
 * Also an item client extension, but only the arm pose is overridden; the hand and item drawing is
 * done by the event handlers and the public hooks below.
 */
@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class MeleeVisuals implements IClientItemExtensions {
	// a swing being played, predicted locally or received from the server
	private record Playing(MeleeSpec spec, int combo, int variant, double start,
			MeleeMotion.Pose from, int attempt) {}
	/**
	 * At most one swing per entity id. tick() drops an entry once its cycle ends or its actor no
	 * longer holds the same melee spec.
	 */
	private static final Map<Integer, Playing> playing = new HashMap<>();
	/**
	 * Combo state for the local player; start() gives the combo index or a negative value when a
	 * swing is refused. It is replaced whenever the level or player changes.
	 */
	private static MeleeSequence sequence = new MeleeSequence();
	/**
	 * The level and owner snapshots let context() notice a world change or respawn by identity
	 * comparison.
	 */
	private static net.minecraft.client.multiplayer.ClientLevel level;
	private static LocalPlayer owner;
	/**
	 * -1 and null never match a real selection, so the tool-change branch runs on the next
	 * context() call.
	 */
	private static int slot = -1;
	private static Item item;
	/**
	 * Game tick before which attack() starts no new swing.
	 */
	private static long pendingUntil;
	/**
	 * Set when attack is pressed while the weapon is still deploying; heldAttack() keeps retrying
	 * until it is cleared.
	 */
	private static boolean pendingEquipAttack;
	private static int nextAttempt;
	/**
	 * Animation-clock time of the last tool change; it drives the draw clip and the raised grip
	 * while deploying.
	 */
	private static double equippedAt;
	/**
	 * -1000 ticks is 50,000 ms before clock zero, far outside the 700 ms shove and the 170 to 180
	 * ms contact windows measured from these fields.
	 */
	private static double shovedAt = -1000;
	private static double contactAt = -1000;
	/**
	 * 1 for flesh hits and .65 for other surfaces; it scales both the hand kick and the camera
	 * kick.
	 */
	private static float contactStrength;
	// preview state, only honoured behind system properties
	static double previewMs = Double.NaN;
	/**
	 * Swing index and clip variant sampled while preview() is true.
	 */
	static int previewCombo;
	static int previewVariant;

	/**
	 * Clock value in ticks plus the partial tick; callers multiply differences by 50 to get
	 * milliseconds.
	 */
	private static double time(float partial) { return ClientAnimationClock.time(level, partial); }

	/**
	 * The reset branch sets slot to -1 and item to null. The tool-change branch therefore always
	 * runs right after it when a player exists, so joining a world also restarts the draw
	 * animation.
	 */
	private static void context() {
		var mc = Minecraft.getInstance();
		if (level != mc.level || owner != mc.player) {
			playing.clear();
			sequence = new MeleeSequence();
			pendingUntil = 0;
			pendingEquipAttack = false;
			contactAt = -1000;
			shovedAt = -1000;
			level = mc.level; owner = mc.player; slot = -1; item = null;
			previewMs = Double.NaN;
		}
		if (owner == null) return;
		if (slot != owner.getInventory().selected || item != owner.getMainHandItem().getItem()) {
			// tool changes cancel an uncommitted local prediction
			sequence.cancel();
			playing.remove(owner.getId());
			pendingEquipAttack = false;
			slot = owner.getInventory().selected;
			item = owner.getMainHandItem().getItem();
			equippedAt = time(0);
			contactAt = -1000;
			shovedAt = -1000;
		}
		WeaponTiming.tick(owner);
	}

	/**
	 * Only attack presses with a melee main hand are cancelled, with the vanilla arm swing
	 * suppressed. Use and pick-block keys pass through.
	 */
	@SubscribeEvent
	public static void input(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
		context();
		if (owner == null || !(owner.getMainHandItem().getItem() instanceof MeleeItem)) return;
		if (event.isAttack()) {
			event.setCanceled(true);
			event.setSwingHand(false);
			attack();
		}
	}

	/**
	 * A shove from the server ends the owner's swing at once and starts the 700 ms shove clip in
	 * motion().
	 */
	@SubscribeEvent
	public static void shoved(MeleeNetwork.Shoved event) {
		context();
		if (owner == null) return;
		sequence.shove(level.getGameTime());
		playing.remove(owner.getId());
		pendingEquipAttack = false;
		shovedAt = time(0);
	}

	/**
	 * The order of checks matters. Hard blocks (a screen, the pause menu, a non-melee item, not
	 * allowed) clear the queued equip attack. A weapon still deploying queues it. Busy states (mid
	 * swing, cooldown, pendingUntil) return and leave it queued.
	 */
	public static void attack() {
		context();
		var mc = Minecraft.getInstance();
		if (owner == null || mc.screen != null || mc.getOverlay() != null || mc.isPaused()
				|| !(owner.getMainHandItem().getItem() instanceof MeleeItem melee)
				|| !MeleeRuntime.allowed(owner)) {
			pendingEquipAttack = false;
			return;
		}
		if (!WeaponTiming.ready(owner)) { pendingEquipAttack = true; return; }
		if (owner.swinging || owner.getCooldowns().isOnCooldown(melee) || level.getGameTime() < pendingUntil) return;
		int combo = sequence.start(melee.spec, level.getGameTime());
		if (combo < 0) return;
		pendingEquipAttack = false;
		// The pose is taken before the new entry is stored, so the swing blends in from whatever
		// was on screen: idle, draw or shove.
		var from = motion(owner, 0);
		int attempt = ++nextAttempt;
		if (attempt <= 0) attempt = nextAttempt = 1;           // keep attempt ids positive after overflow
		playing.put(owner.getId(), new Playing(melee.spec, combo,
				owner.getRandom().nextInt(melee.spec.swings().get(combo).variants()),
				time(0), from, attempt));
		// Example: a swing starting at game tick 100 with cycleTicks 12 blocks the next swing
		// until tick 112.
		pendingUntil = level.getGameTime() + melee.spec.swings().get(combo).cycleTicks();
		owner.playSound(melee.spec.sound("swing"), 1, 1);
		// The slot and attempt id go to the server; its reply comes back through received(), with
		// a negative combo when it rejects this attempt.
		net.neoforged.neoforge.network.PacketDistributor.sendToServer(
				new net.alnolia.left2mine.combat.GunAction(owner.getInventory().selected, net.alnolia.left2mine.combat.GunAction.SHOOT, attempt));
	}

	/**
	 * A cancel removes the entry only when its attempt id matches, so a late cancel cannot kill a
	 * newer prediction. For a matching owner reply, the local start and start pose are kept so the
	 * clip does not jump. The variant is kept only if the server chose the same combo. Other
	 * entities start at the server tick and blend in from the idle pose at 0 ms. Example: while
	 * attempt 5 plays, a reply for attempt 4 is dropped and a reply for 5 is adopted.
	 */
	@SubscribeEvent
	public static void received(MeleeNetwork.Received event) {
		context();
		var p = event.swing;
		if (level == null || !level.dimension().location().equals(p.dimension())) return;
		if (p.combo() < 0) {
			var old = playing.get(p.entity());   // cancel exactly one local prediction
			if (old != null && old.attempt == p.attempt()) playing.remove(p.entity());
			return;
		}
		// The combo index is checked against this client's spec, so an out-of-range index never
		// reaches swings().get().
		if (!(level.getEntity(p.entity()) instanceof LivingEntity actor)
				|| !(actor.getMainHandItem().getItem() instanceof MeleeItem melee)
				|| p.combo() >= melee.spec.swings().size()) return;
		var existing = playing.get(p.entity());
		// ignore replies to the owner's older attempts
		if (actor == owner && existing != null && existing.attempt > 0 && p.attempt() > 0
				&& existing.attempt > p.attempt()) return;
		// preserve continuous pose; un-predicted network clips start from idle
		boolean adopted = actor == owner && existing != null && existing.attempt == p.attempt();
		double start = adopted ? existing.start : p.tick();
		var from = adopted ? existing.from : MeleeMotion.asset(melee.spec.id()).sample("idle", 0);
		int variant = adopted && existing.combo == p.combo() ? existing.variant : p.variant();
		playing.put(actor.getId(), new Playing(melee.spec, p.combo(), variant, start, from, p.attempt()));
	}

	/**
	 * Owner feedback only counts when the hit tick lies within 8 ticks of the current swing's
	 * start, which ties the kick to the swing shown.
	 */
	@SubscribeEvent
	public static void contact(MeleeNetwork.Contact event) {
		context();
		var p = event.impact;
		if (level == null || !level.dimension().location().equals(p.dimension())) return;
		// the hit tick is matched against the start of the current swing
		if (owner != null && p.entity() == owner.getId() && owner.getMainHandItem().getItem() instanceof MeleeItem) {
			var swing = playing.get(owner.getId());
			if (swing != null && Math.abs(swing.start - p.tick()) < 8) {
				contactAt = time(0);
				contactStrength = p.flesh() ? 1f : .65f;
			}
		}
		// Block id 0 and flesh hits make no debris. Each particle drifts up to ±0.04 sideways and
		// .025 to .085 upward.
		if (!p.flesh() && p.block() != 0) {
			var state = Block.stateById(p.block());
			var particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
			int count = CombatSettings.REDUCED_PARTICLES.get() ? 3 : 7;
			for (int i = 0; i < count; i++) level.addParticle(particle, p.point().x, p.point().y, p.point().z,
					(level.random.nextDouble() - .5) * .08, .025 + level.random.nextDouble() * .06,
					(level.random.nextDouble() - .5) * .08);
		}
	}

	/**
	 * Runs before every client tick, so holding attack repeats swings. The gates in attack() set
	 * the pace.
	 */
	@SubscribeEvent
	public static void heldAttack(ClientTickEvent.Pre event) {
		if (Minecraft.getInstance().options.keyAttack.isDown() || pendingEquipAttack) attack();
	}

	/**
	 * Removes swings whose actor is gone or not living, holds a different or no melee spec, is not
	 * allowed, or has finished its cycle. Example: a 600 ms cycle is removed once 12 game ticks
	 * have passed.
	 */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		context();
		if (level == null) return;
		playing.entrySet().removeIf(e -> {
			var actor = level.getEntity(e.getKey());
			var p = e.getValue();
			if (!(actor instanceof LivingEntity living) || !(living.getMainHandItem().getItem() instanceof MeleeItem melee)
					|| melee.spec != p.spec || !MeleeRuntime.allowed(living)) return true;
			// Whole game ticks are used here, not the partial-tick clock, so removal happens on
			// tick boundaries.
			double elapsed = (level.getGameTime() - p.start) * 50;
			return elapsed >= p.spec.swings().get(p.combo).cycleMs();
		});
	}

	// preview needs one of the system properties and a finite preview time
	private static boolean preview() {
		return (Boolean.getBoolean("left2mine.meleeOnly")
				|| Boolean.getBoolean("left2mine.batOnly")
				|| Boolean.getBoolean("left2mine.meleeRosterOnly"))
				&& Double.isFinite(previewMs);
	}

	record Playback(int combo, int attempt, double start, double elapsed, Vec3 position) {}
	/**
	 * Snapshot of the owner's swing for other client code, with elapsed time in milliseconds; null
	 * when nothing is playing.
	 */
	static Playback playback(float partial) {
		var p = owner == null ? null : playing.get(owner.getId());
		return p == null ? null : new Playback(p.combo, p.attempt, p.start,
				(time(partial) - p.start) * 50, motion(owner, partial).position());
	}
	/**
	 * Null unless the owner holds a melee item.
	 */
	static Vec3 viewModelPosition(float partial) {
		return owner != null && owner.getMainHandItem().getItem() instanceof MeleeItem
				? motion(owner, partial).position() : null;
	}
	static Vec3 thirdPersonGrip() {
		return owner != null && owner.getMainHandItem().getItem() instanceof MeleeItem ? grip(owner).position() : null;
	}

	/**
	 * Priority: preview, then a swing whose spec matches the held item, then the owner's shove,
	 * then the owner's draw, then looping idle. Idle loops by taking the clock in ms modulo the
	 * idle clip length.
	 */
	private static MeleeMotion.Pose motion(LivingEntity actor, float partial) {
		var asset = MeleeMotion.asset(((MeleeItem) actor.getMainHandItem().getItem()).spec.id());
		var idle = asset.sample("idle", time(partial) * 50 % asset.duration("idle"));
		if (preview()) {
			var swing = ((MeleeItem) actor.getMainHandItem().getItem()).spec.swings().get(previewCombo);
			String clip = asset.swing(previewCombo, previewVariant);
			double hit = swing.cycleMs();
			double lead = Math.min(65, swing.windupMs());
			var pose = asset.sample(clip, previewMs * asset.duration(clip) / hit);
			if (previewMs < lead) pose = idle.blend(pose, smooth(previewMs / lead));
			if (previewMs > hit * .82)
				pose = pose.blend(idle, smooth((previewMs - hit * .82) / (hit * .18)));
			return pose;
		}
		var p = playing.get(actor.getId());
		if (p != null && p.spec == ((MeleeItem) actor.getMainHandItem().getItem()).spec) {
			double elapsed = (time(partial) - p.start) * 50;
			String clip = asset.swing(p.combo, p.variant);
			// the clip is stretched over the swing's full cycle
			double hit = p.spec.swings().get(p.combo).cycleMs();
			// Example: a 600 ms cycle and a 400 ms clip at 300 ms elapsed sample the clip at 200
			// ms.
			var pose = asset.sample(clip, elapsed * asset.duration(clip) / hit);
			double lead = Math.min(65, p.spec.swings().get(p.combo).windupMs());
			// The blend-in lasts min(65, windup) ms from the captured start pose. The blend-out
			// covers the last 18% of the cycle, from 492 to 600 ms for a 600 ms cycle.
			if (elapsed < lead) pose = p.from.blend(pose, smooth(elapsed / lead));
			if (elapsed > hit * .82)
				pose = pose.blend(idle, smooth((elapsed - hit * .82) / (hit * .18)));
			return pose;
		}
		// owner-only shove and draw animations
		if (actor == owner) {
			// The shove clip is stretched to 700 ms, blends in over 70 ms and back to idle over
			// its last 200 ms.
			double shove = (time(partial) - shovedAt) * 50;
			if (shove >= 0 && shove < 700) {
				var pose = asset.sample("shove", shove * asset.duration("shove") / 700);
				if (shove < 70) pose = idle.blend(pose, smooth(shove / 70));
				if (shove > 500) pose = pose.blend(idle, smooth((shove - 500) / 200));
				return pose;
			}
			// the draw clip blends into idle over the last 100 ms of deploy
			double draw = (time(partial) - equippedAt) * 50;
			double deploy = ((MeleeItem) actor.getMainHandItem().getItem()).spec.deployTicks() * 50;
			// The draw clip plays at real time, unstretched. The blend weight stays clamped to 0
			// until deploy minus 100 ms; with a 10-tick deploy it blends between 400 and 500 ms.
			if (draw >= 0 && draw < deploy)
				return asset.sample("draw", draw).blend(idle, smooth((draw - (deploy - 100)) / 100));
		}
		return idle;
	}
	/**
	 * Smoothstep 3t² − 2t³ on t clamped to [0, 1]. For example, 0.25 gives 0.15625 and 0.5 gives
	 * 0.5.
	 */
	private static float smooth(double t) {
		t = Math.clamp(t, 0, 1);
		return (float) (t * t * (3 - 2 * t));
	}

	/**
	 * Both hand events are cancelled but only the main-hand one draws, so the off hand is hidden
	 * while a melee weapon is out. Left-handed players are mirrored by negating the x offset and
	 * the x scale.
	 */
	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		context();
		if (owner == null || !(owner.getMainHandItem().getItem() instanceof MeleeItem) || !MeleeRuntime.allowed(owner)) return;
		event.setCanceled(true);
		if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
		var pose = event.getPoseStack();
		var motion = motion(owner, event.getPartialTick());
		var asset = MeleeMotion.asset(((MeleeItem) owner.getMainHandItem().getItem()).spec.id());
		boolean left = owner.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
		pose.pushPose();
		var view = asset.viewOffset();
		pose.translate(left ? -view.x : view.x, view.y, view.z);
		pose.scale(left ? -asset.viewScale() : asset.viewScale(), asset.viewScale(), 1);
		// The kick rises and decays over 180 ms. At 60 ms it is sin(π/3)·(2/3) ≈ 0.577 times the
		// strength, moving the view model down .013 and toward z .025 per unit.
		double sinceContact = (time(event.getPartialTick()) - contactAt) * 50;
		double kick = sinceContact < 0 || sinceContact >= 180 ? 0
				: Math.sin(Math.PI * sinceContact / 180) * (1 - sinceContact / 180) * contactStrength;
		pose.translate(0, -kick * .013, kick * .025);
		// Hands are drawn before the motion and model transforms, so they see only the view
		// offset, scale and kick, not the weapon's own placement.
		MeleeHands.render(pose, event.getMultiBufferSource(), event.getPackedLight(), motion, asset, left);
		pose.translate(motion.position().x, motion.position().y, motion.position().z);
		pose.mulPose(motion.rotation());
		var pivot = asset.modelOffset();
		var angles = asset.modelRotation();
		var scale = asset.modelScale();
		pose.translate(pivot.x, pivot.y, pivot.z);
		// angles are applied in Z, then Y, then X order
		pose.mulPose(new Quaternionf().rotationZYX((float) Math.toRadians(angles.z),
				(float) Math.toRadians(angles.y), (float) Math.toRadians(angles.x)));
		pose.scale((float) scale.x, (float) scale.y, (float) scale.z);
		renderItem(owner, owner.getMainHandItem(), pose, event.getMultiBufferSource(), event.getPackedLight());
		pose.popPose();
	}

	// first-person camera kick after a melee contact, scaled by damage tilt strength
	@SubscribeEvent
	public static void camera(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
		if (owner == null
				|| !Minecraft.getInstance().options.getCameraType().isFirstPerson()
				|| !(owner.getMainHandItem().getItem() instanceof MeleeItem)
				|| !MeleeRuntime.allowed(owner)) return;
		// This window is 170 ms against 180 ms for the hand kick. At 85 ms a flesh hit gives a
		// kick of 0.5, so pitch rises .325 times the damage tilt setting. Roll flips sign for a
		// left main arm.
		double elapsed = (time((float) event.getPartialTick()) - contactAt) * 50; if (elapsed < 0 || elapsed > 170) return;
		float kick = (float) (Math.sin(Math.PI * elapsed / 170) * (1 - elapsed / 170)) * contactStrength;
		float accessibility = Minecraft.getInstance().options.damageTiltStrength().get().floatValue();
		event.setPitch(event.getPitch() + kick * .65f * accessibility);
		event.setRoll(event.getRoll() + kick * .45f * accessibility * (owner.getMainArm() == HumanoidArm.RIGHT ? 1 : -1));
	}

	/**
	 * Position and support are hand points in blocks; twist is the body yaw from the pose; left
	 * marks a left main arm.
	 */
	private record Grip(Vec3 position, Vec3 support, Quaternionf rotation, float twist, boolean left) {}
	/**
	 * The partial tick comes from the game timer, not from a caller. Without preview or a matching
	 * swing the pose is the fixed idle pose, and combo 0 and 1000 ms are placeholders.
	 */
	private static Grip grip(LivingEntity actor) {
		float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		var playback = playing.get(actor.getId());
		if (playback != null && playback.spec != ((MeleeItem) actor.getMainHandItem().getItem()).spec)
			playback = null;
		boolean animated = preview() || playback != null;
		int combo = preview() ? previewCombo : playback == null ? 0 : playback.combo;
		double elapsed = preview() ? previewMs : playback == null ? 1000 : (time(partial) - playback.start) * 50;
		var animation = ((MeleeItem) actor.getMainHandItem().getItem()).spec.swings().get(combo);
		var pose = animated ? MeleeAnimation.sample(animation, elapsed) : MeleeAnimation.IDLE;
		var position = pose.hand(); var shaft = pose.shaft();
		if (!animated && actor == owner) {
			double draw = (time(partial) - equippedAt) * 50;
			double deploy = ((MeleeItem) actor.getMainHandItem().getItem()).spec.deployTicks() * 50;
			// While deploying the hand sits higher and further along z, and the shaft leans toward
			// a fixed direction. Both ease back over the whole deploy.
			if (draw >= 0 && draw < deploy) {
				double down = 1 - smooth(draw / deploy);
				position = position.add(0, .35 * down, .24 * down);
				shaft = shaft.lerp(new Vec3(-.25, -.96, -.05).normalize(), .5 * down).normalize();
			}
		}
		// The vanilla attack arc is used only when no melee swing is animated.
		if (!animated && actor.swinging) {
			float attack = (float) Math.sin(actor.getAttackAnim(partial) * Math.PI);
			position = position.add(0, -attack * .05, -attack * .28);
		}
		// tilt the grip with part of the actor's pitch
		float tilt = (float) Math.toRadians(actor.getXRot() * .45);
		var head = new Vec3(0, .25, 0);   // pivot of the pitch tilt
		position = position.subtract(head).xRot(-tilt).add(head); shaft = shaft.xRot(-tilt).normalize();
		float twist = (float) pose.bodyYaw();
		// Shoulders sit 5/16 block from the body centre, turned by the twist, with the support
		// shoulder opposite.
		var main = new Vec3(-5 * Math.cos(twist) / 16, .125,
				5 * Math.sin(twist) / 16);
		var support = new Vec3(-main.x, main.y, -main.z);
		double rear = MeleeMotion.asset(((MeleeItem) actor.getMainHandItem().getItem())
				.spec.id()).world().gripSpacing();
		// Spacing 0 means one-handed: the hand is put .5625 blocks from the main shoulder in its
		// current direction. Otherwise fitHandle places both hands on the shaft rear blocks apart.
		position = rear == 0 ? main.add(position.subtract(main).normalize().scale(.5625)) :
				MeleeAnimation.fitHandle(position, shaft, main, support, .5625, rear);
		var supportHand = position.subtract(shaft.scale(rear));
		return new Grip(position, supportHand, MeleeAnimation.orientation(shaft, pose.edge().xRot(-tilt)), twist, actor.getMainArm() == HumanoidArm.LEFT);
	}

	/**
	 * yScale is reset on every call, before the melee check, so a stretched arm from earlier
	 * cannot leak into other items.
	 */
	public static void poseArms(HumanoidModel<?> model, LivingEntity actor) {
		var right = model.rightArm; model.leftArm.yScale = 1; right.yScale = 1;
		if (!(actor.getMainHandItem().getItem() instanceof MeleeItem) || !MeleeRuntime.allowed(actor)) return;
		var grip = grip(actor); var position = grip.position; var support = grip.support();
		float bodyYaw = grip.twist * (grip.left ? -1 : 1);
		model.body.yRot = bodyYaw;
		// Arm pivots are in model pixels at shoulder height 2, following the body yaw.
		model.rightArm.setPos(-5 * (float) Math.cos(bodyYaw), 2, 5 * (float) Math.sin(bodyYaw));
		model.leftArm.setPos(5 * (float) Math.cos(bodyYaw), 2, -5 * (float) Math.sin(bodyYaw));
		// The support arm is aimed only for two-handed assets; otherwise the off arm keeps the
		// model's own pose.
		boolean twoHanded = MeleeMotion.asset(((MeleeItem) actor.getMainHandItem().getItem())
				.spec.id()).world().gripSpacing() > 0;
		if (grip.left) {
			// item transform mirrors with hand: paint mirrored model coordinates
			aim(model.leftArm, new Vec3(-position.x, position.y, position.z));
			if (twoHanded) aim(model.rightArm, new Vec3(-support.x, support.y, support.z));
		} else {
			aim(model.rightArm, position);
			if (twoHanded) aim(model.leftArm, support);
		}
	}
	/**
	 * Pivots are converted from pixels to blocks to match grip coordinates. The shortest rotation
	 * from +Y is decomposed in the Z, Y, X order that model parts apply.
	 */
	private static void aim(ModelPart arm, Vec3 target) {
		// point the arm's +Y axis from its pivot at the target
		var direction = target.subtract(arm.x / 16, arm.y / 16, arm.z / 16);
		var aim = new Quaternionf().rotationTo(0, 1, 0, (float) direction.x,
				(float) direction.y, (float) direction.z);
		var angles = aim.getEulerAnglesZYX(new org.joml.Vector3f());
		arm.xRot = angles.x;
		arm.yRot = angles.y;
		arm.zRot = angles.z;
	}

	/**
	 * False leaves drawing to the caller for non-melee stacks, the off arm, or actors not allowed.
	 * True means the item was drawn here.
	 */
	public static boolean thirdPersonItem(LivingEntity actor, ItemStack stack, HumanoidArm arm,
			PoseStack pose, net.minecraft.client.renderer.MultiBufferSource source, int light) {
		if (!(stack.getItem() instanceof MeleeItem) || arm != actor.getMainArm()
				|| !MeleeRuntime.allowed(actor)) return false;
		var grip = grip(actor);
		pose.pushPose();
		// Mirroring x before placement matches the mirrored coordinates poseArms uses for
		// left-handed actors.
		if (grip.left) pose.scale(-1, 1, 1);
		pose.translate(grip.position.x, grip.position.y, grip.position.z);
		pose.mulPose(grip.rotation);
		var third = MeleeMotion.asset(((MeleeItem) stack.getItem()).spec.id()).world();
		// The offset is applied after the grip rotation, so it moves along the item's own axis.
		pose.translate(0, third.offset(), 0);
		pose.scale(third.scale(), third.scale(), third.scale());
		var r = third.rotation();
		pose.mulPose(new Quaternionf().rotationZYX((float) Math.toRadians(r.z),
				(float) Math.toRadians(r.y), (float) Math.toRadians(r.x)));
		renderItem(actor, stack, pose, source, light);
		pose.popPose();
		return true;
	}

	private static void renderItem(LivingEntity actor, ItemStack stack, PoseStack pose,
			net.minecraft.client.renderer.MultiBufferSource source, int light) {
		// NONE display context: the pose stack already holds the full transform
		Minecraft.getInstance().getItemRenderer().renderStatic(actor, stack,
				ItemDisplayContext.NONE, false, pose, source, actor.level(), light,
				OverlayTexture.NO_OVERLAY, actor.getId());
	}

	/**
	 * Returns ITEM for every hand and stack; the real arm angles are set later by poseArms().
	 */
	@Override
	public HumanoidModel.ArmPose getArmPose(LivingEntity actor, InteractionHand hand, ItemStack stack) {
		return HumanoidModel.ArmPose.ITEM;
	}
}
