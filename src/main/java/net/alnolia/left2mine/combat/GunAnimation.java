package net.alnolia.left2mine.combat;

/**
 * A local, render-time-only first-person pose: a recoil kick and a muzzle flash fading after each shot.
 */
public final class GunAnimation {
	public static final double KICK_DISTANCE = 0.03;

	/**
	 * Negative infinity means never fired, so sampling gives no kick and no flash.
	 */
	private double firedAt = Double.NEGATIVE_INFINITY;

	/** @param kick recoil displacement; flashAlpha muzzle flash opacity in [0, 1]. */
	public record Pose(double kick, float flashAlpha) {}

	public void fire(double time) { firedAt = time; }
	public void clear() { firedAt = Double.NEGATIVE_INFINITY; }

	/** Kick eases out quadratically over three time units; the flash fades linearly from one to two. */
	public Pose sample(double time) {
		// Times before the last shot count as age zero.
		double age = Math.max(0, time - firedAt);
		// Kick is 0.03 at firing, 0.0075 at age 1.5 and zero from age 3 on.
		double remaining = Math.max(0, 1 - age / 3);
		// Flash stays full for the first time unit, then fades to zero at age 2.
		return new Pose(
				KICK_DISTANCE * remaining * remaining,
				(float) Math.max(0, Math.min(1, 2 - age)));
	}
}
