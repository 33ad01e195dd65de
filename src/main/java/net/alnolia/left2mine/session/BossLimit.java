/*
 * Limits each boss kind to one spawn until reset, except in survival games, and plans which bosses
 * the automatic director may use and where. plan rolls a boss count from difficulty, stores it as
 * a bit mask and picks two sites from the given nodes. canSpawn and spawned read and set per-kind
 * flags in the same tag. reset clears the flags, the plan and the current sites but keeps the last
 * sites, so the next plan can avoid them.
 */
package net.alnolia.left2mine.session;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.map.MapSavedData;

final class BossLimit {
    static final String TANK = "tankSpawnedSinceCheckpoint", WITCH = "witchSpawnedSinceCheckpoint", AUTOMATIC_PLAN = "automaticBossPlan";
    /**
     * Bits of the automatic plan mask, so 3 allows both bosses and 0 allows neither.
     */
    private static final int TANK_BIT = 1, WITCH_BIT = 2;
    private static final int[] NONE_PERCENT = {30, 20, 10, 5}, BOTH_PERCENT = {10, 20, 40, 60};
    /**
     * FIRST and SECOND hold the current plan's sites; the LAST keys keep the previous plan's sites
     * and survive reset.
     */
    private static final String FIRST = "bossSiteFirst", SECOND = "bossSiteSecond";
    private static final String LAST_FIRST = "lastBossSiteFirst", LAST_SECOND = "lastBossSiteSecond";
    /**
     * Any boss kind other than TANK uses the witch flag; non-boss kinds and survival games always
     * pass.
     */
    static boolean canSpawn(CompoundTag s, SpecialKind kind) {
        return !kind.boss() || s.getBoolean("survivalInGame") || !s.getBoolean(kind == SpecialKind.TANK ? TANK : WITCH);
    }
    static List<SpecialKind> available(CompoundTag state) {
        return DirectorFeatures.available(state, true).stream().filter(kind -> canSpawn(state, kind)).toList();
    }
    /**
     * Without a stored plan every available kind passes; with one, only kinds whose bit is set
     * pass, and any kind other than TANK is tested against WITCH_BIT.
     */
    static List<SpecialKind> automaticAvailable(CompoundTag s) {
        if (!s.contains(AUTOMATIC_PLAN)) return available(s);
        int plan = s.getInt(AUTOMATIC_PLAN);
        return available(s).stream().filter(kind -> (plan & bit(kind)) != 0).toList();
    }
    static void spawned(CompoundTag s, SpecialKind kind) {
        if (kind.boss() && !s.getBoolean("survivalInGame"))
            s.putBoolean(kind == SpecialKind.TANK ? TANK : WITCH, true);
    }
    static void reset(CompoundTag s) {
        s.remove(TANK); s.remove(WITCH); s.remove(AUTOMATIC_PLAN); removeSite(s, FIRST); removeSite(s, SECOND);
    }
    static void plan(CompoundTag s, List<BlockPos> nodes, RandomSource r) {
        // In survival nothing is written. With no nodes a mask of 0 is still stored, and the
        // method returns before any sites are chosen.
        if (s.getBoolean("survivalInGame")) return;
        int count = nodes.isEmpty() ? 0 : plannedCount(s.getInt("difficulty"), r.nextInt(100));
        // Example: difficulty 3 with roll 65 gives count 2 and mask 3; count 1 picks tank or witch
        // with one coin flip.
        int mask = count == 2 ? 3 : count == 0 ? 0 : (r.nextBoolean() ? TANK_BIT : WITCH_BIT);
        s.putInt(AUTOMATIC_PLAN, mask);
        if (nodes.isEmpty()) return;
        // The first site avoids the previous first site; the second avoids this first site and the
        // previous second one. choose relaxes these rules when there are too few nodes.
        BlockPos first = choose(nodes, site(s, LAST_FIRST), null, r);
        BlockPos second = choose(nodes, first, site(s, LAST_SECOND), r);
        MapSavedData.putPosition(s, FIRST, first);
        MapSavedData.putPosition(s, SECOND, second);
        MapSavedData.putPosition(s, LAST_FIRST, first);
        MapSavedData.putPosition(s, LAST_SECOND, second);
    }
    static int spawnedCount(CompoundTag event) {
        return (event.getBoolean(TANK) ? 1 : 0) + (event.getBoolean(WITCH) ? 1 : 0);
    }
    /**
     * The first site applies until a boss has spawned, and the second after that; the result is
     * null when that site was never stored or was cleared.
     */
    static BlockPos plannedSite(CompoundTag event) {
        return site(event, spawnedCount(event) == 0 ? FIRST : SECOND);
    }
    static void replacePlannedSite(CompoundTag event, BlockPos position) {
        MapSavedData.putPosition(event, spawnedCount(event) == 0 ? FIRST : SECOND, position);
    }

    /**
     * Falls back from avoiding both positions, to avoiding only avoid, to all nodes, so with one
     * node both sites are the same; nodes must not be empty.
     */
    private static BlockPos choose(List<BlockPos> nodes, BlockPos avoid, BlockPos alsoAvoid, RandomSource r) {
        List<BlockPos> eligible = nodes.stream().filter(node -> !node.equals(avoid) && !node.equals(alsoAvoid)).toList();
        if (eligible.isEmpty()) eligible = nodes.stream().filter(node -> !node.equals(avoid)).toList();
        if (eligible.isEmpty()) eligible = nodes;
        return eligible.get(r.nextInt(eligible.size()));
    }
    /**
     * Rolls below the no-boss percentage give 0, rolls in the top both-percentage give 2, and the
     * rest give 1; at difficulty 4 that is 0-4, 5-39 and 40-99.
     */
    static int plannedCount(int difficulty, int roll) {
        int index = Math.clamp(difficulty, 1, 4) - 1;
        if (roll < NONE_PERCENT[index]) return 0;
        return roll >= 100 - BOTH_PERCENT[index] ? 2 : 1;
    }
    private static int bit(SpecialKind kind) { return kind == SpecialKind.TANK ? TANK_BIT : WITCH_BIT; }
    /**
     * A site counts as stored when its X entry exists.
     */
    private static BlockPos site(CompoundTag state, String key) {
        return state.contains(key + "X") ? MapSavedData.position(state, key) : null;
    }
    private static void removeSite(CompoundTag state, String key) {
        state.remove(key + "X"); state.remove(key + "Y"); state.remove(key + "Z");
    }
    private BossLimit() {}
}
