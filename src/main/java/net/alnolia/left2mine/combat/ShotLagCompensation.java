/*
 * Keeps a short per-level history of the poses and eye positions of living entities, so a client's
 * shot can be judged against where things were when it fired. record adds one frame per entity per
 * server tick for entities within 100 blocks of a player, and prune drops tracks that stopped
 * updating. unload and clear forget a level. resolve checks a ShotView: the claimed eye must match
 * the shooter's current or recorded eye within a window based on latency, and each claimed target
 * position must match that target's recorded path, yielding a View of poses placed at the claimed
 * positions.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Keeps recent entity poses so shots can be checked against what the shooter saw. */
@EventBusSubscriber(modid = "left2mine")
public final class ShotLagCompensation {
	/**
	 * MAX_AGE bounds both the look-back window in ticks and the track length of MAX_AGE + 1
	 * frames; MAX_ENTITIES caps how many tracks one level holds, and only entities already tracked
	 * keep recording once it is reached.
	 */
	private static final int MAX_AGE = 20, MAX_ENTITIES = 2048;
	/**
	 * A move of more than 4 blocks (16 squared) between poses counts as a break, and claimed
	 * target positions must lie within 0.06 blocks of the recorded path.
	 */
	private static final double MAX_STEP_SQUARED = 16, POSITION_TOLERANCE = 0.06;
	/**
	 * Tracks are keyed by entity id; each Pose also holds the UUID, so a reused id is not matched
	 * against the old entity's history.
	 */
	private static final Map<ServerLevel, Map<Integer, Track>> HISTORY = new WeakHashMap<>();

	public record Pose(UUID uuid, Vec3 position, AABB body, float yaw) {
		static Pose current(LivingEntity target) { return new Pose(target.getUUID(), target.position(), InfectedHitboxes.body(target), target.yBodyRot); }
		/**
		 * Shifts the body box by the same offset as the position: a box spanning x 0..1 with
		 * position x 0.5, moved to x 2.5, spans x 2..3.
		 */
		Pose at(Vec3 newPosition) { return new Pose(uuid, newPosition, body.move(newPosition.subtract(position)), yaw); }
	}
	private record Frame(long tick, Pose pose, Vec3 eye) {}
	/** One entity's continuous pose history; a discontinuity restarts it. */
	private static final class Track { final ArrayDeque<Frame> frames = new ArrayDeque<>(); void record(Frame frame) {
		Frame previous = frames.peekLast();
		// A jump that breaks the continuity rule, or a tick going backwards, restarts the track so
		// that no path of frames spans a teleport.
		if (previous != null && (!continuous(previous.pose, frame.pose) || frame.tick < previous.tick)) frames.clear();
		// Two frames for the same tick keep only the newer one; the isEmpty test avoids calling
		// removeLast on a track that was just cleared above.
		if (previous != null && previous.tick == frame.tick && !frames.isEmpty()) frames.removeLast();
		frames.addLast(frame);
		while (frames.size() > MAX_AGE + 1) frames.removeFirst();
	}}
	public record View(Vec3 origin, float pitch, float yaw, Map<Integer, Pose> targets) {
		public Pose pose(LivingEntity target) {
			Pose pose = targets.get(target.getId());
			return pose != null && pose.uuid.equals(target.getUUID()) ? pose : Pose.current(target);
		}
	}

