/*
 * Settles the loot spawned around one spawner block into a resting pile. settle gathers the
 * unplaced MapLoot entities whose authored origin matches, sorts them, and places them one at a
 * time; each result is added to a Placed list that later items use as support or obstacle. Each
 * item's pose and preferred spot come from a hash of its origin, item id and layout index, so a
 * given spawner always yields the same pile. findRest samples spiral points and keeps the lowest
 * fitting top; extra yaws, a tilted pose on stacks and findDrop serve as fallbacks. Items that fit
 * nowhere are discarded and counted in one warning.
 */
package net.alnolia.left2mine.combat;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.ragdoll.RagdollCollisions;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class LootPilePhysics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Sample points per spiral pass; the radius formulas divide by CANDIDATES - 1 and CANDIDATES -
     * 2, so it must stay above 2.
     */
    private static final int CANDIDATES = 40;
    /**
     * Angle step in radians between successive samples, which spreads points around the origin
     * instead of lining them up on a few rays.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653;
    public static void settle(ServerLevel level, BlockPos origin) {
        // A null origin returns without touching any entity.
        if (origin == null) return;
        List<MapLoot> loot = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            // Items with a negative authored layout are skipped, as are removed ones and ones from
            // other spawners.
            if (!(entity instanceof MapLoot item && !item.isRemoved() && item.authoredLayout() >= 0 && !item.placed() && origin.equals(item.authoredOrigin()))) continue;
            loot.add(item);
        }
        if (loot.isEmpty()) return;
        // Largest items are placed first so smaller ones can rest on top of them.
        loot.sort(Comparator.comparingDouble((MapLoot item) -> -shape(item.getItem()).volume()).thenComparingInt(MapLoot::authoredLayout));
        // Terrain is collected once for a box reaching 3 blocks past the spawner block, and every
        // candidate test below uses only this list.
        List<AABB> terrain = RagdollCollisions.in(level).boxes(new AABB(origin).inflate(3.0, 3.0, 3.0));
        List<Placed> placed = new ArrayList<>();
        int obstructed = 0;
        for (MapLoot item : loot) {
            Shape shape = shape(item.getItem());
            Pose rest = pose(item, false);
            Extents extents = extents(shape, rest);
            // Guns, melee weapons and chainsaws share this flag; it selects tighter sampling
            // around the centre and a looser overlap rule in findRest.
            boolean gun = item.getItem().getItem() instanceof GunItem || item.getItem().getItem() instanceof MeleeItem || item.getItem().getItem() instanceof ChainsawItem;
            boolean compactSupply = smallSupply(item.getItem());
            long seed = seed(item);
            double phase = unit(seed) * Math.PI * 2.0;
            // The square root spreads points evenly over the disc area; with unit = 0.25, sqrt
            // gives 0.5, so a compact supply prefers radius 0.08 + 0.14 = 0.22 and anything else
            // 0.10 + 0.25 = 0.35.
            double preferredRadius = compactSupply ? 0.08 + 0.28 * Math.sqrt(unit(mix(seed + 3L))) : 0.10 + 0.50 * Math.sqrt(unit(mix(seed + 3L)));
            double preferredX = origin.getX() + 0.5 + Math.cos(phase) * preferredRadius;
            double preferredZ = origin.getZ() + 0.5 + Math.sin(phase) * preferredRadius;
            Candidate best = findRest(terrain, placed, origin, item, extents, gun, compactSupply, phase, preferredRadius, preferredX, preferredZ);
            // The seeded yaw is tried first; only if it fits nowhere are yaws 0, 90, 180 and 270
            // tried, keeping the pitch and roll.
            for (int turn = 0; best == null && turn < 4; turn++) {
                rest = new Pose(turn * 90f, rest.pitch, rest.roll);
                extents = extents(shape, rest);
                best = findRest(terrain, placed, origin, item, extents, gun, compactSupply, phase, preferredRadius, preferredX, preferredZ);
            }
            // An item that ended up resting on another may lean instead; the tilted pose is kept
            // only if findRest also finds a spot for it.
            if (best != null && best.stacked && (gun || throwable(item.getItem()) || item.getItem().is(CombatContent.FIRST_AID.get()))) {
                Pose tilted = pose(item, true);
                Extents tiltedExtents = extents(shape, tilted);
                Candidate tiltedRest = findRest(terrain, placed, origin, item, tiltedExtents, gun, compactSupply, phase, preferredRadius, preferredX, preferredZ);
                if (tiltedRest != null) { rest = tilted; extents = tiltedExtents; best = tiltedRest; }
            }
            // Captured before the drop search, so an item placed by findDrop is not marked as on
            // the ground.
            boolean dropping = best == null;
            for (int dropTurn = 0; best == null && dropTurn < 4; dropTurn++) {
                // Drop poses are always flat, differing only in yaw.
                rest = new Pose(dropTurn * 90f, 0f, 0f);
                extents = extents(shape, rest);
                best = findDrop(terrain, placed, origin, extents, phase);
            }
            if (best == null) { item.discard(); obstructed++; continue; }
            item.setPos(best.x, best.base, best.z);
            item.setDeltaMovement(Vec3.ZERO);
            item.setOnGround(!dropping);
            item.rest(rest.yaw, rest.pitch, rest.roll);
            // An item set on top of another, or placed by findDrop (whose candidates are always
            // stacked), never bears load, so stacks stay two layers deep at most.
            placed.add(new Placed(best.x, best.base, best.z, extents, supportHeight(item.getItem(), shape, rest, extents), !best.stacked && loadBearingTop(item.getItem(), rest)));
        }
        if (obstructed > 0) LOGGER.warn("Item spawner at {} could not fit {} pickup(s) in nearby clear space", origin, obstructed);
    }
    /**
     * Runs a near pass and, only when that finds nothing, a wider pass with radii from 0.75 to
     * 1.5; the lowest score over all fitting samples wins.
     */
    private static Candidate findRest(List<AABB> terrain, List<Placed> placed, BlockPos origin, MapLoot item, Extents extents, boolean gun, boolean compactSupply, double phase, double preferredRadius, double preferredX, double preferredZ) {
        Candidate best = null;
        for (int pass = 0; pass < 2 && best == null; pass++)
        for (int candidate = 0; candidate < CANDIDATES; candidate++) {
            // Example for an ordinary item in pass 0 at candidate 20: sqrt(19 / 38) ≈ 0.707, so
            // radius ≈ 0.08 + 0.62 × 0.707 ≈ 0.52. Candidate 0 sits at the preferred radius, or
            // exactly at the centre for guns.
            double radius = pass == 1 ? 0.75 + 0.75 * Math.sqrt(candidate / (double) (CANDIDATES - 1)) : gun ? (candidate == 0 ? 0.0 : 0.12 + 0.34 * Math.sqrt((candidate - 1.0) / (CANDIDATES - 2.0))) : candidate == 0 ? preferredRadius : compactSupply ? 0.06 + 0.36 * Math.sqrt((candidate - 1.0) / (CANDIDATES - 2.0)) : 0.08 + 0.62 * Math.sqrt((candidate - 1.0) / (CANDIDATES - 2.0));
            // Guns shift the spiral by three steps per layout index, so several guns at one
            // spawner start at different angles.
            double angle = gun ? phase + (candidate + item.authoredLayout() * 3L) * GOLDEN_ANGLE : candidate == 0 ? phase : phase + candidate * GOLDEN_ANGLE;
            double x = origin.getX() + 0.5 + Math.cos(angle) * radius;
            double z = origin.getZ() + 0.5 + Math.sin(angle) * radius;
            // The base starts at the highest terrain top under the footprint and may rise onto
            // items below.
            double base = terrainSupport(terrain, origin, x, z, extents.x, extents.z);
            boolean blocked = false;
            boolean stacked = false;
            for (Placed other : placed) {
                // The contact margin shrinks the other item's footprint, so guns ignore overlaps
                // up to 0.10 inside its edges and other items up to 0.01.
                if (!overlap(x, z, extents, other, gun ? 0.10 : 0.01)) continue;
                // An overlap that disappears once the margin grows to 0.12 is only a shallow edge
                // overlap; rather than perch on an edge, the sample is rejected.
                if (!gun && !overlap(x, z, extents, other, 0.12)) { blocked = true; break; }
                // Deeper overlaps need a load-bearing top; otherwise the sample is rejected.
                if (!other.loadBearingTop) { blocked = true; break; }
                // When several items lie under the footprint, the base takes the highest of their
                // tops.
                if (other.top() > base + 1.0e-5) { base = other.top(); stacked = true; }
            }
            if (blocked) continue;
            // A small lift puts the item's box just above the surface it rests on.
            base += 0.003;
            AABB bounds = new AABB(x - extents.x, base, z - extents.z, x + extents.x, base + extents.y * 2.0, z + extents.z);
            // Rejects samples where the item would cut into terrain, such as a wall beside the
            // spot.
            if (terrain.stream().anyMatch(box -> box.intersects(bounds))) continue;
            // At 0.004 per block of distance, the preference only breaks near-ties: being 0.5
            // blocks from the preferred spot adds 0.002.
            double preference = Math.hypot(x - preferredX, z - preferredZ) * 0.004;
            // A lower resulting top scores better, so items settle into low spots before stacking
            // up.
            double score = base + extents.y * 2.0 + preference;
            if (best == null || score < best.score) best = new Candidate(x, base, z, score, stacked);
        }
        return best;
    }
    /**
     * Tries each sample point at every height it could rest on: half a block above the spawner
     * block's y, terrain tops under the footprint, and tops of placed items. Heights more than 2
     * blocks from the spawner's y are skipped; the score adds height offset to radius, so low,
     * central spots win.
     */
    private static Candidate findDrop(List<AABB> terrain, List<Placed> placed, BlockPos origin, Extents extents, double phase) {
        Candidate best = null;
        for (int candidate = 0; candidate < CANDIDATES; candidate++) {
            double radius = candidate == 0 ? 0.0 : 1.50 * Math.sqrt(candidate / (double) (CANDIDATES - 1));
            double angle = phase + candidate * GOLDEN_ANGLE;
            double x = origin.getX() + 0.5 + Math.cos(angle) * radius;
            double z = origin.getZ() + 0.5 + Math.sin(angle) * radius;
            // The set removes duplicate heights and visits them in ascending order; because only a
            // strictly lower score replaces the best, the lower height wins a tie.
            TreeSet<Double> heights = new TreeSet<>();
            heights.add(origin.getY() + 0.5);
            for (AABB box : terrain) if (x + extents.x > box.minX && x - extents.x < box.maxX && z + extents.z > box.minZ && z - extents.z < box.maxZ) heights.add(box.maxY);
            for (Placed other : placed) if (overlap(x, z, extents, other, 0.0)) heights.add(other.base + other.extent.y * 2.0);
            for (double height : heights) {
                if (height < origin.getY() - 2 || height > origin.getY() + 2) continue;
                double base = height + 0.003;
                AABB bounds = new AABB(x - extents.x, base, z - extents.z, x + extents.x, base + extents.y * 2.0, z + extents.z);
                if (terrain.stream().anyMatch(box -> box.intersects(bounds))) continue;
                boolean blocked = false;
                // Unlike findRest, any vertical overlap with a placed item blocks the spot; no
                // stacking margin applies here.
                for (Placed other : placed) if (overlap(x, z, extents, other, 0.0) && base < other.base + other.extent.y * 2.0 && base + extents.y * 2.0 > other.base) { blocked = true; break; }
                if (blocked) continue;
                double score = Math.abs(height - origin.getY()) + radius;
                if (best == null || score < best.score) best = new Candidate(x, base, z, score, true);
            }
        }
        return best;
    }
    /**
     * Largest half-size plus 0.10, at least 0.25; a pistol gives 0.214 + 0.10 ≈ 0.31.
     */
    public static float pickRadius(ItemStack stack) {
        Shape shape = shape(stack);
        return (float) Math.max(0.25, Math.max(shape.x, Math.max(shape.y, shape.z)) + 0.10);
    }
    /**
     * The pose is drawn from the item's seed: yaw anywhere in [-180, 180) and a choice from 0 to 5
     * that picks the resting orientation.
     */
    private static Pose pose(MapLoot item, boolean stacked) {
        long seed = seed(item);
        float yaw = (float) (unit(mix(seed + 1L)) * 360.0 - 180.0);
        int choice = (int) Math.floor(unit(mix(seed + 2L)) * 6.0);
        if (item.getItem().getItem() instanceof GunItem || item.getItem().getItem() instanceof MeleeItem || item.getItem().getItem() instanceof ChainsawItem) {
            // Choices 0 and 3 turn the weapon upside down; a stacked weapon also gets a small
            // signed pitch of 3–9 and roll of 4–11 degrees.
            float flip = (choice % 3) == 0 ? 180f : 0f;
            return stacked ? new Pose(yaw, signedAngle(seed + 4L, 3, 9), flip + signedAngle(seed + 5L, 4, 11)) : new Pose(yaw, 0f, flip);
        }
        if (item.getItem().is(CombatContent.ADRENALINE.get())) return new Pose(yaw, 0f, choice % 2 == 0 ? 0f : 180f);
        if (item.getItem().is(CombatContent.FIRST_AID.get())) {
            if (stacked) return new Pose(yaw, 0f, choice % 2 == 0 ? 180f : 0f);
            // First aid lies flat for choices 0 and 1, upside down for 2, on its end for 3 and 4,
            // and on its side for 5.
            return switch (choice) { case 0, 1, 2 -> new Pose(yaw, 0f, choice == 2 ? 180f : 0f); case 3, 4 -> new Pose(yaw, 90f, 0f); default -> new Pose(yaw, 0f, 90f); };
        }
        // A stacked throwable leans steeply, pitched 60 to 78 degrees either way.
        if (stacked && throwable(item.getItem())) return new Pose(yaw, signedAngle(seed + 4L, 60, 78), signedAngle(seed + 5L, 4, 10));
        // Other items lie flat for choices 0 to 2, pitched +90 for 3, -90 for 4, and rolled 90 for
        // 5.
        return choice < 3 ? new Pose(yaw, 0f, 0f) : choice < 5 ? new Pose(yaw, choice == 3 ? 90f : -90f, 0f) : new Pose(yaw, 0f, 90f);
    }
    /**
     * The magnitude is spread over [minimum, maximum) and a second hash picks the sign; with
     * bounds 3 and 9, a sample of 0.5 gives ±6.
     */
    private static float signedAngle(long seed, double minimum, double maximum) {
        double sample = unit(mix(seed));
        return (float) ((minimum + (maximum - minimum) * sample) * (unit(mix(seed + 31L)) < 0.5 ? -1 : 1));
    }
    private static boolean throwable(ItemStack stack) { return stack.getItem() instanceof GrenadeItem; }
    private static boolean smallSupply(ItemStack stack) {
        return throwable(stack) || stack.is(CombatContent.PILLS.get()) || stack.is(CombatContent.ADRENALINE.get());
    }
    /**
     * First aid bears load unless stood on end, throwables only when lying on a side (pitch or
     * roll of ±90), and every other item always bears load.
     */
    private static boolean loadBearingTop(ItemStack stack, Pose pose) {
        if (stack.is(CombatContent.FIRST_AID.get())) return Math.abs(pose.pitch - 90f) > 0.01;
        if (!throwable(stack)) return true;
        return Math.abs(Math.abs(pose.pitch) - 90f) < 0.01 || Math.abs(Math.abs(pose.roll) - 90f) < 0.01;
    }
    /**
     * Returns the full rotated height, so a placed item's top is its base plus twice extents.y.
     */
    private static double supportHeight(ItemStack stack, Shape shape, Pose pose, Extents extents) {
        if (stack.getItem() instanceof GunItem || stack.getItem() instanceof MeleeItem || stack.getItem() instanceof ChainsawItem)
            return extents.y * 2.0;
        return extents.y * 2.0;
    }
    private static double cardinalDelta(float angle) { double wrapped = Math.abs(angle % 180f); return Math.min(wrapped, 180.0 - wrapped); }
    public static ThrownBody.Profile bodyProfile(ItemStack stack) {
        // The thrown body takes its size from the same half-size table used for resting piles.
        Shape shape = shape(stack);
        return new ThrownBody.Profile(new Vec3(shape.x, shape.y, shape.z), Vec3.ZERO, 1.0f, 0.06, 0.96, 0.20);
    }
    // Half-size of each item's model box, in blocks.
    private static Shape shape(ItemStack stack) {
        if (stack.getItem() instanceof ChainsawItem) return new Shape(0.14358, 0.107825, 0.56515);
        // Melee weapons are matched by spec id, and unknown ids fall back to a generic blade box.
        if (stack.getItem() instanceof MeleeItem melee) return switch (melee.spec.id()) {
            case "katana" -> new Shape(0.042788, 0.032813, 0.574744);
            case "machete" -> new Shape(0.040583, 0.017247, 0.478407);
            case "fryingpan" -> new Shape(0.219975, 0.026250, 0.346763);
            case "electricguitar" -> new Shape(0.166688, 0.026198, 0.557157);
            case "baseball_bat" -> new Shape(0.053438, 0.053438, 0.403750);
            default -> new Shape(0.181250, 0.031250, 0.406250);
        };
        if (stack.getItem() instanceof GunItem gun) return switch (gun.spec) {
            case PISTOL, DUAL_PISTOL -> new Shape(0.138189079753, 0.042921875, 0.214084086118);
            case MAGNUM -> new Shape(0.168128, 0.055000, 0.288123);
            case AK47 -> new Shape(0.184862, 0.046278, 0.591680);
            case M16 -> new Shape(0.17737502, 0.07890625, 0.67207886);
            case COMBAT_RIFLE -> new Shape(0.230005, 0.071329, 0.625000);
            case HUNTING_RIFLE -> new Shape(0.161850, 0.042188, 0.687500);
            case SNIPER_RIFLE -> new Shape(0.169820, 0.051875, 0.687500);
            case GRENADE_LAUNCHER -> new Shape(0.134596, 0.049063, 0.687500);
            case M60 -> new Shape(0.143679, 0.099949, 0.687500);
            case SMG -> new Shape(0.25337687625, 0.079478, 0.4011103125);
            case SILENCED_SMG -> new Shape(0.242062500000, 0.068250, 0.400500);
            case PUMP_SHOTGUN, CHROME_SHOTGUN -> new Shape(0.139562500000, 0.043914062500, 0.602765625000);
            case AUTO_SHOTGUN -> new Shape(0.180270, 0.065835, 0.723330);
            case COMBAT_SHOTGUN -> new Shape(0.251048, 0.074700, 0.849337);
        };
        if (stack.is(CombatContent.FIRST_AID.get())) return new Shape(0.195875, 0.124219, 0.279219);
        if (stack.is(CombatContent.PILLS.get())) return new Shape(0.088829, 0.146094, 0.089532);
        if (stack.is(CombatContent.ADRENALINE.get())) return new Shape(0.279844, 0.056391, 0.044157);
        if (stack.is(CombatContent.PIPE_BOMB.get())) return new Shape(0.069700, 0.236701, 0.059700);
        if (stack.is(CombatContent.MOLOTOV.get())) return new Shape(0.077813, 0.233894, 0.069563);
        if (stack.is(CombatContent.BILE_BOMB.get())) return new Shape(0.087369, 0.223164, 0.082482);
        // Items not listed fall back to a quarter-block half-size cube.
        return new Shape(0.250000, 0.250000, 0.250000);
    }
    // Axis-aligned half-extents of the shape after rotating it by the pose.
    private static Extents extents(Shape shape, Pose pose) {
        // The yaw, pitch and roll rotations apply about Y, then X, then Z. Each world half-extent
        // sums the rotated local axes' components times their half-sizes; yaw 90 with half-sizes
        // (0.1, 0.05, 0.6) gives about (0.6, 0.05, 0.1).
        var rotation = new Quaternionf().rotateY((float) Math.toRadians(pose.yaw)).rotateX((float) Math.toRadians(pose.pitch)).rotateZ((float) Math.toRadians(pose.roll));
        var x = rotation.transform(new Vector3f(1f, 0f, 0f)); var y = rotation.transform(new Vector3f(0f, 1f, 0f)); var z = rotation.transform(new Vector3f(0f, 0f, 1f));
        return new Extents(Math.abs(x.x) * shape.x + Math.abs(y.x) * shape.y + Math.abs(z.x) * shape.z, Math.abs(x.y) * shape.x + Math.abs(y.y) * shape.y + Math.abs(z.y) * shape.z, Math.abs(x.z) * shape.x + Math.abs(y.z) * shape.y + Math.abs(z.z) * shape.z);
    }
    /**
     * Only boxes whose tops lie from 2 blocks below to just over 1 block above the spawner's y can
     * support; higher boxes are left to the intersection test. With no support, the spawner
     * block's own y is returned.
     */
    private static double terrainSupport(List<AABB> terrain, BlockPos origin, double x, double z, double halfX, double halfZ) {
        double support = Double.NEGATIVE_INFINITY;
        for (AABB box : terrain) if (box.maxY <= origin.getY() + 1.001 && box.maxY >= origin.getY() - 2 && x + halfX > box.minX && x - halfX < box.maxX && z + halfZ > box.minZ && z - halfZ < box.maxZ) support = Math.max(support, box.maxY);
        return Double.isFinite(support) ? support : origin.getY();
    }
    private static boolean overlap(double x, double z, Extents extent, Placed other, double contact) {
        // Edges that only touch do not count as overlap; with contact 0, this is a plain footprint
        // overlap test.
        return x + extent.x > other.x - other.extent.x + contact && x - extent.x < other.x + other.extent.x - contact && z + extent.z > other.z - other.extent.z + contact && z - extent.z < other.z + other.extent.z - contact;
    }
    private static long seed(MapLoot item) {
        // A null origin hashes as 0.
        long origin = item.authoredOrigin() == null ? 0 : item.authoredOrigin().asLong();
        long itemId = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).hashCode();
        // Combines origin, item registry key and layout index, so equal items at one spawner get
        // different seeds through their layout.
        return mix(origin ^ Long.rotateLeft(itemId, 21) ^ item.authoredLayout() * 0x9E3779B97F4A7C15L);
    }
    // SplitMix64 finalizer.
    private static long mix(long value) {
        // Callers add a small offset to the seed before mixing (1 yaw, 2 pose choice, 3 radius, 4
        // and 5 tilt) to draw unrelated values from one item.
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
    // Maps the top 53 bits to a double in [0, 1).
    private static double unit(long value) { return (value >>> 11) * 1.1102230246251565E-16; }
    private LootPilePhysics() {}
    private record Shape(double x, double y, double z) { double volume() { return x * y * z; } }
    private record Pose(float yaw, float pitch, float roll) {}
    private record Extents(double x, double y, double z) {}
    /**
     * Lower scores win; stacked is true when the item rests on another item, and for every
     * findDrop result.
     */
    private record Candidate(double x, double base, double z, double score, boolean stacked) {}
    /**
     * Height comes from supportHeight and feeds top(), which findRest stacks onto; findDrop
     * instead uses the doubled rotated half-height.
     */
    private record Placed(double x, double base, double z, Extents extent, double height, boolean loadBearingTop) {
        double top() { return base + height; }
    }
}
