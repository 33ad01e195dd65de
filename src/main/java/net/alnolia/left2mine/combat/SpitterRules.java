package net.alnolia.left2mine.combat;

import net.minecraft.world.phys.Vec3;

/** Spitter's lob solution, spit rules, windup timing and acid damage. */
public final class SpitterRules {
	public static final int WINDUP = 12;
	public static final int RECOVERY = 10;
	public static final int COOLDOWN = 400;
	public static final int POOL_LIFETIME = 120;
	public static final int ACID_INTERVAL = 6;
	public static final int BOT_REACTION_MINIMUM = 20;
	public static final int BOT_REACTION_VARIANCE = 20;

	/** Windup ticks by difficulty: 15/12/10/9. */
	public static int windup(int difficulty) {
		// Out-of-range difficulties are clamped, so 0 acts like 1 and 7 acts like 4.
		return switch (Math.clamp(difficulty, 1, 4)) {
			case 1 -> 15;
			case 2 -> 12;
			case 3 -> 10;
			default -> 9;
		};
	}

	public static boolean canSpit(double distance, boolean visible, int cooldown) {
		return visible && cooldown == 0 && distance >= 0.0 && distance <= 24.0;
	}

	/** Ticks before a bot reacts to a new acid pool. */
	public static int botAcidReactionDelay(int variance) {
		return BOT_REACTION_MINIMUM + Math.clamp(variance, 0, BOT_REACTION_VARIANCE);
	}

	public static boolean botAvoidsAcid(int poolAge, int reactionVariance) {
		// Avoidance lasts from the reaction delay until the pool expires; with variance 0 that is
		// ages 20 to 119.
		return poolAge >= botAcidReactionDelay(reactionVariance) && poolAge < POOL_LIFETIME;
	}

	public static boolean botAvoidsAcid(int poolAge) {
		return botAvoidsAcid(poolAge, 0);
	}

	/** Per-second pool damage for each second of pool age: 9,9,16,23,20,14. */
	public static float acidDamage(int poolAge, int difficulty, boolean death) {
		if (poolAge < 0 || poolAge >= POOL_LIFETIME) {
			return 0.0f;
		}
		// poolAge / 20 picks one of six one-second buckets, valid because the age is kept under
		// 120.
		float sourcePerSecond = new float[]{9, 9, 16, 23, 20, 14}[poolAge / 20];
		if (Math.clamp(difficulty, 1, 4) == 1) {
			// Difficulty 1 scales damage by 50/90; for example 9 per second becomes 5.
			sourcePerSecond *= 50.0f / 90.0f;
		}
		// Each application covers ACID_INTERVAL ticks, so 6/20 of a second's damage.
		return L4D2Balance.survivorDamage(sourcePerSecond * ACID_INTERVAL / 20.0f);
	}

	/** Initial velocity that reaches the target under the projectile's gravity and drag. */
	public static Vec3 launch(Vec3 origin, Vec3 target) {
		Vec3 delta = target.subtract(origin);
		// Non-finite inputs return zero velocity instead of NaN.
		if (!Double.isFinite(delta.lengthSqr())) {
			return Vec3.ZERO;
		}
		// Flight time from a horizontal speed of 0.75 blocks per tick, at least 5 ticks.
		int flight = Math.max(5, (int) Math.ceil(delta.horizontalDistance() / 0.75));
		// unitY is the drag-scaled distance a unit velocity covers in flight ticks, the sum of
		// 0.99^k for k from 0 to flight-1. For 5 ticks it is about 4.90.
		double unitY = (1.0 - Math.pow(0.99, flight)) / 0.01;
		// Gravity offset: 0.04/0.01 times the drag factor 0.99 gives 3.96, times (flight - unitY),
		// which undoes the drop from gravity applied before drag.
		return new Vec3(delta.x / unitY, (delta.y + 3.96 * (flight - unitY)) / unitY, delta.z / unitY);
	}

	private SpitterRules() {
	}
}
