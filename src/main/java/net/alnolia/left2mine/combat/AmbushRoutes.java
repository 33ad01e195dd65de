/*
 * Tracks, for each server level, which zombie-spawn map nodes the survivors have already seen, and
 * ranks the unseen ones as ambush or spawn spots around players. survey() caches the merged node
 * list from the map's saved data. It rebuilds that list and clears the motion history whenever the
 * saved generation changes. observe() runs at most once per 10 ticks: it records each survivor's
 * displacement and checks a round-robin slice of nearby nodes for line of sight. predict() and
 * spawnSites() call observe() first, then keep unseen spawn nodes that score() finds ahead of a
 * player.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.MapRuntime;

public final class AmbushRoutes {
    /**
     * Tag key holding the generation in which a node was seen; a node counts as seen only while
     * that value equals the current generation, so a new generation resets every node without
     * rewriting tags.
     */
    private static final String SEEN = "ambushSeenGeneration";
    /**
     * movement is the displacement between two samples taken about 10 ticks apart, not a per-tick
     * velocity.
     */
    private record Motion(Vec3 position, Vec3 movement) {}
    public record SpawnSite(BlockPos node, ServerPlayer target, double score) {}
    public record Prediction(BlockPos node, Vec3 intercept) {}
    private static final Map<ServerLevel, Survey> SURVEYS = new WeakHashMap<>();
    private static final class Survey {
        /**
         * generation starts at Long.MIN_VALUE so the first survey() call rebuilds, unless the
         * saved generation is that exact value.
         */
        long generation = Long.MIN_VALUE, nextObserve;
        /**
         * cursor only ever grows; Math.floorMod in observe keeps the index inside the list even
         * after it overflows to negative values.
         */
        int cursor;
        java.util.List<BlockPos> nodes = java.util.List.of();
        final Map<UUID, Motion> movement = new HashMap<>();
    }

    private static Survey survey(ServerLevel level) {
        MapSavedData data = MapSavedData.get(level);
        Survey survey = SURVEYS.computeIfAbsent(level, ignored -> new Survey());
        if (survey.generation != data.generation()) {
            survey.generation = data.generation();
            survey.nextObserve = 0L;
            survey.cursor = 0;
            survey.movement.clear();
            // The LinkedHashSet drops nodes listed in both sources while keeping a stable order,
            // which the round-robin cursor relies on.
            LinkedHashSet<BlockPos> nodes = new LinkedHashSet<>(data.positions("sessionNodes"));
            nodes.addAll(data.positions("activeList"));
            survey.nodes = java.util.List.copyOf(nodes);
        }
        return survey;
    }

    public static boolean seen(ServerLevel level, MapBlockEntity node) {
        return node.has(SEEN) && node.number(SEEN) == MapSavedData.get(level).generation();
    }

    public static void markSeen(ServerLevel level, MapBlockEntity node) {
        if (!seen(level, node)) node.edit(t -> t.putLong(SEEN, MapSavedData.get(level).generation()));
    }

    public static void observe(ServerLevel level) {
        Survey survey = survey(level);
        long now = level.getGameTime();
        if (now < survey.nextObserve) return;
        survey.nextObserve = now + 10;
        java.util.List<LivingEntity> team = SurvivorActor.team(level).stream()
            .filter(SurvivorActor::valid).limit(8).toList();
        // Survivors who left the team lose their sample, so if they come back their first movement
        // is zero rather than a jump across the map.
        survey.movement.keySet().removeIf(id -> team.stream().noneMatch(p -> p.getUUID().equals(id)));
        for (LivingEntity player : team) {
            Motion old = survey.movement.get(player.getUUID());
            // Example: a survivor sampled at (0,64,0) and then at (2,64,1) gets movement (2,0,1).
            survey.movement.put(player.getUUID(), new Motion(player.position(),
                old == null ? Vec3.ZERO : player.position().subtract(old.position())));
        }
        // 2500.0 is 50 squared, so only loaded nodes within 50 blocks of some survivor are
        // checked.
        java.util.List<BlockPos> nearby = survey.nodes.stream()
            .filter(level::hasChunkAt)
            .filter(pos -> team.stream().anyMatch(p -> p.distanceToSqr(pos.getCenter()) < 2500.0)).toList();
        if (nearby.isEmpty()) return;
        // At most 32 nodes are tested per call, resuming from the stored cursor; with 80 nearby
        // nodes, each call covers the next 32.
        for (int tested = 0, count = nearby.size(); tested < Math.min(32, count); tested++) {
            BlockPos pos = nearby.get(Math.floorMod(survey.cursor++, count));
            if (!(level.getBlockEntity(pos) instanceof MapBlockEntity node)
                || !MapRuntime.is(node.getBlockState(), "zombiespawn") || seen(level, node)) continue;
            if (team.stream().anyMatch(player -> visible(level, player, pos))) markSeen(level, node);
        }
    }

    private static boolean visible(ServerLevel level, LivingEntity player, BlockPos pos) {
        // The node is sampled at its base and 1.7 blocks up, so seeing either height marks it.
        for (double y : new double[]{0, 1.7}) {
            Vec3 target = pos.getBottomCenter().add(0, y, 0);
            if (CombatSight.chunksLoaded(level, player.getEyePosition(), target.add(.5, 0, .5))
                && CombatSight.chunksLoaded(level, player.getEyePosition(), target.add(-.5, 0, -.5))
                && CombatSight.visible(level, player.getEyePosition(), target, player)) return true;
        }
        return false;
    }

    /**
     * Returns a cost where lower is better and infinity means rejected; relative is node minus
     * player. With horizontal motion under 0.2 blocks per sample the cost is plain distance.
     * Otherwise nodes more than slightly behind (cosine below -0.2) are rejected, and the rest get
     * up to 12 extra. Example: 10 blocks straight ahead scores 10; 10 blocks sideways scores 20.
     */
    public static double score(Vec3 relative, Vec3 motion) {
        double horizontal = relative.horizontalDistance();
        if (horizontal < 4 || horizontal > 28 || Math.abs(relative.y) > 8) return Double.POSITIVE_INFINITY;
        if (motion.horizontalDistanceSqr() < .04) return horizontal;
        double ahead = relative.multiply(1, 0, 1).normalize().dot(motion.multiply(1, 0, 1).normalize());
        return ahead < -.2 ? Double.POSITIVE_INFINITY : horizontal + (1 - ahead) * 10;
    }

    public static Prediction predict(SpecialInfected mob, LivingEntity player, Vec3 motion) {
        ServerLevel level = (ServerLevel) mob.level();
        // No predictions outside a running game.
        if (!MapSavedData.get(level).inGame()) return null;
        observe(level);
        java.util.List<LivingEntity> team = SurvivorActor.team(level).stream()
            .filter(SurvivorActor::valid).limit(8).toList();
        // Keeps loaded, unseen spawn nodes with a finite score that lie within 32 blocks of the
        // mob (1024 is 32 squared), then keeps the 16 best-scoring.
        java.util.List<BlockPos> candidates = survey(level).nodes.stream()
            .filter(level::hasChunkAt)
            .filter(pos -> Double.isFinite(score(pos.getBottomCenter().subtract(player.position()), motion)))
            .filter(pos -> mob.distanceToSqr(pos.getCenter()) < 1024)
            .filter(pos -> level.getBlockEntity(pos) instanceof MapBlockEntity node
                && MapRuntime.is(node.getBlockState(), "zombiespawn") && !seen(level, node))
            .sorted(Comparator.comparingDouble(pos -> score(pos.getBottomCenter().subtract(player.position()), motion)))
            .limit(16).toList();
        int paths = 0;
        for (BlockPos pos : candidates) {
            if (!(level.getBlockEntity(pos) instanceof MapBlockEntity node)
                || !MapRuntime.is(node.getBlockState(), "zombiespawn") || seen(level, node)) continue;
            // Visible nodes are marked seen and skipped without using up the path budget.
            if (team.stream().anyMatch(p -> visible(level, p, pos))) { markSeen(level, node); continue; }
            // Only two route searches are allowed per call; a third candidate needing one ends the
            // call with no prediction.
            if (++paths > 2) return null;
            var result = InfectedPaths.survivorRoute(level, player.blockPosition(), pos);
            if (!result.reaches()) continue;
            var path = result.path();
            // The intercept is the ninth node of the survivor's route, or its last node when the
            // route is shorter, centred on the block in x and z.
            var interceptNode = path.getNode(Math.min(8, path.getNodeCount() - 1));
            return new Prediction(pos, new Vec3(interceptNode.x + .5, interceptNode.y, interceptNode.z + .5));
        }
        return null;
    }

    public static java.util.List<SpawnSite> spawnSites(ServerLevel level, java.util.List<ServerPlayer> players) {
        observe(level);
        Survey survey = survey(level);
        java.util.List<LivingEntity> team = SurvivorActor.team(level).stream().filter(SurvivorActor::valid).toList();
        ArrayList<SpawnSite> sites = new ArrayList<>();
        for (BlockPos pos : survey.nodes) {
            // Nodes within 8 blocks of any survivor (64 is 8 squared) are skipped; this team list,
            // unlike observe's, has no cap of 8.
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof MapBlockEntity node)
                || !MapRuntime.is(node.getBlockState(), "zombiespawn") || seen(level, node)
                || team.stream().anyMatch(player -> player.distanceToSqr(pos.getCenter()) < 64)) continue;
            ServerPlayer best = null;
            double score = Double.POSITIVE_INFINITY;
            for (ServerPlayer player : players) {
                Motion motion = survey.movement.get(player.getUUID());
                double candidate = score(pos.getBottomCenter().subtract(player.position()),
                    motion == null ? Vec3.ZERO : motion.movement());
                // The strict comparison means a node whose scores are infinite for every player,
                // or a call with no players, leaves best null and the node is dropped.
                if (candidate < score) { score = candidate; best = player; }
            }
            if (best != null) sites.add(new SpawnSite(pos, best, score));
        }
        // Visibility is tested only on the 16 best sites, so fewer than 16 can come back even when
        // more candidates existed.
        return sites.stream().sorted(Comparator.comparingDouble(SpawnSite::score)).limit(16)
            .filter(site -> team.stream().noneMatch(player -> visible(level, player, site.node()))).toList();
    }

    public static void clear(ServerLevel level) { SURVEYS.remove(level); }
    private AmbushRoutes() {}
}
