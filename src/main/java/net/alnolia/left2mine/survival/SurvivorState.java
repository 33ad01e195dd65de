/*
 * Keeps each entity's survivor status in one compound tag inside its persistent data, and creates
 * that tag with three lives on first read. The query methods read flags from it and combine them
 * with restraint checks from SpecialContent. clear drops the whole tag, so the next read starts
 * again from the defaults.
 */
package net.alnolia.left2mine.survival;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.combat.SpecialContent;

public final class SurvivorState {
	private static final String KEY = "left2mineSurvivor";
	private static final String SPECIAL_RELEASE_FF_UNTIL = "specialReleaseFriendlyFireUntil";
	private static final int SPECIAL_RELEASE_FF_TICKS = 20;

	private SurvivorState() {
	}

	public static CompoundTag data(LivingEntity player) {
		CompoundTag persistent = player.getPersistentData();
		if (!persistent.contains(KEY)) {
			CompoundTag data = new CompoundTag();
			data.putInt("lives", 3);
			persistent.put(KEY, data);
		}
		return persistent.getCompound(KEY);
	}

	public static boolean down(LivingEntity player) {
		return data(player).getBoolean("down");
	}

	public static boolean dead(LivingEntity player) {
		return data(player).getBoolean("dead");
	}

	public static int lives(LivingEntity player) {
		// Stored values outside 1..3 are clamped, so 0 reads as 1 and 5 reads as 3.
		return Mth.clamp(data(player).getInt("lives"), 1, 3);
	}

	public static boolean locked(LivingEntity player) {
		return SpecialContent.restrained(player) || down(player) || data(player).getInt("recoveryTicks") > 0;
	}

	public static boolean movementLocked(LivingEntity player) {
		// Differs from locked only in using the combat restraint check.
		return SpecialContent.combatRestrained(player) || down(player) || data(player).getInt("recoveryTicks") > 0;
	}

	public static boolean protectedFromFriendlyShotOrMelee(LivingEntity survivor) {
		// && binds tighter than ||, so the time window only counts on a server level; an absent
		// key reads 0, giving no grace.
		return SpecialContent.restrained(survivor)
				|| survivor.level() instanceof ServerLevel level
				&& level.getGameTime() < data(survivor).getLong(SPECIAL_RELEASE_FF_UNTIL);
	}

	// Grants a short friendly-fire grace period after being freed from a special infected.
	public static void protectAfterSpecialRelease(LivingEntity survivor) {
		if (survivor.level() instanceof ServerLevel level) {
			// Freed at game time 1000, protection lasts while time is below 1020.
			data(survivor).putLong(SPECIAL_RELEASE_FF_UNTIL, level.getGameTime() + SPECIAL_RELEASE_FF_TICKS);
		}
	}

	public static void clear(LivingEntity player) {
		player.getPersistentData().remove(KEY);
	}
}
