/*
 * Builds the ragdoll config spec once in a static block. Both values are defined on the same
 * builder before build, so SPEC contains them, and callers read them through the IntValue fields.
 */
package net.alnolia.left2mine.ragdoll;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class RagdollSettings {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.IntValue MAX_CORPSES;
	public static final ModConfigSpec.IntValue DESPAWN_AGE;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		MAX_CORPSES = builder.comment("Maximum visible ragdolls; 0 uses the vanilla death animation. Default: 20.").defineInRange("maxCorpseCount", 20, 0, 250);
		DESPAWN_AGE = builder.comment("Lifetime in physics steps, at 40 steps per second. 1500 is about 37.5 seconds.").defineInRange("corpseDespawnAge", 1500, 1, 60000);
		SPEC = builder.build();
	}

	private RagdollSettings() {
	}
}
