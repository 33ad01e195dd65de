/*
 * Plans climb routes for infected mobs and checks that they can be travelled. There are one-block
 * moves between climbable blocks, steps off a climbable onto nearby floor, climbs up a solid wall
 * to a top or to a side column, and climbs toward a target standing exposed on a block. Each Route
 * pairs block endpoints with an approach point and a landing point. Every candidate is filtered by
 * forbidden and must pass the clear sweep of the mob's box. walkingGoals uses exposedTarget to add
 * standing spots near such a target that are within punch reach and in line of sight.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.session.MapRuntime;

/** Climbing route geometry shared by infected movement. */
public final class CommonClimbing {
    /** Maximum number of blocks scanned upward when looking for a climb. */
    public static final int SEARCH_HEIGHT = 64;
    /** Top block of a climb and the direction faced while climbing. */
    public record Entry(BlockPos top, Direction facing) {}

    /** A climb from {@code from} to {@code to}: {@code approach} is where the
     * climb starts and {@code landing} where it ends.
     */
    public record Route(BlockPos from, BlockPos to, Vec3 approach, Vec3 landing, Direction facing,
            boolean attack, boolean exposed) {
        /**
         * Builds an ordinary climb: attack and exposed are both false.
         */
        public Route(BlockPos from, BlockPos to, Vec3 approach, Vec3 landing, Direction facing) {
            this(from, to, approach, landing, facing, false, false);
        }

        /**
         * Uses the destination block as the climb top. For wall climbs from find, this is the
         * block above the wall.
         */
        public Entry entry() {
            return new Entry(to, facing);
        }

        /**
         * True only when both ends share a column, as in climbableStep. Routes from find land on
         * the front column, so they are never vertical.
         */
        public boolean vertical() {
            return from.getX() == to.getX() && from.getZ() == to.getZ();
        }
    }

    /** Direction faced while gripping the climbable at {@code pos}, or null if
     * there is none. Vines use their first attached face, others fall back to north.
     */
    public static Direction climbableFacing(CollisionGetter world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // Forbidden blocks are rejected even when climbable; for example, a waterlogged ladder has
        // a non-empty fluid state.
        if (!state.is(BlockTags.CLIMBABLE) || forbidden(state)) return null;
        if (state.getBlock() instanceof LadderBlock) {
            // A ladder's FACING points away from the wall it hangs on, so the opposite direction
            // makes the mob face the wall.
            return state.getValue(LadderBlock.FACING).getOpposite();
        }
        if (state.getBlock() instanceof VineBlock) {
            // Faces are tried in the horizontal plane's order, and the first attached face wins. A
            // vine attached only upward falls through to north.
            for (Direction face : Direction.Plane.HORIZONTAL) {
                if (state.getValue(VineBlock.getPropertyForFace(face))) return face;
            }
        }
        return Direction.NORTH;
    }

    /** Offset from the block centre towards {@code facing} at which the mob
     * stands, reduced by any climbable shape protruding on that side.
     */
    private static double inset(CollisionGetter world, Mob mob, BlockPos pos, Direction facing) {
        // Base inset is half a block minus half the mob width minus a 0.04 margin. For width 0.6
        // this is 0.5 - 0.3 - 0.04 = 0.16, leaving the box 0.04 short of the block face.
        double inset = 0.5 - mob.getBbWidth() / 2 - 0.04;
        // Only a climbable gripped toward this same facing can stick out into the space on that
        // side.
        if (climbableFacing(world, pos) != facing) return inset;
        VoxelShape shape = world.getBlockState(pos).getCollisionShape(world, pos);
        if (shape.isEmpty()) return inset;
        // Depth of the shape measured from the block face on the facing side. A ladder 3/16 thick
        // gives 0.1875, so the inset becomes 0.16 - 0.1875 = -0.0275, which pulls the mob slightly
        // back past the centre.
        double protrusion = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 1 - shape.min(facing.getAxis())
                : shape.max(facing.getAxis());
        return inset - protrusion;
    }

    public static Vec3 climbablePosition(CollisionGetter world, Mob mob, BlockPos pos, Direction facing) {
        // The smaller inset of the feet and head blocks keeps the whole box clear of both
        // climbables. Y is the bottom of the block.
        double inset = Math.min(inset(world, mob, pos, facing), inset(world, mob, pos.above(), facing));
        return new Vec3(pos.getX() + 0.5 + facing.getStepX() * inset,
                pos.getY(), pos.getZ() + 0.5 + facing.getStepZ() * inset);
    }

