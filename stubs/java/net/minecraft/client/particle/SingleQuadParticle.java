// Stand-in for Minecraft SingleQuadParticle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public float getQuadSize(final float scaleFactor) { return quadSize; }

    @Override
    public Particle scale(final float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }
}
