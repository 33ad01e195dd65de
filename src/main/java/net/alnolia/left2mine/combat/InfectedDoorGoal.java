/*
 * Lets a mob break a closed wooden door or fake wall between it and its target. canUse tries the
 * next two path nodes, then a ray from the mob's eyes to the target's eyes, and choose stores any
 * hit in door. tick runs every game tick: it counts ticks, shows crack progress and breaks the
 * block through DoorRestoration when time is up. stop clears the overlay and door.
 */
package net.alnolia.left2mine.combat;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.EventHooks;
import net.alnolia.left2mine.session.DoorRestoration;
import net.alnolia.left2mine.session.MapRuntime;

/** Breaks a closed wooden door or fake wall standing between the mob and its target. */
final class InfectedDoorGoal extends Goal {
    private final Mob mob;
    private BlockPos door;
    private int ticks;

    InfectedDoorGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    static boolean breakable(BlockState state) {
        return MapRuntime.is(state, "fakewall")
                || DoorRestoration.woodenDoor(state) && !state.getValue(DoorBlock.OPEN);
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() == null) return false;
        Path path = mob.getNavigation().getPath();
        if (path != null) {
            // At most two nodes are checked, starting at the next one: with next index 3 of 10
            // nodes, nodes 3 and 4 are tried, each with the block above it.
            for (int i = path.getNextNodeIndex();
                    i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 2); i++) {
                BlockPos pos = path.getNodePos(i);
                if (choose(pos) || choose(pos.above())) return true;
            }
        }
        BlockHitResult hit = mob.level().clip(new ClipContext(mob.getEyePosition(),
                mob.getTarget().getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.getType() == HitResult.Type.BLOCK && choose(hit.getBlockPos());
    }

    private boolean choose(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        if (!breakable(state)) return false;
        // Both door halves map to the lower half, so door holds one position per door. The fake
        // wall test comes first because only door states carry the HALF property.
        if (!MapRuntime.is(state, "fakewall") && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            pos = pos.below();
        }
        // Only blocks within two blocks horizontally are worth attacking.
        if (mob.distanceToSqr(pos.getX() + 0.5, mob.getY(), pos.getZ() + 0.5) >= 4.0) return false;
        // Event listeners may veto the mob destroying this block.
        if (!EventHooks.onEntityDestroyBlock(mob, pos, state)) return false;
        door = pos.immutable();
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The 9.0 squared limit is three blocks, wider than the two-block start check, so small
        // shoves during the attack do not end the goal.
        return door != null && mob.getTarget() != null
                && breakable(mob.level().getBlockState(door))
                && mob.distanceToSqr(door.getCenter()) < 9.0;
    }

    @Override
    public void start() {
        // Resetting ticks makes each attack start its crack progress from zero.
        ticks = 0;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (door == null || !(mob.level() instanceof ServerLevel level)
                || !breakable(level.getBlockState(door))) {
            return;
        }
        mob.getLookControl().setLookAt(door.getCenter());
        ticks++;
        // Every 20 ticks the mob swings and the level event plays, at ticks 20, 40, 60 and so on.
        if (ticks % 20 == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
            level.levelEvent(1019, door, 0);
        }
        // Break time in ticks is 1 for a boss special infected, 60 for other special infected and
        // 240 for any other mob.
        int breakTicks = mob instanceof SpecialInfected infected ? infected.kind.boss() ? 1 : 60 : 240;
        // The crack stage is ticks*10/breakTicks, capped at 9. With 240 break ticks, tick 120
        // shows stage 5; a boss reaches stage 9 on its first tick.
        level.destroyBlockProgress(mob.getId(), door, Math.min(9, ticks * 10 / breakTicks));
        // Fake walls are broken right away; doors wait until breakTicks have passed.
        if ((ticks >= breakTicks || MapRuntime.is(level.getBlockState(door), "fakewall"))
                && DoorRestoration.breakAt(level, door)) {
            level.levelEvent(1021, door, 0);
            // Calling stop here clears door, so the overlay is removed once and canContinueToUse
            // fails on the next check.
            stop();
        }
    }

    @Override
    public void stop() {
        if (door != null) mob.level().destroyBlockProgress(mob.getId(), door, -1);
        door = null;
    }
}
