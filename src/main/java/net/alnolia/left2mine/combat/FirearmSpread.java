/*
 * Picks the travel direction of one bullet or pellet. A random offset in the unit disk is scaled
 * by the sines of the cone angles and added to the view's forward vector along its right and up
 * axes, then normalized. Shotguns use fixed pellet cones and fire their first pellet straight;
 * other guns use the current spread on both axes.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Bullet-direction sampling: offsets are taken along the view's right and up axes. */
public final class FirearmSpread {
	/**
	 * Both components lie in [-1, 1] and together inside the unit circle.
	 */
	record Offset(float horizontal, float vertical) {}

	public record Cone(float horizontalDegrees, float verticalDegrees) {}

	static Offset sample(RandomSource random) {
		for (;;) {
			// Averaging two uniform values gives a triangular distribution peaked at zero, so hits
			// cluster near the center; the loop retries until the point falls inside the unit
			// circle.
			float horizontal = (uniform(random) + uniform(random)) * .5f;
			float vertical = (uniform(random) + uniform(random)) * .5f;
			if (horizontal * horizontal + vertical * vertical <= 1f) return new Offset(horizontal, vertical);
		}
	}

	static Vec3 direction(WeaponSpec gun, float spreadDegrees, int pellet,
			float pitch, float yaw, RandomSource random) {
		Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
		// Pellet 0 of a shotgun always flies dead ahead.
		if (gun.shotgun() && pellet == 0) return forward;
		Cone cone = cone(gun, spreadDegrees);
		if (cone.verticalDegrees() <= 0f && cone.horizontalDegrees() <= 0f) return forward;
		Offset offset = sample(random);
		// The right axis is level, built from yaw plus 90 at zero pitch; crossing it with forward
		// gives the up axis perpendicular to the view.
		Vec3 right = Vec3.directionFromRotation(0f, yaw + 90f);
		Vec3 up = right.cross(forward).normalize();
		// Negative angles clamp to zero; a 2-degree cone offsets by at most sin(2°), about 0.035.
		double horizontal = Math.sin(Math.toRadians(Math.max(0f, cone.horizontalDegrees())));
		double vertical = Math.sin(Math.toRadians(Math.max(0f, cone.verticalDegrees())));
		return forward
				.add(right.scale(offset.horizontal() * horizontal))
				.add(up.scale(offset.vertical() * vertical))
				.normalize();
	}

	/** Shotguns use their fixed pellet yaw and pitch; other guns use the current spread on both axes. */
	public static Cone cone(WeaponSpec gun, float spreadDegrees) {
		return gun.shotgun()
				? new Cone(gun.handling.pelletYaw(), gun.handling.pelletPitch())
				: new Cone(spreadDegrees, spreadDegrees);
	}

	private static float uniform(RandomSource random) {
		// Maps nextFloat's [0, 1) onto [-1, 1).
		return random.nextFloat() * 2f - 1f;
	}

	private FirearmSpread() {}
}
