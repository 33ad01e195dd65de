// Stand-in for Minecraft SingleQuadParticle: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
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

    // The quad faces the camera at the particle's place, lit as its block is; nothing is drawn here.
    @Override
    public void render(final VertexConsumer buffer, final Camera camera, final float partialTick) {
    }

    public float getQuadSize(final float scaleFactor) { return quadSize; }

    @Override
    public Particle scale(final float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }
}
