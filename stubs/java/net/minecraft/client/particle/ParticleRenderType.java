// Stand-in for Minecraft ParticleRenderType: only the members this mod calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType() {
        @Override
        public String toString() { return "PARTICLE_SHEET_OPAQUE"; }
    };
}
