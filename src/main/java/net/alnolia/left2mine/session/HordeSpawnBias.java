/*
 * Keeps a bounded list of block positions where zombie spawns were seen, stored in a CompoundTag
 * under SEEN_ZOMBIE_SPAWNS with a seenAt time, and uses it to weight random horde spawn picks.
 * record adds new positions, trail returns those older than the newest sighting time, and choose
 * weights each candidate by its squared distance to the nearest trail position.
 */
package net.alnolia.left2mine.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.alnolia.left2mine.map.MapSavedData;

/** Biases horde spawn choice toward positions where zombie spawns were seen. */
public final class HordeSpawnBias {
    public static final String SEEN_ZOMBIE_SPAWNS = "seenZombieSpawns";
    private static final int MAX_SIGHTINGS = 64;
    private static final double TRAIL_RADIUS_SQR = 32.0 * 32.0;

    /**
     * A position already stored is skipped, including one repeated within the same collection,
     * since earlier additions are checked too; every position added in one call gets the same
     * seenAt.
     */
    public static void record(
            CompoundTag state, Collection<BlockPos> seen, long now) {
        if (seen.isEmpty())
            return;
        ListTag sightings = state.getList(SEEN_ZOMBIE_SPAWNS, Tag.TAG_COMPOUND);
        for (BlockPos pos : seen) {
            boolean duplicate = false;
            for (Tag tag : sightings)
                if (MapSavedData.position((CompoundTag) tag, "").equals(pos)) {
                    duplicate = true;
                    break;
                }
            if (duplicate)
                continue;
            CompoundTag sighting = new CompoundTag();
            MapSavedData.putPosition(sighting, "", pos);
            sighting.putLong("seenAt", now);
            sightings.add(sighting);
            // With 64 stored, a 65th addition evicts index 0, the oldest entry.
            if (sightings.size() > MAX_SIGHTINGS)
                sightings.remove(0);
        }
        // Written back so a list that was not stored before becomes part of the state.
        state.put(SEEN_ZOMBIE_SPAWNS, sightings);
    }

    /** Sighted positions older than the most recent sighting time. */
    static List<BlockPos> trail(CompoundTag state) {
        // Since a whole record call shares one time, its whole batch is left out; an empty list or
        // one where all times match gives an empty trail.
        ListTag sightings = state.getList(SEEN_ZOMBIE_SPAWNS, Tag.TAG_COMPOUND);
        long latest = Long.MIN_VALUE;
        for (Tag tag : sightings)
            latest = Math.max(latest,
                    ((CompoundTag) tag).getLong("seenAt"));
        List<BlockPos> positions = new ArrayList<>();
        for (Tag tag : sightings) {
            CompoundTag sighting = (CompoundTag) tag;
            if (sighting.getLong("seenAt") < latest)
                positions.add(MapSavedData.position(sighting, ""));
        }
        return positions;
    }

    static BlockPos choose(
            List<BlockPos> candidates, List<BlockPos> trail,
            net.minecraft.util.RandomSource random) {
        // Empty candidates throw, since no uniform pick is possible.
        if (candidates.isEmpty())
            throw new IllegalArgumentException("No horde spawn candidates");
        // Three draws in four follow the trail; the rest pick uniformly.
        if (trail.isEmpty() || random.nextInt(4) == 0)
            return candidates.get(random.nextInt(candidates.size()));
        int[] weights = new int[candidates.size()];
        int total = 0;
        for (int i = 0; i < candidates.size(); i++) {
            // Starting just past the radius leaves a candidate weight 0 when no trail position is
            // within 32 blocks.
            double nearest = TRAIL_RADIUS_SQR + 1.0;
            for (BlockPos seed : trail)
                nearest = Math.min(
                        nearest, candidates.get(i).distSqr(seed));
            if (nearest <= TRAIL_RADIUS_SQR) {
                double ratio = 1.0 - nearest / TRAIL_RADIUS_SQR;
                // A seed at distance 0 gives weight 4, one at 16 blocks (256) gives 1 + (int) 2.25
                // = 3, and one at exactly 32 blocks gives 1.
                weights[i] = 1 + (int) (3.0 * ratio);
                total += weights[i];
            }
        }
        // No candidate lies near the trail, so the pick falls back to uniform.
        if (total == 0)
            return candidates.get(random.nextInt(candidates.size()));
        // With weights 4, 0, 1 and total 5, picks 0 to 3 return the first candidate and pick 4
        // returns the third; weight 0 can never make pick go negative.
        int pick = random.nextInt(total);
        for (int i = 0; i < candidates.size(); i++) {
            pick -= weights[i];
            if (pick < 0)
                return candidates.get(i);
        }
        // Reached only if total differed from the sum of weights.
        throw new IllegalStateException("Horde spawn weights did not select a node");
    }

    private HordeSpawnBias() {}
}
