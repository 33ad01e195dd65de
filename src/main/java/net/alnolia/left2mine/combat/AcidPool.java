/*
 * Spawns a short-lived acid puddle entity that covers a patch of floor cells found by a flood fill
 * from an impact point. The cells go into a synced compound tag. Clients parse that tag once per
 * new tag object and use the cells to scatter particles. The server uses the same cells to damage
 * targetable entities standing on them. The server also discards the puddle when its lifetime ends
 * or when a game it was tied to ends or changes seed. `create` must run on the server, because it
 * computes the cells before the entity exists and fills the synced data before adding it.
 */
package net.alnolia.left2mine.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.session.DirectorPacing;

public final class AcidPool extends Entity {
	/**
	 * SURFACES holds a "cells" list of compounds with x, y and z. EXPIRES is the game time at
	 * which the puddle ends; it stays 0 until `create` or `readAdditionalSaveData` sets it.
	 */
	private static final EntityDataAccessor<CompoundTag> SURFACES = SynchedEntityData.defineId(AcidPool.class, EntityDataSerializers.COMPOUND_TAG);
	private static final EntityDataAccessor<Long> EXPIRES = SynchedEntityData.defineId(AcidPool.class, EntityDataSerializers.LONG);

	private int age;
	/**
	 * A seed of 0 means the puddle is not tied to a game, so `tick` skips the seed check.
	 */
	private int seed;
	private int difficulty = 2;
	private boolean death;
	private List<Vec3> cached = List.of();
	/**
	 * Holds the UUIDs of victims that already got the goo speech line, so each victim triggers it
	 * once per puddle.
	 */
	private final Set<UUID> reacted = new HashSet<>();
	private CompoundTag previous;

	public AcidPool(EntityType<? extends AcidPool> type, Level level) {
		super(type, level);
	}

	public boolean hazardousForBots() {
		return SpitterRules.botAvoidsAcid(age);
	}

	public boolean hazardousForBots(int reactionVariation) {
		return SpitterRules.botAvoidsAcid(age, reactionVariation);
	}

	/**
	 * Compares by reference, so the list is reparsed only when the synced tag object is replaced;
	 * otherwise the cached immutable list is returned. List element type 10 is the NBT compound
	 * type.
	 */
	public List<Vec3> surfaces() {
		CompoundTag data = entityData.get(SURFACES);
		if (data != previous) {
			previous = data;
			ArrayList<Vec3> parsed = new ArrayList<>();
			for (Tag item : data.getList("cells", 10)) {
				CompoundTag cell = (CompoundTag) item;
				parsed.add(new Vec3(cell.getDouble("x"), cell.getDouble("y"), cell.getDouble("z")));
			}
			cached = List.copyOf(parsed);
		}
		return cached;
	}

	/**
	 * A death puddle spreads with radius 1 and a normal one with radius 4. Returns null when no
	 * usable floor lies under the impact. The entity sits on the origin cell, and survivors are
	 * hit once right after spawning rather than waiting for the first tick.
	 */
	public static AcidPool create(ServerLevel level, Vec3 impact, boolean death, Entity owner) {
		List<Vec3> cells = spread(level, impact, death ? 1 : 4);
		if (cells.isEmpty()) return null;
		AcidPool pool = CombatContent.ACID_ENTITY.get().create(level);
		pool.setPos(cells.getFirst());
		pool.death = death;
		MapSavedData data = MapSavedData.get(level);
		pool.seed = data.inGame() ? data.seed() : 0;
		pool.difficulty = Math.clamp(data.configuration().getInt("difficulty"), 1, 4);
		CompoundTag encoded = new CompoundTag();
		ListTag list = new ListTag();
		for (Vec3 cell : cells) {
			CompoundTag tag = new CompoundTag();
			tag.putDouble("x", cell.x);
			tag.putDouble("y", cell.y);
			tag.putDouble("z", cell.z);
			list.add(tag);
		}
		encoded.put("cells", list);
		pool.entityData.set(SURFACES, encoded);
		pool.entityData.set(EXPIRES, level.getGameTime() + SpitterRules.POOL_LIFETIME);
		level.addFreshEntity(pool);
		pool.affectSurvivors(level);
		return pool;
	}