    /** One-block vertical move between two climbable blocks. */
    public static Route climbableStep(CollisionGetter world, Mob mob, BlockPos from, BlockPos to) {
        // Accepts only a straight move one block up or down within one column.
        if (from.getX() != to.getX() || from.getZ() != to.getZ()
                || Math.abs(to.getY() - from.getY()) != 1) return null;
        Direction facing = climbableFacing(world, from);
        Direction nextFacing = climbableFacing(world, to);
        // The blocks above both ends must also pass the forbidden check, because the mob's head
        // occupies them.
        if (facing == null || nextFacing == null || forbidden(world.getBlockState(from.above()))
                || forbidden(world.getBlockState(to.above()))) return null;
        Vec3 approach = climbablePosition(world, mob, from, facing);
        Vec3 landing = climbablePosition(world, mob, to, nextFacing);
        // The two blocks may grip different faces, so approach and landing can differ sideways.
        // The sweep covers that shift.
        if (!clear(world, mob, approach, landing)) return null;
        // immutable() makes the route keep fixed positions even when the caller passes a mutable
        // BlockPos.
        return new Route(from.immutable(), to.immutable(), approach, landing, facing);
    }
    /** Step off a climbable block onto an adjacent floor at most one block higher. */
    public static Route climbableExit(CollisionGetter world, Mob mob, BlockPos from, BlockPos to) {
        Direction grip = climbableFacing(world, from);
        int dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        // Allows any of the eight horizontal neighbours, including diagonals, at the same level or
        // one higher. The target cell must not itself be climbable and its chunk must be loaded.
        if (grip == null || (dx == 0 && dz == 0) || Math.abs(dx) > 1 || Math.abs(dz) > 1
                || to.getY() < from.getY() || to.getY() > from.getY() + 1
                || climbableFacing(world, to) != null || !mob.level().hasChunkAt(to)) return null;
        // The block under the target cell must have a collision shape to stand on.
        if (forbidden(world.getBlockState(from))
                || forbidden(world.getBlockState(from.above()))
                || forbidden(world.getBlockState(to))
                || forbidden(world.getBlockState(to.above()))
                || forbidden(world.getBlockState(to.below()))
                || world.getBlockState(to.below()).getCollisionShape(world, to.below()).isEmpty()) return null;
        Vec3 approach = climbablePosition(world, mob, from, grip);
        double floor = WalkNodeEvaluator.getFloorLevel(world, to);
        // The floor may lie from just under the approach height to at most 1.125 above it. For
        // example, a full block under a cell one level up gives a floor 1.0 higher, which is
        // accepted.
        if (floor < approach.y - 0.002 || floor > approach.y + 1.125) return null;
        Vec3 raised = new Vec3(approach.x, floor, approach.z);
        Vec3 landing = new Vec3(to.getX() + 0.5, floor, to.getZ() + 0.5);
        // Two legs are swept: straight up in the approach column, then across to the centre of the
        // landing cell.
        if (!clear(world, mob, approach, raised) || !clear(world, mob, raised, landing)) return null;
        // For a diagonal exit, getNearest resolves (dx, dz) to one of the two axis directions.
        return new Route(from.immutable(), to.immutable(), approach, landing,
                Direction.getNearest(dx, 0.0F, dz));
    }
    /** Climb the solid wall in front of {@code from} up to the first top the
     * mob can stand on.
     */
    public static Route find(CollisionGetter world, Mob mob, BlockPos from, Direction facing) {
        BlockPos front = from.relative(facing);
        // Returns null when either chunk is unloaded, without reading blocks there.
        if (!mob.level().hasChunkAt(from) || !mob.level().hasChunkAt(front)) return null;
        BlockState obstacle = world.getBlockState(front);
        // The front must be a solid wall that is neither climbable nor forbidden.
        if (forbidden(obstacle) || obstacle.is(BlockTags.CLIMBABLE)
                || obstacle.getCollisionShape(world, front).isEmpty()) return null;
        if (forbidden(world.getBlockState(from.below())) || forbidden(world.getBlockState(from))) return null;
        double floor = WalkNodeEvaluator.getFloorLevel(world, from);
        boolean unsupported = world.getBlockState(from.below())
                .getCollisionShape(world, from.below()).isEmpty();
        // With no ground below, the mob must be on a climbable. The floor is then the bottom of
        // its block, so the climb starts from where it hangs.
        if (unsupported) {
            if (climbableFacing(world, from) == null) return null;
            floor = from.getY();
        }
        double inset = Math.min(inset(world, mob, from, facing),
                inset(world, mob, from.above(), facing));
        Vec3 approach = new Vec3(from.getX() + 0.5 + facing.getStepX() * inset,
                floor, from.getZ() + 0.5 + facing.getStepZ() * inset);
        // A zero-length sweep only checks that the box fits at the approach point.
        if (!clear(world, mob, approach, approach)) return null;

        // The scan stops SEARCH_HEIGHT blocks up or two blocks below the build limit, whichever is
        // lower, so the top and the block above it stay in range.
        int highest = Math.min(from.getY() + SEARCH_HEIGHT,
                mob.level().getMaxBuildHeight() - 2);
        for (int y = from.getY(); y < highest; y++) {
            BlockPos wall = new BlockPos(front.getX(), y, front.getZ());
            BlockState state = world.getBlockState(wall);
            // A forbidden block in the wall or in the mob's own column aborts the whole search,
            // not just this level.
            if (forbidden(state)
                    || forbidden(world.getBlockState(new BlockPos(from.getX(), y, from.getZ())))) return null;
            BlockPos beside = new BlockPos(from.getX(), y + 1, from.getZ());
            // The inset only shrinks as climbables appear higher in the mob's column, and the
            // approach is rebuilt so the full vertical sweep fits.
            inset = Math.min(inset, inset(world, mob, beside, facing));
            approach = new Vec3(from.getX() + 0.5 + facing.getStepX() * inset,
                    floor, from.getZ() + 0.5 + facing.getStepZ() * inset);
            VoxelShape shape = state.getCollisionShape(world, wall);
            // A gap in the wall ends the search; no top above it is tried.
            if (shape.isEmpty()) return null;
            BlockPos top = wall.above();
            if (forbidden(world.getBlockState(top)) || forbidden(world.getBlockState(top.above()))) return null;
        // A full block above means the wall continues, so the scan moves to the next level.
        if (world.getBlockState(top).isCollisionShapeFullBlock(world, top)) continue;

            double height = WalkNodeEvaluator.getFloorLevel(world, top);
            Vec3 landing = new Vec3(front.getX() + 0.5, height, front.getZ() + 0.5);
            Vec3 raised = new Vec3(approach.x, height, approach.z);
            // A blocked vertical leg returns null, since every higher top would need the same leg.
            if (!clear(world, mob, approach, raised)) return null;
            // Tops at most 1.125 above the floor are skipped unless the mob is on a climbable and
            // the top is more than 0.05 higher. For example, a slab top at floor + 0.5 is skipped
            // from the ground but accepted from a ladder.
            if (height - floor <= 1.125 && (height <= floor + 0.05 || climbableFacing(world, from) == null)) continue;
            if (forbidden(world.getBlockState(top)) || forbidden(world.getBlockState(top.above()))) return null;
            // When the sideways leg is blocked, higher levels are still tried.
            if (!clear(world, mob, raised, landing)) continue;
            return new Route(from.immutable(), top, approach, landing, facing);
        }
        return null;
    }

