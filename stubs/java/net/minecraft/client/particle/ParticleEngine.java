// Stand-in for Minecraft ParticleEngine: only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

/**
 * Keeps one list of live particles made by providers registered per type; unlike the game, add
 * puts a particle straight into that list instead of queueing it for the next tick, no per-type
 * count cap applies, and sprite sets are never filled from the particle atlas, so their get gives
 * null.
 */
public class ParticleEngine {
    protected ClientLevel level;
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public ParticleEngine(final ClientLevel level, final TextureManager textureManager) { this.level = level; }

    public <T extends ParticleOptions> void register(final ParticleType<T> particleType, final ParticleProvider<T> particleFactory) {
        providers.put(particleType, particleFactory);
    }

    public <T extends ParticleOptions> void register(final ParticleType<T> particleType,
            final ParticleEngine.SpriteParticleRegistration<T> particleMetaFactory) {
        providers.put(particleType, particleMetaFactory.create(new ParticleEngine.MutableSpriteSet()));
    }

    public Particle createParticle(final ParticleOptions particleData, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        final Particle particle = makeParticle(particleData, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) add(particle);
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(final T particleData, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed) {
        final ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(particleData.getType());
        return provider == null || level == null ? null : provider.createParticle(particleData, level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void add(final Particle effect) { particles.add(effect); }

    public void tick() {
        for (final Particle particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    /** Each particle in the frustum, grouped by render type, writes its quad; nothing is drawn. */
    public void render(final LightTexture lightTexture, final Camera camera, final float partialTick, final Frustum frustum) {
        final Map<ParticleRenderType, List<Particle>> byType = new LinkedHashMap<>();
        for (final Particle particle : particles) byType.computeIfAbsent(particle.getRenderType(), type -> new ArrayList<>()).add(particle);
        for (final List<Particle> group : byType.values()) {
            final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            for (final Particle particle : group) {
                if (frustum != null && !frustum.isVisible(particle.getBoundingBox())) continue;
                particle.render(buffer, camera, partialTick);
            }
            buffer.build();
        }
    }

    public void setLevel(final ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite get(final int age, final int lifetime) {
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(final RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
