/*
 * Holds the fixed melee weapon definitions. Each spec carries a reach, a combo reset time, a
 * deploy time and an ordered list of swings, and each swing sweeps groups of four rays from a
 * start angle to an end angle. Both compact constructors check the values and throw
 * IllegalArgumentException when one is out of range. The Swing helpers turn a ray index into a
 * firing time and a sweep fraction, which yaw and pitch then interpolate.
 */
package net.alnolia.left2mine.combat;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

public record MeleeSpec(String id, double range, double eyeSetback, int comboResetMs, int deployTicks,
		float expertFriendlyDamage, boolean sharp, float worldPitchSpread, List<Swing> swings) {
	/**
	 * One melee swing.
	 *
	 * @param cycleMs swing length
	 * @param windupMs delay before the first ray
	 * @param groups number of ray groups, four rays each
	 * @param startYaw first-group yaw
	 * @param endYaw last-group yaw
	 * @param startPitch first-group pitch offset
	 * @param endPitch last-group pitch offset
	 * @param force swing force
	 * @param variants number of variants
	 * @param terminalRay whether one extra ray follows the last group
	 */
	public record Swing(int cycleMs, int windupMs, int groups, double startYaw, double endYaw, double startPitch,
			double endPitch, Vec3 force, int variants, boolean terminalRay) {
		public Swing(int cycleMs, int windupMs, int groups, double startYaw, double endYaw, double startPitch,
				double endPitch, Vec3 force, int variants) { this(cycleMs, windupMs, groups, startYaw, endYaw, startPitch, endPitch, force, variants, false); }
		public Swing(int cycleMs, int windupMs, int groups, double startYaw, double endYaw, double startPitch,
				double endPitch, Vec3 force) { this(cycleMs, windupMs, groups, startYaw, endYaw, startPitch, endPitch, force, 1); }
		public Swing {
			// All ray groups (one per 1/30 s) must fit between the windup and the end of the swing
			if (cycleMs <= 0 || windupMs < 0 || groups < 1 || groups > 12
					|| variants < 1 || variants > 16 || (windupMs + groups * 1000.0 / 30.0 > cycleMs)) {
				throw new IllegalArgumentException("Invalid melee timing");
			}
		}

		/**
		 * Rounds the cycle up to whole 50 ms ticks, so 925 ms gives (925 + 49) / 50 = 19 ticks.
		 */
		public int cycleTicks() { return (cycleMs + 49) / 50; }
		/**
		 * The baseball bat's second swing has 6 groups plus a terminal ray, so it fires 6 * 4 + 1
		 * = 25 rays.
		 */
		public int rayCount() { return groups * 4 + (terminalRay ? 1 : 0); }
		/**
		 * Integer division makes all four rays of a group share one time: ray 5 is in group 1, so
		 * it fires at 100 + 33.3 = 133.3 ms for a 100 ms windup. The terminal ray, index groups *
		 * 4, lands at windup + groups / 30 s, which the constructor keeps within the cycle.
		 */
		public double rayTime(int ray) { return windupMs + ray / 4 * 1000.0 / 30.0; }
		/**
		 * ray % 4 / 3.0 spreads a group's rays over 0, 1/3, 2/3 and 1 of one group step. The last
		 * ray of a group therefore shares its angle with the first ray of the next group. The
		 * final regular ray and the terminal ray both reach progress 1.
		 */
		public double progress(int ray) { return (ray / 4 + ray % 4 / 3.0) / groups; }
		/**
		 * Linear interpolation: with yaw 50 to -50, progress 0.5 gives 0.
		 */
		public double yaw(double progress) { return startYaw + (endYaw - startYaw) * progress; }
		public double pitch(double progress) { return startPitch + (endPitch - startPitch) * progress; }
	}

	public MeleeSpec {
		// The copy makes the stored swing list unmodifiable, whatever the caller passes in.
		swings = List.copyOf(swings);
		if (swings.isEmpty() || range <= 0 || range > 4
				|| eyeSetback < 0 || comboResetMs <= 0 || deployTicks < 0 || deployTicks > 40
				|| worldPitchSpread < 0 || worldPitchSpread >= 1) throw new IllegalArgumentException("Invalid melee definition");
	}

	public static final MeleeSpec FIRE_AXE = new MeleeSpec("fireaxe", 3, 0.2, 1200, 10, 1.4F, true, 0F, List.of(
			new Swing(925, 100, 6, 50, -50, 0, 0, new Vec3(5, -5, 10), 3),
			new Swing(925, 100, 6, -50, 50, 0, 0, new Vec3(5, 5, 10), 2)));
	public static final MeleeSpec BASEBALL_BAT = new MeleeSpec("baseball_bat", 3, 0.2, 1200, 16, 1.4F, false, 0.05F,
			List.of(new Swing(857, 100, 7, 50, -50, 0, 0, new Vec3(15, -40, 0)),
					new Swing(857, 33, 6, -50, 50, -30, 30, new Vec3(15, 40, -10), 1, true),
					new Swing(857, 33, 6, 50, -50, -30, 30, new Vec3(15, -40, -10), 1, true)));
	public static final MeleeSpec KATANA = new MeleeSpec("katana", 3, 0.2, 1200, 16, 1.4F, true, 0.05F,
			List.of(new Swing(828, 100, 4, 50, -50, 0, 0, new Vec3(4, -10, 0), 2),
					new Swing(828, 33, 6, -50, 50, 0, 0, new Vec3(4, 10, -10), 2)));
	public static final MeleeSpec MACHETE = new MeleeSpec("machete", 3, 0.2, 1200, 16, 1.0F, true, 0.05F, List.of(
			new Swing(725, 100, 3, 50, -50, 0, 0, new Vec3(5, -5, 3)),
			new Swing(714, 33, 5, -50, 50, 0, 0, new Vec3(10, -7, 2), 1, true),
			new Swing(575, 100, 3, 50, -50, 0, 0, new Vec3(10, -7, 2))));
	public static final MeleeSpec FRYING_PAN = new MeleeSpec("fryingpan", 3, 0.2, 1200, 16, 1.4F, false, 0F, List.of(
			new Swing(800, 150, 5, 50, -50, 0, 0, new Vec3(50, -30, 0)),
			new Swing(1033, 100, 5, -50, 50, 0, 0, new Vec3(50, -30, 0))));
	public static final MeleeSpec ELECTRIC_GUITAR = new MeleeSpec("electricguitar", 3, 0.2, 1200, 16, 1.4F, false,
			0.05F, List.of(new Swing(925, 100, 6, 50, -50, 0, 0, new Vec3(0, -15, 0), 3),
					new Swing(925, 100, 6, -50, 50, 0, 0, new Vec3(0, 15, 0), 2)));

	/**
	 * Collects the six presets above in declaration order.
	 */
	public static final List<MeleeSpec> ALL = List.of(FIRE_AXE, BASEBALL_BAT, KATANA, MACHETE, FRYING_PAN,
			ELECTRIC_GUITAR);

	/**
	 * Builds the sound key from the spec id, so FIRE_AXE with cue "swing" asks for
	 * "fireaxe_swing".
	 */
	public SoundEvent sound(String cue) { return CombatContent.weaponSound(id + "_" + cue); }
}
