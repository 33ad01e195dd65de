package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Motion data of the fire axe: idle, draw, shove and one swing clip per combo variant of its melee
 * spec, each holding the rest pose. The authored poses are art and are not part of this
 * placeholder.
 */
final class FireaxeMotionData {
    static MeleeMotion.Asset create() {
        // Five swing clips for the 3 + 2 variants listed in swings below; every name listed there
        // is a key of this map.
        Map<String, MeleeMotion.Clip> clips = Map.ofEntries(
            Map.entry("idle", rest()),
            Map.entry("draw", rest()),
            Map.entry("shove", rest()),
            Map.entry("swing_1a", rest()),
            Map.entry("swing_1b", rest()),
            Map.entry("swing_1c", rest()),
            Map.entry("swing_2a", rest()),
            Map.entry("swing_2b", rest())
        );
        // One list per combo of the spec, one clip name per variant of that combo.
        List<List<String>> swings = List.of(
            List.of("swing_1a", "swing_1b", "swing_1c"),
            List.of("swing_2a", "swing_2b")
        );
        return new MeleeMotion.Asset(clips, swings, new Vec3(0, 0, 0), new Vec3(0, 0, 0),
                new Vec3(1, 1, 1), new Vec3(0, 0, 0), 1.0f,
                List.of(new Vec3(0, 0, 0), new Vec3(0, 0, 0)), new MeleeMotion.World(1.0f, 0.0, 0.0));
    }

    /** Two rest poses at 30 fps, the shortest clip with a non-zero duration. */
    private static MeleeMotion.Clip rest() {
        MeleeMotion.Pose[] frames = new MeleeMotion.Pose[2];
        for (int f = 0; f < frames.length; f++) {
            // Each frame gets fresh vectors and its own identity Quaternionf, so no two frames
            // share a mutable rotation.
            frames[f] = new MeleeMotion.Pose(new Vec3(0, 0, 0), new Quaternionf(),
                    new Vec3(0, 0, 0), new Vec3(0, 0, 0), new Vec3(0, 0, 0), new Vec3(0, 0, 0));
        }
        // Two frames at 30 fps span 1/30 s.
        return new MeleeMotion.Clip(30f, frames);
    }

    private FireaxeMotionData() {
    }
}
