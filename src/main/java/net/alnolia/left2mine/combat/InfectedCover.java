/*
 * Lets a special infected find nearby standing spots hidden from survivors. refresh rebuilds the
 * observer list and clears cached exposure, at most once every 10 ticks. cost checks sight lines
 * from each observer to a position and caches 0 for hidden or 12 for seen. candidate probes for
 * ground under a point and keeps it if the mob fits there, the spot is free of hazards, and its
 * cost is 0. Sight checks are capped per level per tick by a budget shared across mobs.
 */
package net.alnolia.left2mine.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.session.MapRuntime;

final class InfectedCover {
    private final SpecialInfected mob;
    private long exposureAt = -1;
    private List<LivingEntity> observers = List.of();
    private final Map<BlockPos, Double> exposure = new HashMap<>();
    /**
     * Weak keys let a level that is no longer referenced drop its budget entry.
     */
    private final static java.util.Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * tick is the game tick the count belongs to, and used is the number of check units spent in
     * it.
     */
    private static final class Budget { long tick = -1; int used; }

    InfectedCover(SpecialInfected mob) { this.mob = mob; }

    /**
     * Setting exposureAt to -1 makes the next refresh rebuild at once.
     */
    void reset() {
        exposure.clear();
        exposureAt = -1;
    }

    void refresh(long now) {
        if (exposureAt >= 0 && now - exposureAt < 10) return;
        exposureAt = now;
        exposure.clear();
        // Keeps at most 8 valid survivors within 48 blocks, since 2304 is 48 squared.
        observers = SurvivorActor.team((ServerLevel) mob.level()).stream()
            .filter(SurvivorActor::valid)
            .filter(player -> player.distanceToSqr(mob) < 2304)
            .limit(8).toList();
    }

    double cost(BlockPos pos) {
        Double known = exposure.get(pos);
        if (known != null) return known;
        ServerLevel level = (ServerLevel) mob.level();
        Budget budget = BUDGETS.computeIfAbsent(level, k -> new Budget());
        long now = level.getGameTime();
        if (budget.tick != now) { budget.tick = now; budget.used = 0; }
        // Once the level's 256 units for this tick are spent, or this mob has cached 512
        // positions, the spot counts as exposed without being cached. At 2 units per observer, 8
        // observers cost 16 per position, so about 16 new positions fit per tick.
        if (budget.used >= 256 || exposure.size() >= 512) return 12;
        Vec3 center = pos.getBottomCenter();
        double cost = 0;
        // Sight is tested at 0.5 above the floor and at the higher of eye height or just below the
        // body top.
        double height = Math.max(mob.getEyeHeight(), InfectedHitboxes.body(mob).maxY - mob.getY() - .1);
        for (LivingEntity observer : observers) {
            // Running out mid-loop marks the spot exposed, and that result stays cached until the
            // next refresh.
            if (budget.used >= 256) { cost = 12; break; }
            budget.used += 2;
            if (CombatSight.visible(level, observer.getEyePosition(), center.add(0, .5, 0), observer)
                || CombatSight.visible(level, observer.getEyePosition(), center.add(0, height, 0), observer)) {
                cost = 12; break;
            }
        }
        exposure.put(pos.immutable(), cost);
        return cost;
    }

    void candidate(Vec3 center, List<Vec3> result) {
        // Only points between 1.5 and 24 blocks away (2.25 and 576 squared) with loaded chunks
        // around them are probed.
        if (mob.distanceToSqr(center) > 576
            || mob.distanceToSqr(center) < 2.25
            || !CombatSight.chunksLoaded(mob.level(),
            center.add(-16, 4, -16), center.add(16, -5, 16))) return;
        // A ray from 3 above to 4 below finds the floor. Fluids stop it too, but the fluid test
        // below rejects such spots.
        BlockHitResult ground = mob.level().clip(new ClipContext(
            center.add(0, 3, 0), center.add(0, -4, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mob));
        if (ground.getType() == HitResult.Type.MISS) return;
        // The spot is lifted 0.01 so the moved bounding box sits just above the floor.
        Vec3 at = ground.getLocation().add(0, .01, 0);
        BlockPos pos = BlockPos.containing(at);
        AABB box = mob.getBoundingBox().move(at.subtract(mob.position()));
        BlockState supportState = mob.level().getBlockState(pos.below());
        BlockState footState = mob.level().getBlockState(pos);
        // cost runs last, so sight checks are spent only on spots that pass the border, collision,
        // fluid, hazard and marker tests.
        if (mob.level().getWorldBorder().isWithinBounds(box) && mob.level().noCollision(mob, box)
            && mob.level().getFluidState(pos).isEmpty()
            && !supportState.is(Blocks.MAGMA_BLOCK) && !footState.is(Blocks.FIRE)
            && !footState.is(Blocks.SOUL_FIRE)
            && !MapRuntime.is(footState, "molotovfire")
            && !MapRuntime.is(footState, "nopath")
            && !MapRuntime.is(supportState, "nopath")
            && cost(pos) <= 0) result.add(at);
    }

}
