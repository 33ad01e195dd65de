/*
 * Keeps on/off switches for the horde and for each special infected kind. A feature is disabled
 * only when its name maps to true inside the compound stored under KEY, so the compound holds
 * nothing but disabled entries. The read helpers filter SpecialKind values against that compound.
 * Turning a feature off also clears any pending director state that depends on it: horde warnings,
 * queued lurking specials, special readiness and boss requests.
 */
package net.alnolia.left2mine.session;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;

/** Director feature switches kept in the map's saved state. */
public final class DirectorFeatures {
    public static final String KEY = "disabledDirectorFeatures";

    /**
     * A missing KEY compound or a missing entry reads as false, so a feature that was never
     * switched counts as enabled.
     */
    public static boolean enabled(CompoundTag state, String feature) {
        return !state.getCompound(KEY).getBoolean(feature);
    }

    /**
     * Keeps enum declaration order; the list is empty when every kind in the chosen boss or
     * non-boss group is disabled.
     */
    public static List<SpecialKind> available(CompoundTag state, boolean boss) {
        return Arrays.stream(SpecialKind.values())
                .filter(kind -> kind.boss() == boss && enabled(state, kind.id()))
                .toList();
    }

    /**
     * A queued "random" entry stays valid while at least one non-boss kind remains enabled; any
     * other name is checked directly.
     */
    public static boolean queuedEnabled(CompoundTag state, String kind) {
        return kind.equals("random") ? !available(state, false).isEmpty() : enabled(state, kind);
    }

    public static void requireEnabled(ServerLevel level, String feature) {
        if (!enabled(MapSavedData.get(level).fields(KEY), feature))
            throw new IllegalStateException(feature + " is disabled. Use /left2mine director enable " + feature + " first.");
    }

    public static void set(ServerLevel level, String feature, boolean enabled) {
        MapSavedData.get(level).edit(state -> set(state, feature, enabled));
    }

    /**
     * The name is checked before anything is written, so an unknown name throws and leaves the
     * state unchanged; only "horde" or a SpecialKind id is accepted.
     */
    static void set(CompoundTag state, String feature, boolean enabled) {
        if (!feature.equals("horde") && Arrays.stream(SpecialKind.values()).noneMatch(kind -> kind.id().equals(feature)))
            throw new IllegalArgumentException("Unknown director feature: " + feature);
        CompoundTag disabled = state.getCompound(KEY);
        if (enabled) disabled.remove(feature); else disabled.putBoolean(feature, true);
        // Putting the compound back stores it even when KEY was absent before this call.
        state.put(KEY, disabled);
        // Enabling a feature only removes its flag; none of the cleanup below runs.
        if (enabled) return;

        if (feature.equals("horde")) {
            state.putBoolean("readyToPanic", false);
            state.putLong("panicWarnTime", 0L);
            state.remove("automaticHordeWarning");
            state.putInt("lurkingCount", 0);
            return;
        }
        ListTag queue = state.getList("lurkingSpecialList", Tag.TAG_COMPOUND);
        // Drops each queued entry whose kind is now disabled. This also drops "random" entries
        // once no non-boss kind is left.
        queue.removeIf(entry -> !queuedEnabled(state, ((CompoundTag) entry).getString("name")));
        state.put("lurkingSpecialList", queue);
        // Once no non-boss kind is enabled, any special that is ready or part of a burst is
        // cancelled.
        if (available(state, false).isEmpty()) {
            state.putBoolean("readyToSpecial", false);
            SpecialDirector.clearBurst(state);
        }
        if (feature.equals(state.getString("forcedBossKind"))) {
            state.remove("forcedBossKind");
            state.remove("manualBossRequest");
            state.putBoolean("readyToBoss", false);
        }
        // Runs after the forced-kind check above, so disabling the last boss kind clears boss
        // requests even when that kind was not forced.
        if (available(state, true).isEmpty()) {
            state.putBoolean("readyToBoss", false);
            state.remove("manualBossRequest");
            state.remove("forcedBossKind");
        }
    }

    private DirectorFeatures() {}
}
