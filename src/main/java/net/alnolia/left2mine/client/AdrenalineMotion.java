package net.alnolia.left2mine.client;

/**
 * Adrenaline shot viewmodel frames, sampled at 1.5 frames per tick by AdrenalineVisuals. Each row
 * has 16 floats: hand offset 0-2, rotation quaternion 3-6 (x, y, z, w), left hand 7-9 and the two
 * elbow offsets 10-12 and 13-15, all added to the resting hand position. Every row here is the
 * rest row (no offset, identity rotation); the authored frames are art.
 */
final class AdrenalineMotion {
    /** The 30-tick injection: 45 frames, so rows 0 to 45. */
    static final float[][] USE = rest(46);
    /** The 29-frame deploy clip that plays after equipping. */
    static final float[][] DEPLOY = rest(29);
    /** The 60-frame idle loop. */
    static final float[][] IDLE = rest(60);

    private static float[][] rest(int rows) {
        float[][] frames = new float[rows][16];
        // Index 6 is the quaternion's w; with x, y and z left at 0 this gives the identity
        // rotation, where an all-zero row would be no valid rotation.
        for (float[] row : frames) row[6] = 1.0F;
        return frames;
    }

    private AdrenalineMotion() {
    }
}