	@SubscribeEvent public static void record(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return;
		if (level.players().stream().noneMatch(p -> p.distanceToSqr(entity) <= 10000)) return;
		Map<Integer, Track> history = HISTORY.computeIfAbsent(level, ignored -> new HashMap<>());
		if (history.size() >= MAX_ENTITIES && !history.containsKey(entity.getId())) return;
		history.computeIfAbsent(entity.getId(), ignored -> new Track()).record(frame(entity, level.getGameTime()));
	}
	@SubscribeEvent public static void prune(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % MAX_AGE != 0) return;
		Map<Integer, Track> history = HISTORY.get(level);
		// Every 20 ticks, removes tracks whose newest frame is more than 20 ticks old, such as
		// entities that died or moved out of range.
		if (history != null) history.values().removeIf(t -> t.frames.isEmpty() || t.frames.peekLast().tick < level.getGameTime() - MAX_AGE);
	}
	@SubscribeEvent public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) { clear(level); GunItem.clearBuffered(level); }
	}
	public static void clear(ServerLevel level) { HISTORY.remove(level); }
	public static View current(LivingEntity shooter) { return new View(shooter.getEyePosition().add(0, -0.1, 0), shooter.getXRot(), shooter.getYRot(), Map.of()); }

	/** Rejects eye positions the shooter did not recently hold; returns null for an invalid request. */
	public static View resolve(ServerPlayer shooter, ShotView request) {
		if (request == null) return current(shooter); if (!request.valid()) return null;
		ServerLevel level = shooter.serverLevel(); long now = level.getGameTime();
		// The look-back in ticks is latency in ms rounded up to 50 ms ticks plus 8, clamped to
		// 8..20. For example, 120 ms gives 3 + 8 = 11, and 1000 ms gives 28, which is clamped to
		// 20.
		int age = Mth.clamp((shooter.connection.latency() + 49) / 50 + 8, 8, MAX_AGE);
		Map<Integer, Track> history = HISTORY.getOrDefault(level, Map.of());
		// The request origin sits 0.1 below the eye, as in current(), so 0.1 is added back before
		// comparing it with eye positions.
		Vec3 eye = request.origin().add(0, 0.1, 0);
		if (!validEye(shooter, eye, history.get(shooter.getId()), now - age)) return null;
		Vec3 currentOrigin = shooter.getEyePosition().add(0, -0.1, 0);
		// A claimed origin more than 0.001 blocks from the present one is rejected unless the clip
		// from the present origin to it misses.
		if (currentOrigin.distanceToSqr(request.origin()) > 1.0E-6 && CombatSight.clipLoadedShot(level, currentOrigin, request.origin(), shooter).getType() != HitResult.Type.MISS) return null;
		HashMap<Integer, Pose> poses = new HashMap<>();
		// Only samples within range / 40 + 4 blocks of the origin are considered, and for a
		// duplicate id the first sample wins.
		double range = GunItem.spec(shooter.getMainHandItem()).shot.range() / 40.0 + 4.0;
		for (ShotView.Target sample : request.targets()) {
			if (poses.containsKey(sample.id()) || sample.position().distanceToSqr(request.origin()) > range * range) continue;
			if (!(level.getEntity(sample.id()) instanceof LivingEntity target) || target == shooter || !target.isAlive()) continue;
			Pose pose = match(target, sample.position(), history.get(sample.id()), now - age);
			if (pose != null) poses.put(sample.id(), pose);
		}
		return new View(request.origin(), request.pitch(), Mth.wrapDegrees(request.yaw()), Map.copyOf(poses));
	}
	private static boolean validEye(LivingEntity shooter, Vec3 eye, Track track, long earliest) {
		// An eye within 0.2 blocks of the live eye is accepted without history; otherwise the
		// shooter's track must still be continuous with the live pose.
		if (eye.distanceToSqr(shooter.getEyePosition()) <= 0.2 * 0.2) return true;
		if (track == null || track.frames.isEmpty() || !continuous(track.frames.peekLast().pose, Pose.current(shooter))) return false;
		Frame previous = null;
		for (Frame frame : track.frames) { if (frame.tick < earliest) continue;
			if (eye.distanceToSqr(frame.eye) <= 0.2 * 0.2) return true;
			// Segments are tested only between frames at most 3 ticks apart, which accepts eyes
			// lying between two recorded ticks.
			if (previous != null && frame.tick - previous.tick <= 3 && nearSegment(eye, previous.eye, frame.eye, 0.2)) return true;
			previous = frame; }
		return false;
	}
	private static Pose match(LivingEntity target, Vec3 position, Track track, long earliest) {
		if (track == null || track.frames.isEmpty()) return null; Pose current = Pose.current(target);
		if (!continuous(track.frames.peekLast().pose, current)) return null;
		Frame[] frames = track.frames.toArray(Frame[]::new);
		// Scans from newest to oldest. A direct hit returns that frame's pose, while a point on a
		// segment returns the older frame's pose; either way the pose is moved to the claimed
		// position.
		for (int i = frames.length - 1; i >= 0; i--) { Frame newer = frames[i]; if (newer.tick < earliest) break;
			if (position.distanceToSqr(newer.pose.position) <= POSITION_TOLERANCE * POSITION_TOLERANCE) return newer.pose.at(position);
			for (int j = i - 1; j >= 0 && newer.tick - frames[j].tick <= 3; j--) { Frame older = frames[j]; if (older.tick < earliest) break;
				if (nearSegment(position, older.pose.position, newer.pose.position, POSITION_TOLERANCE)) return older.pose.at(position); } }
		return null;
	}
	private static boolean nearSegment(Vec3 point, Vec3 from, Vec3 to, double tolerance) {
		Vec3 delta = to.subtract(from); double lengthSqr = delta.lengthSqr();
		// Projects the point onto the segment, with t clamped to 0..1. For example, from (0,0,0)
		// to (1,0,0) with point (0.5,0.05,0) gives t 0.5 and a distance of 0.05, which is within
		// 0.06; a zero-length segment tests against from.
		double t = lengthSqr < 1.0E-12 ? 0 : Mth.clamp(point.subtract(from).dot(delta) / lengthSqr, 0, 1);
		return point.distanceToSqr(from.add(delta.scale(t))) <= tolerance * tolerance;
	}
	/**
	 * Poses are continuous only for the same UUID, a move of at most 4 blocks, and a body box
	 * whose size is unchanged within 0.001 on every axis.
	 */
	private static boolean continuous(Pose from, Pose to) {
		return from.uuid.equals(to.uuid) && from.position.distanceToSqr(to.position) <= MAX_STEP_SQUARED
			&& Math.abs(from.body.getXsize() - to.body.getXsize()) < 0.001 && Math.abs(from.body.getYsize() - to.body.getYsize()) < 0.001
			&& Math.abs(from.body.getZsize() - to.body.getZsize()) < 0.001;
	}
	private static Frame frame(LivingEntity entity, long tick) {
		return new Frame(tick, Pose.current(entity), entity.getEyePosition());
	}
	private ShotLagCompensation() {}
}
