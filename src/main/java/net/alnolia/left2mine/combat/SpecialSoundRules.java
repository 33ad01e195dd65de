package net.alnolia.left2mine.combat;

/** Rules for when special infected voice cues stop and how loud they play. */
public final class SpecialSoundRules {
	/**
	 * Dead mobs stop every voice except flee and bacteria. Stalk stops at action 2, and cry stops
	 * once anger passes 600 or any action starts.
	 */
	public static boolean stopVoice(String suffix, boolean alive, int action, int anger) {
		return (!alive && !suffix.equals("flee") && !suffix.equals("bacteria"))
				|| (suffix.equals("stalk") && action == 2)
				|| (suffix.equals("cry") && (anger > 600 || action != 0));
	}

	/** Idle and warn cues stop once the action moves on; a jockey's ride cue stops outside the riding action. */
	public static boolean stopActionVoice(SpecialKind kind, String suffix, int action) {
		// Only jockey, charger and spitter voices are cut by action changes.
		if (kind != SpecialKind.JOCKEY && kind != SpecialKind.CHARGER && kind != SpecialKind.SPITTER) {
			return false;
		}
		return (suffix.equals("idle") && action != 0)
				|| (suffix.equals("warn") && action >= 2)
				|| (kind == SpecialKind.JOCKEY && suffix.equals("ride")
				&& action != 3);
	}

	public static float volume(String suffix) {
		return switch (suffix) {
			case "launchtongue", "pounce", "warn", "stalk", "bacteria" -> 8.0f;
			case "flee" -> 1.0f;
			default -> 2.0f;
		};
	}

	public static float localMusicGain(double distance) {
		// Linear falloff over 32 blocks, clamped to 0..1: a distance of 8 gives 0.75, and 32 or
		// more gives 0.
		return (float) Math.max(0.0, Math.min(1.0, 1.0 - distance / 32.0));
	}

	private SpecialSoundRules() {
	}
}
