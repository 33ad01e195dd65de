package net.alnolia.left2mine.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Builds a pose at the muzzle, nudged slightly toward the camera and scaled with its depth.
 */
final class MuzzleFlashGeometry {
    private static final float RADIUS_PER_DEPTH = .22F;

    static Matrix4f pose(Matrix4fc modelView, Vector3fc muzzle) {
        Vector3f cameraMuzzle = modelView.transformPosition(muzzle, new Vector3f());
        // Moving the muzzle 0.01 toward the camera in view space keeps the flash in front of the
        // gun model.
        cameraMuzzle.z += .01F;
        // Depth is clamped to at least 0.01 so the scale never reaches zero; at depth 2 the radius
        // is 0.44.
        float radius = Math.max(.01F, -cameraMuzzle.z) * RADIUS_PER_DEPTH;
        return new Matrix4f(modelView)
                .invert()
                .translate(cameraMuzzle)
                .scale(radius);
    }

    private MuzzleFlashGeometry() {}
}
