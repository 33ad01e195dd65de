package net.alnolia.left2mine.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Light-space matrices of the flashlight shadow maps. Origin and direction are in camera view
 * space, where the world shaders compute lighting. worldView takes eye-relative world positions
 * (the space terrain, entities and frusta are drawn in) into the current light view, and fromView
 * takes camera view positions straight to light clip space for the shaders. A spot frame uses one
 * perspective map along the beam; a point frame uses six 90-degree faces along the view-space
 * axes, so a shader picks the face from the major axis of (position - origin).
 */
final class FlashlightShadowProjection {
    /** The beam aim point: the light looks from the hand at the spot this far along the beam. */
    private static final float CONVERGENCE = 12.0F;
    private static final float NEAR = 0.05F;
    /** Far plane of the spot map and of point faces the beam shines into, matching terrain reach. */
    private static final float BEAM_RANGE = 64.0F;
    /** Far plane of the other point faces, lit only by the short gunfire flash. */
    private static final float SHOT_RANGE = 16.0F;
    /** Full spot map angle, wider than the beam cone so its edge never leaves the map. */
    private static final float BEAM_FOV = (float) Math.toRadians(80.0);
    /** Cube face order +X, -X, +Y, -Y, +Z, -Z with the usual cube map up vectors. */
    private static final Vector3f[] AXES = {new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0),
            new Vector3f(0, 1, 0), new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), new Vector3f(0, 0, -1)};
    /**
     * UPS[i] is the up vector for face AXES[i]; each is perpendicular to its axis, which setLookAt
     * needs.
     */
    private static final Vector3f[] UPS = {new Vector3f(0, -1, 0), new Vector3f(0, -1, 0),
            new Vector3f(0, 0, 1), new Vector3f(0, 0, -1), new Vector3f(0, -1, 0), new Vector3f(0, -1, 0)};

    final Vector3f direction = new Vector3f(0, 0, -1);
    final Vector3f origin = new Vector3f();
    final Matrix4f worldView = new Matrix4f();
    final Matrix4f projection = new Matrix4f();
    final Matrix4f fromView = new Matrix4f();
    final Matrix4f[] pointFromView = {new Matrix4f(), new Matrix4f(), new Matrix4f(),
            new Matrix4f(), new Matrix4f(), new Matrix4f()};
    /**
     * Scratch shared by update and pointFace: each call overwrites it, worldView and projection,
     * so read those before the next call.
     */
    private final Matrix4f lightView = new Matrix4f();

    /**
     * Places the light at the view-space hand offset and aims it at the point CONVERGENCE units
     * along the beam, so lit and shadowed directions agree there. Builds the spot map matrices.
     */
    void update(Vector3f beam, Vector3f offset, Matrix4f cameraView) {
        origin.set(offset);
        // Aim point minus origin. Beam (0, 0, -1) with offset (0.3, -0.2, 0) gives (-0.3, 0.2,
        // -12) before normalizing; an offset at the aim point itself would give a zero vector and
        // NaN.
        direction.set(beam).mul(CONVERGENCE).sub(origin).normalize();
        // Straight up or down the view's up axis cannot serve as the light's up.
        Vector3f up = Math.abs(direction.y) > 0.99F ? new Vector3f(0, 0, -1) : new Vector3f(0, 1, 0);
        lightView.setLookAt(origin.x, origin.y, origin.z, origin.x + direction.x, origin.y + direction.y,
                origin.z + direction.z, up.x, up.y, up.z);
        projection.setPerspective(BEAM_FOV, 1.0F, NEAR, BEAM_RANGE);
        // JOML mul applies the right-hand matrix first: cameraView, then lightView; fromView
        // likewise runs lightView, then projection.
        worldView.set(lightView).mul(cameraView);
        fromView.set(projection).mul(lightView);
    }

    /**
     * Far plane of a point face: the beam's reach for faces on the beam's side while the beam is
     * on, the gunfire flash's reach otherwise.
     */
    float pointRange(int face, boolean beam) {
        // Faces within 90 degrees of the beam keep its reach. With direction (0, 0, -1), only face
        // 5 gets 64; +Z and the four side faces, whose dot is 0 or less, get 16.
        return beam && AXES[face].dot(direction) > 0.0F ? BEAM_RANGE : SHOT_RANGE;
    }

    /** Makes worldView and projection the given cube face's, and stores its pointFromView. */
    void pointFace(int face, Matrix4f cameraView, float range) {
        Vector3f axis = AXES[face], up = UPS[face];
        lightView.setLookAt(origin.x, origin.y, origin.z, origin.x + axis.x, origin.y + axis.y,
                origin.z + axis.z, up.x, up.y, up.z);
        // 90 degrees at aspect 1, so the six faces cover every direction around the origin.
        projection.setPerspective((float) (Math.PI / 2.0), 1.0F, NEAR, range);
        worldView.set(lightView).mul(cameraView);
        pointFromView[face].set(projection).mul(lightView);
    }

    /**
     * How far along the face axis the face can still shadow something the camera sees, at most
     * range; 0 when the face and the camera view do not overlap. Needs pointFace for this face
     * first.
     */
    float visiblePointRange(int face, ShadowReceiverBounds receivers, float range) {
        return receivers.range(pointFromView[face], origin, AXES[face], range);
    }
}