	/**
	 * Breadth-first fill over horizontal neighbours, limited to a Manhattan diamond around the
	 * origin and to 41 cells. A radius-4 diamond has exactly 1+4+8+12+16=41 cells; radius 1 gives
	 * at most 5. The `seen` set is keyed by block position, so two cells never share a block.
	 */
	public static List<Vec3> spread(ServerLevel level, Vec3 impact, int radius) {
		radius = Math.clamp(radius, 0, 4);
		Vec3 origin = floor(level, impact.add(0, .15, 0), 3);
		if (origin == null) return List.of();
		ArrayList<Vec3> cells = new ArrayList<>();
		HashSet<BlockPos> seen = new HashSet<>();
		ArrayDeque<Vec3> queue = new ArrayDeque<>();
		cells.add(origin);
		queue.add(origin);
		seen.add(BlockPos.containing(origin));
		while (!queue.isEmpty() && cells.size() < 41) {
			Vec3 current = queue.removeFirst();
			for (Direction side : Direction.Plane.HORIZONTAL) {
				Vec3 lookup = current.add(side.getStepX(), 0, side.getStepZ());
				// Example: a step east and then north of the origin has distance 2, so it is
				// skipped when radius is 1.
				if (Math.abs(lookup.x - origin.x) + Math.abs(lookup.z - origin.z) > radius + .01) continue;
				// Probing from 1.05 above the current height down 3.05 finds floors up to one
				// block higher or two lower; the next line rejects anything beyond those bounds.
				Vec3 floor = floor(level, lookup.add(0, 1.05, 0), 3.05);
				if (floor == null || floor.y - current.y > 1.01 || current.y - floor.y > 2.01 || seen.contains(BlockPos.containing(floor))) continue;
				// Acid only flows where an L-shaped path is open: up to just above the higher
				// floor, across, then down. This keeps it from crossing walls or thin gaps. The
				// 0.08 lift keeps the rays off the surfaces themselves.
				Vec3 lifted = new Vec3(current.x, Math.max(current.y, floor.y) + .08, current.z);
				Vec3 across = new Vec3(floor.x, lifted.y, floor.z);
				if (!clear(level, current.add(0, .08, 0), lifted) || !clear(level, lifted, across) || !clear(level, across, floor.add(0, .08, 0))) continue;
				seen.add(BlockPos.containing(floor));
				cells.add(floor);
				queue.add(floor);
				if (cells.size() >= 41) break;
			}
		}
		return List.copyOf(cells);
	}

