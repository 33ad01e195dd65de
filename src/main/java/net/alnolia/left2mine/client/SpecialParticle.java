/*
 * Spawns green particles in two flavours picked by smoke: long-lived, slowly rising smoke, or a
 * brief, faster-rising puff. The constructor randomizes velocity, shade, size and lifetime. tick
 * advances the sprite by age, adds lift, moves, then damps.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

final class SpecialParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final boolean smoke;

    SpecialParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            SpriteSet sprites, boolean smoke) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.smoke = smoke;
        EquipmentVerification.particle(smoke);
        // Each velocity component gets up to ±0.05 of jitter.
        xd = xSpeed + (random.nextDouble() * 2 - 1) * 0.05;
        yd = ySpeed + (random.nextDouble() * 2 - 1) * 0.05;
        zd = zSpeed + (random.nextDouble() * 2 - 1) * 0.05;
        // Only green is set: 0.2–0.4 for smoke, 0.2–0.5 otherwise.
        setColor(0, random.nextFloat() * (smoke ? 0.2f : 0.3f) + 0.2f, 0);
        // Multiplying two random floats skews sizes toward the low end of 0.1–0.7.
        quadSize = 0.1f * (random.nextFloat() * random.nextFloat() * 6 + 1);
        // Smoke lives 77–377 ticks; the other kind lives 9–14.
        lifetime = smoke
                ? (int) (75 / (random.nextFloat() * 0.8 + 0.2)) + 2
                : (int) (8 / (random.nextFloat() * 0.8 + 0.8)) + 4;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // The previous position is saved before moving so rendering can interpolate.
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        setSpriteFromAge(sprites);
        double friction = 0.9;
        yd += smoke ? 0.0004 : 0.004;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        // Extra horizontal drag applies while on the ground.
        if (onGround) {
            xd *= 0.7;
            zd *= 0.7;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }
}