    /** The climb found by {@code find} plus climbs that land on the columns to
     * either side of the wall, at most one per side.
     */
    static List<Route> routes(CollisionGetter world, Mob mob, BlockPos from, Direction facing) {
        ArrayList<Route> routes = new ArrayList<>(3);
        // The straight-over climb, when found, always comes first in the list.
        Route over = find(world, mob, from, facing);
        if (over != null) routes.add(over);
        BlockPos front = from.relative(facing);
        // Side landings need loaded chunks and solid ground under the mob, so an unsupported start
        // gets at most the find result.
        if (!mob.level().hasChunkAt(from) || !mob.level().hasChunkAt(front)
                || forbidden(world.getBlockState(from))
                || forbidden(world.getBlockState(from.below()))
                || world.getBlockState(from.below())
                .getCollisionShape(world, from.below()).isEmpty()) return routes;
        double floor = WalkNodeEvaluator.getFloorLevel(world, from),
                offset = Math.min(inset(world, mob, from, facing), inset(world, mob, from.above(), facing));
        // The side columns sit next to the mob's own column, to the right and left of facing.
        Direction[] sides = {facing.getClockWise(), facing.getCounterClockWise()};
        boolean[] found = new boolean[sides.length];
        for (int y = from.getY(), highest = Math.min(from.getY() + SEARCH_HEIGHT,
                mob.level().getMaxBuildHeight() - 2); y < highest; y++) {
            BlockState state = world.getBlockState(front.atY(y));
            // A wall gap or a forbidden wall block stops the scan and keeps the routes found so
            // far.
            if (forbidden(state) || state.getCollisionShape(world, front.atY(y)).isEmpty()) break;
            offset = Math.min(offset, inset(world, mob, from.atY(y + 1), facing));
            Vec3 approach = new Vec3(from.getX() + 0.5 + facing.getStepX() * offset, floor,
                    from.getZ() + 0.5 + facing.getStepZ() * offset);
            for (int i = 0; i < sides.length; i++) {
                if (found[i]) continue;
                BlockPos to = from.relative(sides[i]).atY(y);
                // A candidate needs a loaded chunk, allowed solid support below, and a WALKABLE
                // path type.
                if (!mob.level().hasChunkAt(to) || forbidden(world.getBlockState(to.below()))
                    || world.getBlockState(to.below()).getCollisionShape(world, to.below()).isEmpty()
                    || WalkNodeEvaluator.getPathTypeStatic(mob, to) != PathType.WALKABLE) continue;
                // A pathfindable block on the side column: land on its rim if
                // possible, otherwise on top of its collision shape.
                double height = WalkNodeEvaluator.getFloorLevel(world, to);
                BlockState decoration = world.getBlockState(to);
                VoxelShape shape = decoration.getCollisionShape(world, to);
                if (!shape.isEmpty() && decoration.isPathfindable(PathComputationType.LAND)) {
                    double half = mob.getBbWidth() / 2;
                    // The rim is the point nearest the approach inside the cell widened by half
                    // the mob width less 0.08, so the box just overlaps the cell. For width 0.6
                    // and x = 10, x is clamped to [9.78, 11.22].
                    Vec3 rim = new Vec3(Mth.clamp(approach.x, to.getX() - half + 0.08,
                            to.getX() + 1 + half - 0.08), height, Mth.clamp(approach.z,
                            to.getZ() - half + 0.08, to.getZ() + 1 + half - 0.08));
                    Vec3 raised = new Vec3(approach.x, height, approach.z);
                    // Like the main wall climb, a landing counts only when it is more than 1.125
                    // above the floor.
                    if (height - floor > 1.125 && clear(world, mob, approach, raised)
                            && clear(world, mob, raised, rim)) {
                        routes.add(new Route(from.immutable(), to, approach, rim, facing));
                        found[i] = true;
                        continue;
                    }
                    // When the rim fails, the landing height is raised to the top of the block's
                    // collision shape if that is higher, and the mob lands at the cell centre
                    // instead.
                    height = Math.max(height, to.getY() + shape.max(Direction.Axis.Y));
                }
                // A landing that is too low leaves this side open, so a higher y can still produce
                // its route.
                if (height - floor <= 1.125) continue;
                Vec3 raised = new Vec3(approach.x, height, approach.z);
                Vec3 landing = new Vec3(to.getX() + 0.5, height, to.getZ() + 0.5);
                if (!clear(world, mob, approach, raised) || !clear(world, mob, raised, landing)) continue;
                routes.add(new Route(from.immutable(), to, approach, landing, facing));
                found[i] = true;
            }
            // Scanning stops once each side has one route.
            if (found[0] && found[1]) break;
        }
        return routes;
    }

