/*
 * Manages client-side blood particles and blood decals through event handlers on the mod bus.
 * Network bursts spawn particles and up to two decals, and severed ragdoll parts spawn particles
 * through bleed. Particles created elsewhere go through track, which applies a budget of 256 per
 * tick and the configured total cap. All state is static and tied to one ClientLevel: checkLevel
 * empties everything when the current level changes. tick resets the spawn budget, ages decals and
 * evicts the oldest entries when a cap shrinks, and render draws the decals after entities in one
 * batch per texture.
 */
package net.alnolia.left2mine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.alnolia.left2mine.blood.BloodNetwork;
import net.alnolia.left2mine.blood.BloodSettings;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CombatSettings;
import net.alnolia.left2mine.ragdoll.RagdollBody;
import net.alnolia.left2mine.ragdoll.RagdollNetwork;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class BloodClient {
	/**
	 * Oldest decal first, so add and tick evict from the front; render walks the whole deque once
	 * per texture.
	 */
	static final Deque<BloodDecal> DECALS = new ArrayDeque<>();
	/**
	 * Holds only particles registered through track, oldest first, so the caps remove the earliest
	 * spawned.
	 */
	private static final Deque<Particle> PARTICLES = new ArrayDeque<>();
	private static final ResourceLocation[] TEXTURES = new ResourceLocation[5];
	/**
	 * The level the collections belong to, compared by identity in checkLevel.
	 */
	private static ClientLevel level;
	/**
	 * Counts particles accepted since the last tick against the 256 budget; tick and clear reset
	 * it.
	 */
	private static int spawnedThisTick;

	static {
		// Fills blood0 to blood4, so a decal's texture index from nextInt(5) selects an entry
		// directly.
		for (int i = 0; i < TEXTURES.length; i++) {
			TEXTURES[i] = CombatContent.id("textures/effects/blood/blood" + i + ".png");
		}
	}

	public static int decalCount() {
		return DECALS.size();
	}

	public static int particleCount() {
		// Counts only live particles, because dead ones stay in the deque until the next tick
		// purges them.
		return (int) PARTICLES.stream().filter(Particle::isAlive).count();
	}

	/**
	 * A change to a null level also counts, so leaving a world empties everything the next time
	 * any entry point runs.
	 */
	private static void checkLevel() {
		ClientLevel current = Minecraft.getInstance().level;
		if (level != current) {
			clear();
			level = current;
		}
	}

	static void clear() {
		DECALS.clear();
		// Particles are removed from the engine as well as forgotten, so they stop rendering at
		// once.
		PARTICLES.forEach(Particle::remove);
		PARTICLES.clear();
		ScreenBloodClient.clear();
		spawnedThisTick = 0;
	}

	/**
	 * Returns the particle it was given so a caller can wrap creation in it; when the cap is zero,
	 * the tick budget is spent or the amount setting is zero, the particle is killed rather than
	 * tracked.
	 */
	static Particle track(Particle particle) {
		checkLevel();
		int max = BloodSettings.MAX_PARTICLES.get();
		if (max == 0 || spawnedThisTick >= 256 || BloodSettings.AMOUNT.get() == 0) {
			particle.remove();
			return particle;
		}
		// Evicts from the oldest end until there is room, e.g. with max 3 and 3 tracked, the first
		// is removed so the new one becomes the third.
		while (PARTICLES.size() >= max) {
			PARTICLES.removeFirst().remove();
		}
		PARTICLES.addLast(particle);
		spawnedThisTick++;
		return particle;
	}

	/**
	 * Emits at most two drops for each severed part from 1 to 5: one from the wound on the body
	 * and one from the detached piece. Returns how many came out alive, or 0 when bloodPulse or
	 * the settings refuse this call.
	 */
	static int bleed(RagdollBody body) {
		Minecraft mc = Minecraft.getInstance();
		boolean reduced = CombatSettings.REDUCED_PARTICLES.get() || mc.options.particles().get() != ParticleStatus.ALL;
		if (!body.bloodPulse(reduced) || !BloodSettings.particles(BloodSettings.AMOUNT.get(), true)) {
			return 0;
		}
		checkLevel();
		if (level == null) {
			return 0;
		}
		int emitted = 0;
		for (int part = 1; part <= 5; part++) {
			if (!body.severed(part)) {
				continue;
			}
			for (boolean detached : new boolean[] {false, true}) {
				// The break skips only the remaining side of this part; later parts check the
				// budget again.
				if (spawnedThisTick >= 256 || BloodSettings.MAX_PARTICLES.get() == 0) {
					break;
				}
				RagdollBody.Wound wound = body.wound(part, detached);
				Vec3 position = wound.position().add(wound.direction().scale(0.025));
				if (!level.hasChunkAt(BlockPos.containing(position))) {
					continue;
				}
				RandomSource random = level.random;
				Vec3 motion = wound.motion();
				// Limits the inherited motion to length 0.2 (0.04 squared), e.g. a length of 0.5
				// becomes 0.2 and then adds 0.1 after halving.
				if (motion.lengthSqr() > 0.04) {
					motion = motion.normalize().scale(0.2);
				}
				// The result is 0.065 along the wound direction plus half the motion, with
				// sideways jitter of up to ±0.0125 and a lift of 0.025 to 0.045.
				Vec3 velocity = wound.direction().scale(0.065).add(motion.scale(0.5)).add((random.nextDouble() - 0.5) * 0.025, 0.025 + random.nextDouble() * 0.02, (random.nextDouble() - 0.5) * 0.025);
				Particle particle = mc.particleEngine.createParticle(
					BloodNetwork.BLOOD.get(), position.x, position.y, position.z, 0.0, 0.0, 0.0);
				// A null or already removed particle is not counted.
				if (particle != null && particle.isAlive()) {
					particle.setParticleSpeed(velocity.x, velocity.y, velocity.z);
					particle.scale(0.9f);
					emitted++;
				}
			}
		}
		return emitted;
	}

	@SubscribeEvent
	public static void receive(BloodNetwork.Received event) {
		checkLevel();
		BloodNetwork.Burst p = event.burst;
		Minecraft mc = Minecraft.getInstance();
		if (level == null || mc.player == null
			|| !level.dimension().location().equals(p.dimension())
			|| !Double.isFinite(p.position().lengthSqr())
			|| !Double.isFinite(p.velocity().lengthSqr())
			|| !Float.isFinite(p.height())
			|| p.height() < 0
			|| p.height() > 32
			|| p.velocity().lengthSqr() > 4096
			|| mc.player.position().distanceToSqr(p.position()) > 4096) {
			return;
		}
		int amount = BloodSettings.AMOUNT.get();
		// Seeding from the packet gives every client the same count, offsets and decal textures
		// for a burst.
		RandomSource random = RandomSource.create(p.randomSeed());
		if (BloodSettings.particles(amount, p.death())) {
			int count = p.death() && !p.explosion() ? 75 : 7 + random.nextInt(2);
			// Clamps to the cap and the remaining tick budget, e.g. 75 with 200 already spawned
			// becomes 56.
			count = Math.min(count, Math.min(BloodSettings.MAX_PARTICLES.get(), 256 - spawnedThisTick));
			for (int i = 0; i < count; i++) {
				Vec3 v = p.velocity().add((random.nextDouble() - 0.5) * 0.04,
					(random.nextDouble() - 0.5) * 0.2, (random.nextDouble() - 0.5) * 0.04);
				// The height is base plus min(0.5, 0.4h) plus up to min(0.7, 0.5h); for h = 1.8
				// that is 0.5 plus up to 0.7.
				mc.particleEngine.createParticle(BloodNetwork.BLOOD.get(), p.position().x,
					p.position().y + Math.min(0.5, p.height() * 0.4) + random.nextDouble() * Math.min(0.7, p.height() * 0.5), p.position().z,
					v.x, v.y, v.z);
			}
		}
		if (p.splatter() && BloodSettings.decals(amount, p.death()) && BloodSettings.MAX_DECALS.get() > 0) {
			// The first decal is centred on the burst position and may also cover floors.
			add(new BloodDecal(level, p.position(), random.nextInt(5), true));
			// The second decal sits between 0.8 below and 0.2 above the top of the height, and it is built
			// with floor false, so it only gets side faces.
			add(new BloodDecal(level, p.position().add(0, p.height() - random.nextDouble() + 0.2, 0), random.nextInt(5), false));
		}
		// Screen blood gets every burst that passed validation, whatever the particle and decal
		// settings are.
		ScreenBloodClient.receive(p);
	}

	/**
	 * Decals with no faces are dropped. With a MAX_DECALS of zero, the loop would call removeFirst
	 * on an empty deque, so callers must check for that first.
	 */
	private static void add(BloodDecal decal) {
		if (decal.faces.isEmpty()) {
			return;
		}
		while (DECALS.size() >= BloodSettings.MAX_DECALS.get()) {
			DECALS.removeFirst();
		}
		DECALS.addLast(decal);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		checkLevel();
		// The budget resets even while paused, before the early returns below.
		spawnedThisTick = 0;
		Minecraft mc = Minecraft.getInstance();
		if (level == null || mc.player == null || mc.isPaused()) {
			return;
		}
		if (BloodSettings.AMOUNT.get() == 0) {
			clear();
			return;
		}
		ScreenBloodClient.tick();
		PARTICLES.removeIf(particle -> !particle.isAlive());
		// Trims both collections from the oldest end when a cap has been lowered.
		while (PARTICLES.size() > BloodSettings.MAX_PARTICLES.get()) {
			PARTICLES.removeFirst().remove();
		}
		while (DECALS.size() > BloodSettings.MAX_DECALS.get()) {
			DECALS.removeFirst();
		}
		// Ages each decal by one tick and drops it after LIFETIME ticks, beyond 80 blocks from the
		// player (6400 squared), or when no face's block is still loaded and unchanged.
		DECALS.removeIf(decal -> ++decal.age >= BloodDecal.LIFETIME
			|| decal.center.distanceToSqr(mc.player.position()) > 6400
			|| decal.faces.stream().noneMatch(face -> level.hasChunkAt(face.block())
			&& level.getBlockState(face.block()) == face.state()));
	}

	@SubscribeEvent
	public static void reset(RagdollNetwork.Cleared event) {
		checkLevel();
		// Clears only when the ragdoll clear applies to the current dimension.
		if (level != null && level.dimension().location().equals(event.packet.dimension())) {
			clear();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
		// Clearing the level makes the next checkLevel treat any new level as a change.
		level = null;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || level == null || DECALS.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		PoseStack pose = event.getPoseStack();
		Vec3 camera = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		// Each texture has its own render type, so its batch is flushed by endBatch before the
		// next texture starts.
		for (int texture = 0; texture < TEXTURES.length; texture++) {
			RenderType type = RenderType.entityNoOutline(TEXTURES[texture]);
			VertexConsumer vertices = buffers.getBuffer(type);
			for (BloodDecal decal : DECALS) {
				// Culled by the 1.2-block bounds and by a camera distance of 64 blocks.
				if (decal.texture != texture || !event.getFrustum().isVisible(decal.bounds)
					|| decal.center.distanceToSqr(camera) > 4096) {
					continue;
				}
				pose.pushPose();
				// Translates to the decal centre relative to the camera, and vertex gives corners
				// relative to the centre, which keeps the float coordinates small.
				pose.translate(decal.center.x - camera.x, decal.center.y - camera.y, decal.center.z - camera.z);
				// The partial tick makes the fade smooth between ticks.
				float alpha = BloodDecal.opacity(decal.age + event.getPartialTick().getGameTimeDeltaPartialTick(false));
				for (BloodDecal.Face face : decal.faces) {
					// The same check as in tick hides single faces whose block has changed since
					// the decal was built.
					if (!level.hasChunkAt(face.block()) || level.getBlockState(face.block()) != face.state()) {
						continue;
					}
					// Light is sampled in the neighbouring block the face points toward.
					int light = LevelRenderer.getLightColor(level, face.block().relative(face.normal()));
					vertex(vertices, pose.last(), face.a(), decal.center, face.u0(), face.v0(), alpha, light, face);
					vertex(vertices, pose.last(), face.b(), decal.center, face.u1(), face.v0(), alpha, light, face);
					vertex(vertices, pose.last(), face.c(), decal.center, face.u1(), face.v1(), alpha, light, face);
					vertex(vertices, pose.last(), face.d(), decal.center, face.u0(), face.v1(), alpha, light, face);
				}
				pose.popPose();
			}
			buffers.endBatch(type);
		}
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 p, Vec3 center, float u, float v,
		float alpha, int light, BloodDecal.Face face) {
		Direction normal = face.normal();
		// A white tint leaves the texture colours as they are, and only alpha fades.
		vertices.addVertex(pose, (float) (p.x - center.x), (float) (p.y - center.y), (float) (p.z - center.z))
			.setColor(1f, 1f, 1f, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, normal.getStepX(), normal.getStepY(), normal.getStepZ());
	}

	private BloodClient() {
	}
}
