/*
 * Turns a weapon's shot data into damage at a given distance, then applies the per-target rules
 * for common and special infected. falloff applies exponential decay and, past the gain range, a
 * gain curve that reaches zero at the weapon's range; common and special start from it.
 */
package net.alnolia.left2mine.combat;

/** Pure firearm damage math. */
public final class FirearmDamage {
	/* Exponential range decay, then a gain curve with 0.8 bias past the gain range. */
	public static float falloff(WeaponSpec weapon, float sourceDistance) {
		float distance = Math.max(0f, sourceDistance);
		// Damage is scaled by rangeModifier once per 500 units: a modifier of 0.8 at 500 units
		// gives 80% damage.
		float damage = weapon.shot.damage() * (float) Math.pow(
				weapon.shot.rangeModifier(), distance / 500f);
		float gainRange = weapon.shot.gainRange();
		// With no gain range set, or inside it, only the exponential decay applies.
		if (gainRange <= 0f || distance <= gainRange) return damage;
		if (distance >= weapon.shot.range()) return 0f;
		// remaining is 1 at the gain range and falls to 0 at the weapon's range.
		float remaining = (weapon.shot.range() - distance) / (weapon.shot.range() - gainRange);
		return damage * gain(remaining, 0.8f);
	}

	public static float common(WeaponSpec weapon, float sourceDistance, int difficulty,
			boolean head, boolean pointBlank, float lethalHealth) {
		// Headshots, the magnum, the M60 and sniper rifles return one more than lethal health, so
		// the hit always kills.
		if (head || weapon == WeaponSpec.MAGNUM || weapon == WeaponSpec.M60 || weapon.sniper()) return lethalHealth + 1f;
		// A shotgun at point-blank range deals five times body damage.
		return falloff(weapon, sourceDistance) * L4D2Balance.commonBodyFactor(difficulty)
				* (weapon.shotgun() && pointBlank ? 5 : 1);
	}

	public static float special(WeaponSpec weapon, SpecialKind kind, MeleeDamage.Part part,
			float sourceDistance, int difficulty, boolean pointBlank, boolean charging) {
		float damage = falloff(weapon, sourceDistance);
		if (kind == SpecialKind.WITCH) {
			if (part != MeleeDamage.Part.HEAD) damage *= L4D2Balance.commonBodyFactor(difficulty);
			if (weapon.shotgun() && pointBlank) damage *= 5;
			return damage;
		}
		// Tanks ignore hit location; automatic shotguns deal 85% to them.
		if (kind == SpecialKind.TANK) {
			if (weapon.automaticShotgun()) damage *= 0.85f;
			return damage;
		}
		// Hunter, smoker and boomer use body 1.25 and leg 0.75; other specials use right arm 1.25.
		// Headshots are 4x, or 1.25x for shotguns.
		boolean original = kind == SpecialKind.HUNTER || kind == SpecialKind.SMOKER || kind == SpecialKind.BOOMER;
		float location = part == MeleeDamage.Part.HEAD ? (weapon.shotgun() ? 1.25f : 4f)
				: original && part == MeleeDamage.Part.BODY ? 1.25f
				: original && part == MeleeDamage.Part.LEG ? 0.75f
				: !original && part == MeleeDamage.Part.RIGHT_ARM ? 1.25f : 1f;
		damage *= location;
		// A charging charger takes about a third of the damage.
		if (kind == SpecialKind.CHARGER && charging) damage *= 0.34f;
		return damage;
	}

	/**
	 * The curve is symmetric about (0.5, 0.5), since bias(0.5, a) is a: with amount 0.8, remaining
	 * 0.25 gives 0.5 * bias(0.5, 0.2) = 0.1, so a quarter of the way from the end the damage is
	 * one tenth.
	 */
	static float gain(float value, float amount) {
		float x = Math.clamp(value, 0f, 1f);
		if (x < .5f) return .5f * bias(2f * x, 1f - amount);
		return 1f - .5f * bias(2f - 2f * x, 1f - amount);
	}

	private static float bias(float value, float amount) {
		// The exponent log(amount)/log(0.5) keeps 0 at 0 and 1 at 1 while sending 0.5 to amount.
		return (float) Math.pow(value, Math.log(amount) / Math.log(.5));
	}

	private FirearmDamage() {}
}