    /** A target standing on a support block, with its position and eye
     * captured when the route was planned.
     */
    public record ExposedTarget(BlockPos support, BlockPos goal, Vec3 position, Vec3 eye) {}

    /** The mob's current target as an exposed target, or null if it is not one. */
    static ExposedTarget exposedTarget(Mob mob) {
        LivingEntity target = mob.getTarget();
        // Only a living target accepted by SurvivorActor.targetable is considered.
        if (target == null || !target.isAlive() || !SurvivorActor.targetable(target)) return null;
        BlockPos support = InfectedPaths.supportPosition(target);
        if (support == null) return null;
        // The spot centred on the support block, at the target's feet height.
        Vec3 position = new Vec3(support.getX() + 0.5, target.getY(), support.getZ() + 0.5);
        BlockPos goal = InfectedPaths.targetPosition(target);
        // Returns null when the goal differs from the support and the mob's box fits at that
        // centred spot. Otherwise the target is treated as exposed.
        if (!goal.equals(support) && clear(mob.level(), mob, position, position)) return null;
        // Position and eye are captured now, so later sight and landing checks use this snapshot.
        return new ExposedTarget(support, goal, target.position(),
                target.getEyePosition());
    }

    /** Adds standing spots around an exposed target that are within punch
     * reach and have a clear line of sight to it. */
    static Set<BlockPos> walkingGoals(Mob mob, Set<BlockPos> requested) {
        ExposedTarget target = exposedTarget(mob);
        // Only a request holding exactly the target's goal is widened; any other request is
        // returned as the same set.
        if (target == null || requested.size() != 1 || !requested.contains(target.goal()))
            return requested;
        HashSet<BlockPos> goals = new HashSet<>(requested);
        Level world = mob.level();
        LivingEntity survivor = mob.getTarget();
        // Tries 27 cells: one block around the cell above the support, and one level up or down.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos pos = target.support().above().offset(dx, dy, dz);
                if (!world.hasChunkAt(pos)
                        || forbidden(world.getBlockState(pos.below()))
                        || WalkNodeEvaluator.getPathTypeStatic(mob, pos) != PathType.WALKABLE) continue;
                Vec3 feet = new Vec3(pos.getX() + 0.5, WalkNodeEvaluator.getFloorLevel(world, pos),
                        pos.getZ() + 0.5);
                // The gap is how far the target's feet are above the mob's head, or how far the
                // mob's feet are above the target's box top, and 0 when the boxes overlap in
                // height. For example, target feet at 70 and mob feet at 67.5 with height 1.95
                // give 70 - 69.45 = 0.55.
                double gap = Math.max(0, Math.max(survivor.getY() - feet.y - mob.getBbHeight(),
                        feet.y - survivor.getBoundingBox().maxY));
                double distance = feet.subtract(target.position()).horizontalDistanceSqr()
                        + gap * gap;
                // Special infected also face a limit of (2 + target width) × 0.75, which is 1.95
                // for width 0.6. It is compared with the squared distance to the target's feet.
                if (distance > CommonInfected.punchReachSqr(survivor)
                        || !clear(world, mob, feet, feet)
                        || (mob instanceof SpecialInfected && feet.distanceToSqr(target.position())
                        > (2 + survivor.getBbWidth()) * 0.75)) continue;
                Vec3 eye = feet.add(0, mob.getEyeHeight(), 0);
                // The cell is added only when chunks are loaded and the clip from the mob's eye at
                // that spot to the captured target eye hits nothing.
                if (CombatSight.chunksLoaded(world, eye, target.eye())
                        && CombatSight.clip(world, eye, target.eye(),
                        mob, false).getType() == HitResult.Type.MISS) goals.add(pos);
            }
        // When other spots were found, the support itself is no longer a goal.
        if (target.goal().equals(target.support()) && goals.size() > 1) {
            goals.remove(target.goal());
        }
        return goals;
    }

    /** Climb the wall in front of {@code from} up to an exposed target. */
    static Route approachExposedTarget(CollisionGetter world, Mob mob, BlockPos from,
            Direction facing, ExposedTarget target) {
        if (target == null) return null;
        BlockPos front = from.relative(facing);
        // The wall in front must be within one block of the target's support horizontally.
        if (Math.abs(front.getX() - target.support().getX()) > 1
                || Math.abs(front.getZ() - target.support().getZ()) > 1
                || !mob.level().hasChunkAt(from)
                || !mob.level().hasChunkAt(front)) return null;
        // The mob aims 0.65 below the target's feet. That height must be more than 1.125 above the
        // mob's block and within SEARCH_HEIGHT of it.
        double top = target.position().y - 0.65;
        if (top <= from.getY() + 1.125 || top - from.getY() > SEARCH_HEIGHT) return null;
        if (forbidden(world.getBlockState(from))
                || forbidden(world.getBlockState(from.below()))
                || world.getBlockState(from.below())
                .getCollisionShape(world, from.below()).isEmpty()) return null;
        double floor = WalkNodeEvaluator.getFloorLevel(world, from);
        // Uses the base inset with no climbable adjustment, since solid ground is required here.
        double inset = 0.5 - mob.getBbWidth() / 2 - 0.04;
        Vec3 approach = new Vec3(from.getX() + 0.5 + facing.getStepX() * inset,
                floor, from.getZ() + 0.5 + facing.getStepZ() * inset);
        Vec3 end = new Vec3(approach.x, top, approach.z);
        // The end of the climb must be within 1.15 blocks horizontally of the target.
        if (end.subtract(target.position()).horizontalDistanceSqr() > 1.15 * 1.15) return null;
        // Every wall block from the mob's level up to floor(top) must be solid and not forbidden.
        for (int y = from.getY(); y <= Mth.floor(top); y++) {
            BlockPos wall = new BlockPos(front.getX(), y, front.getZ());
            BlockState state = world.getBlockState(wall);
            if (forbidden(state) || state.getCollisionShape(world, wall).isEmpty()) return null;
        }
        if (forbidden(world.getBlockState(target.support().above()))
                || forbidden(world.getBlockState(target.support().above(2)))) return null;
        if (!clear(world, mob, approach, end)) return null;
        Vec3 eye = end.add(0, mob.getEyeHeight(), 0);
        // The target must be visible from the mob's eye at the end of the climb.
        if (!CombatSight.chunksLoaded(mob.level(), eye, target.eye())
                || CombatSight.clip(mob.level(), eye, target.eye(),
                mob, false).getType() != HitResult.Type.MISS) return null;
        double half = mob.getBbWidth() / 2;
        BlockPos support = target.support();
        // The landing is the target's position clamped into the support cell, widened by half the
        // mob width less 0.03.
        Vec3 landing = new Vec3(Mth.clamp(target.position().x, support.getX() - half + 0.03,
                support.getX() + 1 + half - 0.03), target.position().y,
                Mth.clamp(target.position().z, support.getZ() - half + 0.03,
                        support.getZ() + 1 + half - 0.03));
        Vec3 raised = new Vec3(approach.x, landing.y, approach.z);
        if (clear(world, mob, approach, raised) && clear(world, mob, raised, landing)) {
            // A full climb onto the support: exposed, and not an attack from the wall.
            return new Route(from.immutable(), target.goal(), approach, landing,
                    facing, false, true);
        }
        // The landing is blocked: climb to attack height and attack from the wall.
        return new Route(from.immutable(), target.goal(), approach, end,
                facing, true, true);
    }

    /**
     * Rejects cells holding any fluid, any door, or blocks carrying the map tags nopath, fakewall,
     * gamedoor or saferoomdoor.
     */
    private static boolean forbidden(BlockState state) {
        return !state.getFluidState().isEmpty() || state.getBlock() instanceof DoorBlock
                || MapRuntime.is(state, "nopath") || MapRuntime.is(state, "fakewall")
                || MapRuntime.is(state, "gamedoor") || MapRuntime.is(state, "saferoomdoor");
    }

    public static boolean clear(CollisionGetter world, Mob mob, Vec3 from, Vec3 to) {
        double half = mob.getBbWidth() / 2;
        // The box bottom is raised 0.002 so resting on a floor does not count as a hit. Expanding
        // it toward the move covers the whole sweep as one box.
        AABB box = new AABB(from.x - half, from.y + 0.002, from.z - half,
                from.x + half, from.y + mob.getBbHeight(), from.z + half)
                .expandTowards(to.subtract(from));
        // A sweep that leaves the world border fails.
        if (!mob.level().getWorldBorder().isWithinBounds(box)) return false;
        // The 1.0e-6 keeps a box ending exactly on a block boundary from reaching into the next
        // block. Cells tagged nopath fail even when they have no collision.
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX - 1.0e-6), Mth.floor(box.maxY - 1.0e-6), Mth.floor(box.maxZ - 1.0e-6))) {
            if (MapRuntime.is(world.getBlockState(pos), "nopath")) return false;
        }
        // Any non-empty collision shape inside the swept box fails the check.
        for (VoxelShape collision : world.getBlockCollisions(mob, box)) {
            if (!collision.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Holds only static helpers, so no instances are made.
     */
    private CommonClimbing() {}
}
