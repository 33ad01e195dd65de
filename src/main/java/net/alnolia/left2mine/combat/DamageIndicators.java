package net.alnolia.left2mine.combat;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Recent damage origins for the directional damage indicator. Each hit expires
 * after {@link #LIFETIME} ticks; at most {@link #MAX_HITS} are kept.
 */
public final class DamageIndicators {
	public static final int LIFETIME = 50;
	public static final int MAX_HITS = 32;

	public record Hit(Vec3 origin, int expires) {}

	private final ArrayDeque<Hit> hits = new ArrayDeque<>();
	private final Collection<Hit> view = Collections.unmodifiableCollection(hits);
	private int ticks;

	public void add(Vec3 origin) {
		// A NaN or infinite origin is dropped, so the indicator never has to draw one.
		if (!Double.isFinite(origin.lengthSqr())) return;
		while (hits.size() >= MAX_HITS) hits.removeFirst();
		hits.addLast(new Hit(origin, ticks + LIFETIME));
	}

	public void tick() {
		// Hits are added in time order with the same lifetime, so expired ones always sit at the
		// front.
		ticks++;
		while (!hits.isEmpty() && hits.getFirst().expires <= ticks) hits.removeFirst();
	}

	public void clear() {
		hits.clear();
		// Resetting ticks is safe only because every stored expiry is cleared with it.
		ticks = 0;
	}

	/** Elements are ordered oldest first. */
	public Collection<Hit> hits() { return view; }

	/** Returns the rotation of an origin relative to viewer yaw. Zero is directly
	 * ahead; -90/+90 is left/right. NaN means the origin is straight above or below. */
	public static float rotation(Vec3 origin, Vec3 viewer, float yaw) {
		Vec3 delta = origin.subtract(viewer);
		if (delta.horizontalDistanceSqr() < 1.0e-10) return Float.NaN;
		// atan2(-x, z) gives 0 for an origin toward +Z, matching the game's yaw, where yaw 0 faces
		// +Z.
		double radians = Math.atan2(-delta.x, delta.z);
		return Mth.wrapDegrees((float) Math.toDegrees(radians) - yaw);
	}
}
