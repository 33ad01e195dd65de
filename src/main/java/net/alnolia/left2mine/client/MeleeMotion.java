/*
 * Holds keyframed melee weapon poses for six weapons and samples them over time. Asset.sample
 * picks a clip by name, falling back to "idle", turns milliseconds into a fractional frame index,
 * and blends the two neighbouring Pose frames. Asset.swing maps combo and choice counters onto the
 * swing name lists, wrapping around. The static assets map is built once from each data class's
 * create method, and asset looks ids up in it, failing on unknown ones.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** World-space motion compiled from the melee assets. */
final class MeleeMotion {

    record Pose(
            Vec3 position,
            Quaternionf rotation,
            Vec3 rightShoulder,
            Vec3 rightElbow,
            Vec3 leftShoulder,
            Vec3 leftElbow,
            Vec3 leftHand
    ) {
        Pose(Vec3 position, Quaternionf rotation, Vec3 rightShoulder, Vec3 rightElbow, Vec3 leftShoulder, Vec3 leftElbow) {
            this(position, rotation, rightShoulder, rightElbow, leftShoulder, leftElbow, null);
        }

        /**
         * Positions and joints are interpolated linearly and rotation spherically; the rotation is
         * copied first because JOML's slerp writes into its receiver. A null leftHand on this pose
         * stays null.
         */
        Pose blend(Pose other, float delta) {
            return new Pose(
                    position.lerp(other.position, delta),
                    new Quaternionf(rotation).slerp(other.rotation, delta),
                    rightShoulder.lerp(other.rightShoulder, delta),
                    rightElbow.lerp(other.rightElbow, delta),
                    leftShoulder.lerp(other.leftShoulder, delta),
                    leftElbow.lerp(other.leftElbow, delta),
                    leftHand == null ? null : leftHand.lerp(other.leftHand, delta));
        }

        /**
         * Rotates an offset given in the pose's own right, up and forward axes and adds it to
         * position, so (0, 0, 1) gives the point one unit along the pose's forward direction.
         */
        Vec3 local(double right, double up, double forward) {
            Vector3f value = rotation.transform(new Vector3f((float) right, (float) up, (float) forward));
            return position.add(value.x, value.y, value.z);
        }
    }

    record Clip(float fps, Pose[] frames) {
    }

    record World(float scale, double offset, double gripSpacing, Vec3 rotation) {
        /**
         * Defaults the rotation to Vec3.ZERO.
         */
        World(float scale, double offset, double gripSpacing) {
            this(scale, offset, gripSpacing, Vec3.ZERO);
        }
    }

    record Asset(
            Map<String, Clip> clips,
            List<List<String>> swings,
            Vec3 modelOffset,
            Vec3 modelRotation,
            Vec3 modelScale,
            Vec3 viewOffset,
            float viewScale,
            List<Vec3> grips,
            World world,
            boolean freeSupport
    ) {
        /**
         * Defaults freeSupport to false.
         */
        Asset(Map<String, Clip> clips, List<List<String>> swings, Vec3 modelOffset, Vec3 modelRotation, Vec3 modelScale,
              Vec3 viewOffset, float viewScale, List<Vec3> grips, World world) {
            this(clips, swings, modelOffset, modelRotation, modelScale, viewOffset, viewScale, grips, world, false);
        }

        Pose sample(String animation, double time) {
            Clip clip = clips.get(animation);
            if (clip == null) {
                clip = clips.get("idle");
            }
            // With fps 30, time 110 ms gives frame 3.3, which blends frames 3 and 4 at 0.3.
            // Clamping makes negative times show the first frame and times past the end hold the
            // last one.
            double frame = Math.clamp(time * clip.fps / 1000.0, 0.0, clip.frames.length - 1);
            int index = (int) frame;
            return clip.frames[index].blend(clip.frames[Math.min(index + 1, clip.frames.length - 1)],
                    (float) (frame - index));
        }

        String swing(int combo, int choice) {
            // floorMod keeps any counter in range: with 2 lists, combo 5 picks list 1 and combo -1
            // also picks list 1.
            List<String> choices = swings.get(Math.floorMod(combo, swings.size()));
            return choices.get(Math.floorMod(choice, choices.size()));
        }

        /**
         * Measures from the first to the last frame, so 31 frames at 30 fps give 1000 ms. There is
         * no idle fallback here, so the name must exist in clips.
         */
        double duration(String animation) {
            Clip clip = clips.get(animation);
            return (clip.frames.length - 1) * 1000.0 / clip.fps;
        }
    }

    /**
     * Map.of gives an immutable map and rejects duplicate keys; each create call runs once, when
     * the class initialises.
     */
    private static final Map<String, Asset> assets = Map.of(
            "fireaxe", FireaxeMotionData.create(),
            "baseball_bat", BaseballBatMotionData.create(),
            "katana", KatanaMotionData.create(),
            "machete", MacheteMotionData.create(),
            "fryingpan", FryingpanMotionData.create(),
            "electricguitar", ElectricguitarMotionData.create()
    );

    static Asset asset(String id) {
        return Objects.requireNonNull(assets.get(id), "Missing compiled melee motion: " + id);
    }

    private MeleeMotion() {
    }
}
