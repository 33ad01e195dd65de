/*
 * Client flame particle for the mod's fire particle type: it mostly keeps the velocity it is
 * spawned with, slows by friction, ignores collisions, shrinks and brightens before it ends.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.alnolia.left2mine.combat.CombatEffects;

/** Short-lived flame sprite. */
@EventBusSubscriber(modid = "left2mine", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FireParticle extends TextureSheetParticle {
	FireParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
		super(level, x, y, z, vx, vy, vz);
		// Only 1% of the random velocity set by the base constructor is kept, so the given
		// velocity dominates.
		xd = xd * 0.01 + vx;
		yd = yd * 0.01 + vy;
		zd = zd * 0.01 + vz;
		// The divisor lies in [0.2, 1.0), so 2 divided by it truncates to 2..10 and lifetime is
		// 4..12 ticks.
		lifetime = (int) (2 / (random.nextDouble() * 0.8 + 0.2)) + 2;
		friction = 0.96F;
		hasPhysics = false;
		pickSprite(sprites);
	}
	@Override
	public float getQuadSize(float partialTick) {
		float ageFraction = (age + partialTick) / lifetime;
		// Size falls along a curve to half at the end of life: ageFraction 1 gives 1 - 0.5.
		return quadSize * (1 - ageFraction * ageFraction * 0.5F);
	}
	/** Block light rises toward full brightness as the particle ages. */
	@Override
	public int getLightColor(float partialTick) {
		int light = super.getLightColor(partialTick);
		// Adds up to 240 to the block-light byte, capped at 240; the sky-light bits above are kept
		// unchanged.
		int block = Math.min(240, (light & 255) + (int)(Mth.clamp((age + partialTick) / lifetime, 0, 1) * 240));
		return block | (light & 0xff0000);
	}
	@Override
	public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }

	@SubscribeEvent
	public static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(CombatEffects.FIRE.get(), sprites -> (type, level, x, y, z, vx, vy, vz) ->
				new FireParticle(level, x, y, z, vx, vy, vz, sprites));
	}
}
