/*
 * Finds how far along a light direction the space shared by the camera frustum and a light frustum
 * reaches. camera() must run first to store the camera corners and planes. range() then builds the
 * light frustum, clips every edge of each frustum against the other's six planes, and measures the
 * surviving segments along the direction. Instances keep mutable scratch vectors and a matrix,
 * which each call overwrites.
 */
package net.alnolia.left2mine.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Bounds the depth range along the light direction where the camera and light frusta overlap. */
final class ShadowReceiverBounds {
    /**
     * Corner index bits 0, 1 and 2 choose -1 or +1 for normalized device x, y and z.
     */
    private final Vector3f[] cameraCorners = corners(), lightCorners = corners();
    private final Vector4f[] cameraPlanes = planes(), lightPlanes = planes();
    private final Matrix4f inverse = new Matrix4f();

    void camera(Matrix4f projection) { frustum(projection, cameraCorners, cameraPlanes); }

    /** Clips each frustum's edges against the other frustum and returns the farthest overlap distance, capped. */
    float range(Matrix4f light, Vector3f origin, Vector3f direction, float fallback) {
        frustum(light, lightCorners, lightPlanes);
        float result = -1;
        // Each corner pairs with the corner that has one more axis bit set, giving 4 edges per
        // axis and 12 per frustum.
        for (int i = 0; i < 8; i++) for (int bit = 1; bit <= 4; bit <<= 1) if ((i & bit) == 0) {
            result = Math.max(result, clip(cameraCorners[i], cameraCorners[i | bit], lightPlanes, origin, direction));
            result = Math.max(result, clip(lightCorners[i], lightCorners[i | bit], cameraPlanes, origin, direction));
        }
        // -1 means no edge segment lay inside the other frustum, so the range is 0. Otherwise 0.25
        // of margin is added and the fallback caps it: 10 with fallback 64 gives 10.25.
        return result < 0 ? 0 : Math.min(fallback, result + 0.25f);
    }

    private void frustum(Matrix4f matrix, Vector3f[] corners, Vector4f[] planes) {
        inverse.set(matrix).invert();
        for (int i = 0; i < 8; i++) {
            inverse.transformProject(corners[i].set((i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1));
        }
        for (int i = 0; i < 6; i++) matrix.frustumPlane(i, planes[i]);
    }

    /**
     * Clips the segment parametrically: a plane value of at least zero counts as inside. An
     * outside-to-inside crossing raises enter, an inside-to-outside crossing lowers leave, and the
     * segment is rejected once enter passes leave. Example: a = -2, b = 2 gives crossing 0.5. The
     * larger projection of the clipped endpoints is returned.
     */
    private static float clip(Vector3f start, Vector3f end, Vector4f[] planes, Vector3f origin, Vector3f direction) {
        float enter = 0, leave = 1;
        for (Vector4f p : planes) {
            float a = p.x * start.x + p.y * start.y + p.z * start.z + p.w;
            float b = p.x * end.x + p.y * end.y + p.z * end.z + p.w;
            if (a < 0 && b < 0) return -1;
            if (a >= 0 && b >= 0) continue;
            float crossing = a / (a - b);
            if (a < 0) enter = Math.max(enter, crossing); else leave = Math.min(leave, crossing);
            if (enter > leave) return -1;
        }
        float a = (start.x - origin.x) * direction.x + (start.y - origin.y) * direction.y + (start.z - origin.z) * direction.z;
        float step = (end.x - start.x) * direction.x + (end.y - start.y) * direction.y + (end.z - start.z) * direction.z;
        return Math.max(a + step * enter, a + step * leave);
    }

    private static Vector3f[] corners() {
        Vector3f[] result = new Vector3f[8]; for (int i = 0; i < result.length; i++) result[i] = new Vector3f(); return result;
    }
    private static Vector4f[] planes() {
        Vector4f[] result = new Vector4f[6]; for (int i = 0; i < result.length; i++) result[i] = new Vector4f(); return result;
    }
}
