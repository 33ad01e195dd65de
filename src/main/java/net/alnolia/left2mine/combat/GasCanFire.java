/*
 * Starts a fire where a gas can landed, using the molotov fire model. On the server, and only when
 * the can is not in water, it looks up to 8 blocks below the can for ground. It aborts if those
 * chunks are not loaded or the ground is a fluid, and plays sound and particles only when ignition
 * succeeds.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Impact ignition reuses the molotov fire model. */
public final class GasCanFire {
	public static void ignite(CarryableEntity can) {
		if (!(can.level() instanceof ServerLevel level) || can.isInWater()) return;
		Vec3 impact = can.position();
		Vec3 end = impact.add(0, -8, 0);
		if (!CombatSight.chunksLoaded(level, impact, end)) return;
		BlockHitResult ground = level.clip(new ClipContext(impact, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, can));
		// On a miss the fire starts at the can's own position.
		if (ground.getType() != HitResult.Type.MISS) {
			if (!level.getFluidState(ground.getBlockPos()).isEmpty()) return;
			// Raising the point 0.02 above the hit keeps it off the block surface.
			impact = ground.getLocation().add(0, .02, 0);
		}
		// When igniteImpact returns false, no sound or particles are produced.
		if (!MolotovFire.igniteImpact(level, impact, 4)) return;
		level.playSound(null, can.blockPosition(), CombatContent.GASCAN_IGNITE.get(),
				SoundSource.BLOCKS, 1.5f, 1f);
		level.sendParticles(ParticleTypes.FLAME, impact.x, impact.y + .15, impact.z,
				14, .3, .12, .3, .015);
	}

	private GasCanFire() {}
}
