/*
 * Decides whether a mob can melee a target standing just across a single low fence or closed fence
 * gate, and where the mob should stand to do it. approach checks the mob and target first, then
 * casts a ray from 0.75 above the mob's feet to the same height on the target. The first thing the
 * ray hits must be a side face of such a fence, and an eye-to-eye ray that ignores those fences
 * must also reach the target. It then picks a standing point just off that face and checks reach,
 * a clear path and solid floor along the way, returning null on any failure.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.session.MapRuntime;

/* Lets mobs strike targets across single low fences and closed fence gates. */
final class FenceMelee {
    /**
     * Any block in the fences tag counts, but a fence gate only counts while closed, because an
     * open gate does not block movement.
     */
    private static boolean fence(BlockState state) {
        return state.is(BlockTags.FENCES)
                || state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN);
    }

    /**
     * Both entities' feet must be within 0.51 of the block's Y, so the fence stands at their own
     * level, and the block above must not be another fence or closed gate, so a stacked fence
     * never counts as low.
     */
    private static boolean low(Mob mob, LivingEntity target, BlockPos pos) {
        return Math.abs(mob.getY() - pos.getY()) <= .51
                && Math.abs(target.getY() - pos.getY()) <= .51
                && !fence(mob.level().getBlockState(pos.above()));
    }

    /**
     * The anonymous ClipContext gives low fences an empty shape and keeps every other block's
     * collision shape, so the result is MISS only when nothing but such fences lies between the
     * two eyes.
     */
    static boolean clear(Mob mob, LivingEntity target) {
        return mob.level().clip(new ClipContext(mob.getEyePosition(), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter blocks, BlockPos pos) {
                return fence(state) && low(mob, target, pos)
                        ? Shapes.empty() : state.getCollisionShape(blocks, pos);
            }
        }).getType() == HitResult.Type.MISS;
    }

    static Vec3 approach(Mob mob) {
        LivingEntity target = mob.getTarget();
        // The squared distance limit of 9 keeps the target within 3 blocks, and feet more than 0.5
        // apart in height are rejected; a CommonInfected also needs pressuring to be true.
        if (target == null || !target.isAlive() || !mob.onGround() || mob.isOnFire() || mob.isInWater()
                || mob.onClimbable() || target.onClimbable() || mob.distanceToSqr(target) > 9.0
                || Math.abs(mob.getY() - target.getY()) > .5
                || mob instanceof CommonInfected common && !common.pressuring(target)) return null;
        Level level = mob.level();
        BlockHitResult hit = CombatSight.clipAttack(level,
                mob.position().add(0, .75, 0), target.position().add(0, .75, 0), mob);
        // A vertical face means the ray struck the top or bottom of the block rather than its
        // side, so those hits are rejected.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection().getAxis().isVertical()
                || !fence(level.getBlockState(hit.getBlockPos())) || !low(mob, target, hit.getBlockPos())
                || !mob.getSensing().hasLineOfSight(target) || !clear(mob, target)) return null;
        Vec3i normal = hit.getDirection().getNormal();
        // Half the mob's width plus a small margin keeps its box just clear of the face: a
        // 0.6-wide mob stands 0.34 from it.
        double gap = mob.getBbWidth() / 2 + .04;
        // The hit face's normal points back toward where the ray started, so the end point lies on
        // the mob's side of the fence, at the mob's current height.
        Vec3 end = new Vec3(hit.getLocation().x + normal.getX() * gap, mob.getY(),
                hit.getLocation().z + normal.getZ() * gap);
        double reach = mob instanceof SpecialInfected special
                ? special.meleeReachSqr(target) : CommonInfected.punchReachSqr(target);
        // reach is already squared, so it is compared with the squared distance from the end point
        // to the target's feet.
        if (end.distanceToSqr(target.position()) > reach
                || !CommonClimbing.clear(level, mob, mob.position(), end)) return null;
        // Four samples per block, never fewer than one step: a 1.2-block move gives ceil(4.8) = 5
        // steps and 6 sampled points, both ends included.
        int steps = Math.max(1, (int) Math.ceil(mob.position().distanceTo(end) * 4));
        for (int i = 0; i <= steps; i++) {
            BlockPos floor = BlockPos.containing(mob.position().lerp(end, i / (double) steps)
                    .add(0, -.02, 0));
            BlockState state = level.getBlockState(floor);
            // Every sampled floor block must have a full collision cube and must not be flagged
            // "nopath" by MapRuntime, or the move is refused.
            if (MapRuntime.is(state, "nopath") || !state.isCollisionShapeFullBlock(level, floor)) return null;
        }
        return end;
    }

    private FenceMelee() {}
}
