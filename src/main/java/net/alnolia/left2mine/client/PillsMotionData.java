package net.alnolia.left2mine.client;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Motion data of the pills: the clips its callers look up, each holding the rest pose (zero
 * translation, identity rotation) on all 7 tracks (weapon, slide, magazine, both hands and both
 * elbows). The authored poses are art and are not part of this placeholder.
 */
final class PillsMotionData {
    static GunMotion.Asset create() {
        // Only four clips: use takes the place of fire and reload. Map.ofEntries throws on a
        // duplicate or a null name.
        Map<String, GunMotion.Clip> clips = Map.ofEntries(
            Map.entry("idle", rest()),
            Map.entry("draw", rest()),
            Map.entry("use", rest()),
            Map.entry("shove", rest())
        );
        return new GunMotion.Asset(clips, new Vec3(0, 0, 0), 1.0f, 1.0f, new Vec3(0, 0, 0));
    }

    /**
     * Two rest poses at 30 fps. Two is the shortest clip the callers accept: a single pose gives a
     * zero duration, and the looping idle (time % duration) would then sample NaN.
     */
    private static GunMotion.Clip rest() {
        GunMotion.Pose[] frames = new GunMotion.Pose[2];
        for (int f = 0; f < frames.length; f++) {
            GunMotion.Transform[] tracks = new GunMotion.Transform[7];
            for (int t = 0; t < tracks.length; t++) {
                // A fresh Quaternionf for each track and frame, so no mutable quaternion is
                // shared.
                tracks[t] = new GunMotion.Transform(new Vec3(0, 0, 0), new Quaternionf());
            }
            frames[f] = new GunMotion.Pose(tracks);
        }
        return new GunMotion.Clip(30f, frames);
    }

    /**
     * Static factory only; never instantiated.
     */
    private PillsMotionData() {
    }
}
