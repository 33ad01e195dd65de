package net.alnolia.left2mine.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapBlockEntity;
import net.alnolia.left2mine.map.MapBlocks;
import net.alnolia.left2mine.map.MapSavedData;

/** Molotov fire placement, spread and burn damage. */
public final class MolotovFire {
	/** Places the first flame in the nearest free cell around the impact point that the impact can reach. */
	public static boolean igniteImpact(ServerLevel level, Vec3 impact, int reach) {
		// Impacts inside fluid or in unloaded chunks place no fire.
		BlockPos origin = BlockPos.containing(impact);
		if (!level.hasChunkAt(origin) || !level.getFluidState(origin).isEmpty()) return false;
		List<BlockPos> candidates = new ArrayList<>();
		for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -1; y <= 2; y++)
			candidates.add(origin.offset(x, y, z));
		// The 3x3x4 block of cells, from one below to two above the impact, is tried nearest-first
		// by the distance from its bottom centre to the impact.
		candidates.sort(Comparator.comparingDouble(candidate -> Vec3.atBottomCenterOf(candidate).distanceToSqr(impact)));
		/*A candidate is valid only when both legs of the path, across to its column and then to its floor, are clear*/
		Vec3 start = impact.add(0, 0.02, 0);
		for (BlockPos pos : candidates) {
			if (!canPlace(level, pos)) continue;
			Vec3 end = Vec3.atBottomCenterOf(pos).add(0, 0.05, 0);
			// The path goes horizontally at the higher of the two heights, then vertically, so
			// fire does not reach around a corner through a wall.
			Vec3 edge = new Vec3(end.x, Math.max(start.y, end.y), end.z);
			if (CombatSight.chunksLoaded(level, start, edge) && CombatSight.chunksLoaded(level, edge, end) && clearPlacement(level, start, edge)
					&& clearPlacement(level, edge, end) && level.setBlock(pos, MapBlocks.BY_NAME.get("molotovfire").get().defaultBlockState(), 3)) {
				// The reach is stored under "fireID"; tick reads it as the spread budget.
				if (level.getBlockEntity(pos) instanceof MapBlockEntity fire) fire.edit(data -> data.putInt("fireID", reach));
				return true;
			}
		}
		return false;
	}

	private static boolean clearPlacement(ServerLevel level, Vec3 start, Vec3 end) {
		return level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
				CollisionContext.empty())).getType() == HitResult.Type.MISS;
	}

	private static boolean canPlace(Level level, BlockPos pos) {
		// A NaN support height means the cell has no floor, so fire is not placed there.
		return level.hasChunkAt(pos) && level.isEmptyBlock(pos) && !Double.isNaN(supportY(level, pos));
	}

	/**
	 * Calculates the flame's bottom plane from the block below, or NaN when nothing supports it.
	 * Heights taken from a block's shape are capped at one block.
	 */
	private static double supportY(Level level, BlockPos pos) {
		BlockPos below = pos.below();
		if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !level.hasChunkAt(below)
				|| !level.getFluidState(pos).isEmpty() || !level.getFluidState(below).isEmpty()) return Double.NaN;
		BlockState covering = level.getBlockState(below);
		// Fire never rests on air or on another flame, so flames cannot stack.
		if (covering.isAir() || covering.is(MapBlocks.BY_NAME.get("molotovfire").get())) return Double.NaN;
		double groundY;
		VoxelShape collision = covering.getCollisionShape(level, below);
		// Tall collision shapes such as fences are capped so the floor stays within the block
		// below.
		if (!collision.isEmpty()) groundY = below.getY() + Math.min(1, collision.max(Direction.Axis.Y));
		else {
			/*A covering block without collision rests on the block beneath it*/
			BlockPos ground = below.below();
			if (!level.hasChunkAt(ground) || !level.getFluidState(ground).isEmpty()) return Double.NaN;
			VoxelShape floor = level.getBlockState(ground).getCollisionShape(level, ground);
			if (floor.isEmpty()) return Double.NaN;
			groundY = ground.getY() + Math.min(1, floor.max(Direction.Axis.Y));
		}
		VoxelShape surface = covering.getBlockSupportShape(level, below);
		// The result is the higher of the collision floor and the support shape.
		return surface.isEmpty() ? groundY : Math.max(groundY, below.getY() + Math.min(1, surface.max(Direction.Axis.Y)));
	}

	/** Returns the flame's floor, or the cell's own base when nothing supports it. */
	public static double surfaceY(Level level, BlockPos pos) {
		double surface = supportY(level, pos);
		return Double.isNaN(surface) ? pos.getY() : surface;
	}

	/** Places a flame in the first free, supported cell near the given position. */
	public static boolean ignite(ServerLevel level, BlockPos near, int reach) {
		// The same level is tried first, then one up, one down, two down and two up.
		for (int dy : new int[]{0, 1, -1, -2, 2}) {
			BlockPos pos = near.above(dy);
			if (!canPlace(level, pos) || !level.setBlock(pos, MapBlocks.BY_NAME.get("molotovfire").get().defaultBlockState(), 3)) continue;
			if (level.getBlockEntity(pos) instanceof MapBlockEntity fire) fire.edit(data -> data.putInt("fireID", reach));
			return true;
		}
		return false;
	}

	/** Simulates one flame: first tick spreads it, then it burns touching entities until it expires. */
	public static void tick(MapBlockEntity fire) {
		if (!(fire.getLevel() instanceof ServerLevel level) || fire.isRemoved()) return;
		MapSavedData data = MapSavedData.get(level);
		BlockPos pos = fire.getBlockPos();
		double surface = supportY(level, pos);
		// A flame whose support has gone is removed at once.
		if (Double.isNaN(surface)) {
			level.removeBlock(pos, false);
			return;
		}
		if (!fire.flag("init")) {
			// Flames placed without a stored reach spread four steps.
			int reach = fire.has("fireID") ? (int) fire.number("fireID") : 4;
			fire.edit(saved -> {
				saved.putBoolean("init", true);
				saved.putBoolean("seedSet", true);
				saved.putLong("seed", data.seed());
				// Lifetime is 250 to 299 ticks after the first tick.
				saved.putLong("timeToDisappear", level.getGameTime() + 250L + level.random.nextInt(50));
			});
			// Each new flame spreads with reach minus one, so spreading ends when reach reaches
			// zero.
			if (reach > 0) for (Direction side : Direction.Plane.HORIZONTAL) {
				BlockPos next = pos.relative(side);
				boolean occupied = false;
				for (int y = -2; y <= 1; y++) {
					BlockPos candidate = next.above(y);
					/*Skip a side that is unloaded, already burning or wet*/
					if (!level.hasChunkAt(candidate) || level.getBlockState(candidate).is(MapBlocks.BY_NAME.get("molotovfire").get())
							|| !level.getFluidState(candidate).isEmpty()) occupied = true;
				}
				if (!occupied) ignite(level, next, reach - 1);
			}
		}
		// The seed check removes flames left over from a different map session; saved data with a
		// changed seed clears them.
		if (fire.number("seed") != data.seed() || fire.number("timeToDisappear") <= level.getGameTime() || !level.getFluidState(pos).isEmpty()) {
			level.removeBlock(pos, false);
			return;
		}
		// Only the strip between the support surface and the cell base is burned, and only for
		// entities that lie wholly below the base.
		if (surface < pos.getY()) {
			AABB flames = new AABB(pos.getX(), surface, pos.getZ(), pos.getX() + 1, pos.getY(), pos.getZ() + 1);
			for (Entity entity : level.getEntities((Entity) null, flames, victim -> victim.isAlive() && victim.getBoundingBox().maxY <= pos.getY())) touch(entity);
		}
	}

	public static void touch(Entity entity) {
		if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return;
		/*Carryables take damage on every touch; survivors at most once every 10 ticks*/
		if (entity instanceof CarryableEntity carryable) carryable.hurt(level.damageSources().inFire(), 1);
		else if (entity instanceof CommonInfected || entity instanceof SpecialInfected) entity.getPersistentData().putBoolean("left2mineBurning", true);
		else if (entity instanceof LivingEntity living && SurvivorActor.valid(living) && level.getGameTime() >= living.getPersistentData().getLong("left2mineNextFireDamage")) {
			living.getPersistentData().putLong("left2mineNextFireDamage", level.getGameTime() + 10/*ticks*/);
			// Clearing invulnerability lets the 10-tick limit set the damage rate instead of the
			// default hurt cooldown.
			living.invulnerableTime = 0;
			living.hurt(level.damageSources().inFire(), 1);
		}
	}

	/** Applies fire damage to a burning common/special infected, then lets water clear it. */
	public static void burn(Mob mob) {
		// Infected burn only while the flag set by touch is present.
		if (!(mob.level() instanceof ServerLevel level) || !mob.getPersistentData().getBoolean("left2mineBurning")) return;
		if (mob.isInWater()) {
			mob.getPersistentData().remove("left2mineBurning");
			mob.clearFire();
			return;
		}
		// Fire ticks are refreshed each tick so the visual flame lasts only while the flag stays
		// set.
		mob.setRemainingFireTicks(2);
		boolean tank = mob instanceof SpecialInfected special && special.kind == SpecialKind.TANK;
		// Tanks take damage every 4 ticks and other infected every 10.
		if (mob.tickCount % (tank ? 4 : 10/*ticks*/) == 0) {
			float damage = tank
					? L4D2Balance.tankBurnDamage(mob.getMaxHealth(), MapSavedData.get(level).difficulty())
					: mob.getRandom().nextFloat() * 3 + (mob instanceof SpecialInfected special && !special.kind.boss() ? 1 : 0);
			mob.invulnerableTime = 0;
			mob.hurt(level.damageSources().inFire(), damage);
			if (mob instanceof SpecialInfected special) special.angerFromFire();
		}
	}

	private MolotovFire() {}
}
