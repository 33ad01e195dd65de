/*
 * A dark red drop particle that falls with gravity 1.2, spreads its sideways speed at random, and
 * removes itself on any collision, in fluid or in an unloaded chunk.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;

final class BloodParticle extends TextureSheetParticle {
	BloodParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
		super(level, x, y, z, vx, vy, vz);
		gravity = 1.2f;
		setColor(0.55f, 0.015f, 0.015f);
		scale(0.75f);
		setPower(1.2f);
		// Adds an extra upward kick of 0 to 0.15.
		yd += random.nextFloat() * 0.15;
		// Each horizontal speed is multiplied by 0.4 divided by a value from 0.1 to 1.0, so by
		// between 0.4 and 4.
		xd *= 0.4 / (random.nextFloat() * 0.9 + 0.1);
		zd *= 0.4 / (random.nextFloat() * 0.9 + 0.1);
		// The lifetime is 220 to 400 ticks, but drops usually die sooner on collision.
		lifetime = (int) (200.0 + 20.0 / (random.nextFloat() * 0.9 + 0.1));
		pickSprite(sprites);
	}

	@Override
	public void move(double dx, double dy, double dz) {
		double oldX = x;
		double oldY = y;
		double oldZ = z;
		super.move(dx, dy, dz);
		// Any collision that shortens the movement removes the drop
		if (Math.abs(x - oldX - dx) > 1e-07 || Math.abs(y - oldY - dy) > 1e-07 || Math.abs(z - oldZ - dz) > 1e-07) {
			remove();
		}
	}

	@Override
	public void tick() {
		// Ticks only in a loaded chunk with no fluid at its position.
		if (level.hasChunkAt(BlockPos.containing(x, y, z))
			&& level.getFluidState(BlockPos.containing(x, y, z)).isEmpty()) {
			super.tick();
		} else {
			remove();
		}
	}

	@Override
	public ParticleRenderType getRenderType() {
		// Rendered opaque, so the alpha set by the particle is not blended.
		return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
	}
}