	/**
	 * Returns null when chunks are unloaded, when the ray misses, or when the hit is not a block's
	 * top face. It also returns null when fluid fills the hit block or the space just above. The
	 * result is centred on the block in x and z, with y 0.015 above the surface.
	 */
	private static Vec3 floor(ServerLevel level, Vec3 from, double distance) {
		Vec3 to = from.add(0, -distance, 0);
		if (!CombatSight.chunksLoaded(level, from, to)) return null;
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
		if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP || !level.getFluidState(hit.getBlockPos()).isEmpty()) return null;
		Vec3 position = hit.getLocation().add(0, .015, 0);
		if (!level.getFluidState(BlockPos.containing(position)).isEmpty()) return null;
		return new Vec3(Math.floor(position.x) + .5, position.y, Math.floor(position.z) + .5);
	}

	private static boolean clear(ServerLevel level, Vec3 from, Vec3 to) {
		// Counts as open only when the chunks are loaded and the ray hits no collider.
		return CombatSight.chunksLoaded(level, from, to) && level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty())).getType() == HitResult.Type.MISS;
	}

	@Override
	public void tick() {
		super.tick();
		age++;
		if (level() instanceof ServerLevel level) {
			MapSavedData data = MapSavedData.get(level);
			// `&&` binds tighter than `||`, so the game-state check applies only to puddles with a
			// nonzero seed.
			if (age >= SpitterRules.POOL_LIFETIME || seed != 0 && (!data.inGame() || seed != data.seed())) {
				discard();
				return;
			}
			affectSurvivors(level);
			return;
		}
		// Client side only: every 4 ticks, one particle rises from a random cell, jittered up to
		// 0.4 blocks in x and z.
		if (age % 4 == 0 && !surfaces().isEmpty()) {
			Vec3 cell = surfaces().get(random.nextInt(surfaces().size()));
			level().addParticle(ParticleTypes.SNEEZE, cell.x + (random.nextDouble() - .5) * .8,
					cell.y + .03, cell.z + (random.nextDouble() - .5) * .8, 0, .015, 0);
		}
	}

	/**
	 * The culling box is the bounding box grown by 5 and 3, which covers cells up to 4 blocks out.
	 * A victim counts as standing on a cell in three conditions. Its footprint must overlap the
	 * cell's square. Its feet must be between 0.1 below and 0.35 above the surface. The cell must
	 * be free of fluid and still resting on a block with collision.
	 */
	private void affectSurvivors(ServerLevel level) {
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBoxForCulling(), SurvivorActor::targetable)) {
			boolean overlap = surfaces().stream().anyMatch(cell -> Math.abs(victim.getX() - cell.x) < .5 + victim.getBbWidth() / 2
					&& Math.abs(victim.getZ() - cell.z) < .5 + victim.getBbWidth() / 2
					&& victim.getY() >= cell.y - .1 && victim.getY() < cell.y + .35
					&& level.getFluidState(BlockPos.containing(cell)).isEmpty()
					&& !level.getBlockState(BlockPos.containing(cell.add(0, -.04, 0)))
							.getCollisionShape(level, BlockPos.containing(cell.add(0, -.04, 0))).isEmpty());
			if (!overlap) continue;
			if (reacted.add(victim.getUUID())) BotSpeech.spitterGoo(victim);
			CompoundTag state = victim.getPersistentData();
			// The next-damage time lives in the victim's persistent data, not in the puddle.
			// Overlapping puddles therefore share one damage interval.
			if (state.getLong("left2mineNextAcidDamage") > level.getGameTime()) continue;
			// Bots always take tier-1 damage; others use the stored difficulty of 1 to 4.
			int tier = victim instanceof SurvivorBot ? 1 : difficulty;
			float amount = SpitterRules.acidDamage(age, tier, death);
			if (amount <= 0) continue;
			state.putLong("left2mineNextAcidDamage", level.getGameTime() + SpitterRules.ACID_INTERVAL);
			// Clears invulnerability frames so a recent hit from another source does not swallow
			// this damage.
			victim.invulnerableTime = 0;
			if (victim.hurt(level.damageSources().magic(), amount)) DirectorPacing.acidDamage(victim, amount);
		}
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 80 * 80;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(5, 3, 5);
	}

	/**
	 * Fades in over the first 15 ticks and out over the last 15. For example, age 5 gives 5/15 ≈
	 * 0.33.
	 */
	public float opacity() {
		return Math.min(1, age / 15f) * Math.min(1, (SpitterRules.POOL_LIFETIME - age) / 15f);
	}

	public int remainingTicks() {
		long expires = entityData.get(EXPIRES);
		// Falls back to local age while EXPIRES is still 0, and clamps the result to 0 through
		// POOL_LIFETIME.
		return Math.clamp(expires == 0 ? SpitterRules.POOL_LIFETIME - age : expires - level().getGameTime(), 0, SpitterRules.POOL_LIFETIME);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(SURFACES, new CompoundTag());
		builder.define(EXPIRES, 0L);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.put("surfaces", entityData.get(SURFACES));
		tag.putInt("age", age);
		tag.putInt("seed", seed);
		tag.putInt("difficulty", difficulty);
		tag.putBoolean("death", death);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		entityData.set(SURFACES, tag.getCompound("surfaces"));
		age = tag.getInt("age");
		seed = tag.getInt("seed");
		difficulty = Math.clamp(tag.getInt("difficulty"), 1, 4);
		death = tag.getBoolean("death");
		// The saved age is relative, so the expiry is rebuilt against the current game time. A
		// save at age 100 reloads with POOL_LIFETIME − 100 ticks left.
		entityData.set(EXPIRES, level().getGameTime() + Math.max(0, SpitterRules.POOL_LIFETIME - age));
	}
}
