/*
 * Looks up a shader program's prefixed flashlight uniform locations once and uploads beam and
 * shadow values on each upload() call.
 */
package net.alnolia.left2mine.client;

import org.lwjgl.opengl.GL20;

/** Uploads the beam and the shadow state together, so callers just call upload(). */
public final class FlashlightUniforms {
    /**
     * When the beam uniform is absent, upload() sends nothing, shadow values included.
     */
    private final int beam;
    private final int shot;
    private final int origin;
    private final int matrix;
    private final int sampler;
    private final int shadows;
    private final int point;

    public FlashlightUniforms(int program) { this(program, "L2M", true); }

    public FlashlightUniforms(int program, String prefix, boolean bindSampler) {
        beam = GL20.glGetUniformLocation(program, prefix + "Flashlight");
        shot = GL20.glGetUniformLocation(program, prefix + "ShotLight");
        origin = GL20.glGetUniformLocation(program, prefix + "LightOrigin");
        // Locating element 0 lets a single call fill the whole matrix array.
        matrix = GL20.glGetUniformLocation(program, prefix + "ShadowMatrix[0]");
        // With bindSampler false, the location is -1 and the shadow texture is never bound.
        sampler = bindSampler ? GL20.glGetUniformLocation(program, prefix + "ShadowMap") : -1;
        shadows = GL20.glGetUniformLocation(program, prefix + "ShadowEnabled");
        point = GL20.glGetUniformLocation(program, prefix + "PointShadow");
    }

    public void upload() {
        if (beam < 0) return;
        FlashlightClient.upload(beam, shot);
        FlashlightShadows.upload(origin, matrix, sampler, shadows, point);
    }
}
