/*
 * Holds the compiled gun poses keyed by weapon id and samples them by clip name and elapsed time.
 * The static initializer creates each motion data set and passes the whole map through
 * GunFraming.apply. It keeps the resulting immutable map for asset lookups. Poses are arrays of
 * transforms indexed by the track constants, blended frame to frame by linear position and slerped
 * rotation.
 */
package net.alnolia.left2mine.client;

import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Compiled animated gun poses, keyed by weapon id. */
final class GunMotion {
    /**
     * Track indices into Pose.tracks. Several names share a slot: PUMP and SLIDE at 1, BOLT and
     * MAGAZINE at 2, SHELL, CHARGER and LEFT_WEAPON at 7. A slot's meaning therefore depends on
     * the weapon.
     */
    static final int WEAPON = 0, SLIDE = 1, MAGAZINE = 2, RIGHT_HAND = 3;
    static final int LEFT_HAND = 4, RIGHT_ELBOW = 5, LEFT_ELBOW = 6;
    static final int PUMP = 1, BOLT = 2, SHELL = 7, CHARGER = 7;
    static final int LEFT_WEAPON = 7, LEFT_SLIDE = 8, LEFT_MAGAZINE = 9;

    record Transform(Vec3 position, Quaternionf rotation) {
        Transform blend(Transform other, float weight) {
            // Copies the quaternion first because JOML slerp mutates its receiver.
            return new Transform(position.lerp(other.position, weight), new Quaternionf(rotation).slerp(other.rotation, weight));
        }

        Vec3 local(Vec3 point) {
            Vector3f rotated = rotation.transform(new Vector3f((float)point.x, (float)point.y, (float)point.z));
            return position.add(rotated.x, rotated.y, rotated.z);
        }
    }

    record Pose(Transform[] tracks) {
        Transform get(int index) { return tracks[index]; }
        Pose blend(Pose other, float weight) {
            Transform[] blended = new Transform[tracks.length];
            // other must have at least as many tracks as this pose.
            for (int i = 0; i < blended.length; i++) blended[i] = tracks[i].blend(other.tracks[i], weight);
            return new Pose(blended);
        }
    }

    record Clip(float fps, Pose[] frames) {
        /**
         * Time from the first to the last frame at fps per 1000: 31 frames at 30 fps gives 1000,
         * and a single frame gives 0.
         */
        double duration() { return (frames.length - 1) * 1000.0 / fps; }
    }

    record Asset(Map<String, Clip> clips, Vec3 viewOffset, float viewScale, float modelScale, Vec3 muzzle) {
        double duration(String name) { return clips.get(name).duration(); }

        Pose sample(String name, double elapsed) {
            Clip clip = clips.get(name);
            // For example, 50 at 30 fps is frame 1.5, blending frames 1 and 2 equally. Times past
            // the end clamp to the last frame blended with itself.
            double frame = Math.clamp(elapsed * clip.fps / 1000.0, 0.0, clip.frames.length - 1);
            int first = (int)frame;
            return clip.frames[first].blend(clip.frames[Math.min(first + 1, clip.frames.length - 1)], (float)(frame - first));
        }
    }

    /**
     * Declared before assets because static fields initialize in textual order. The pump and
     * chrome ids share this one instance.
     */
    private static final Asset SHOTGUN = ShotgunMotionData.create();
    private static final Map<String, Asset> assets = GunFraming.apply(Map.ofEntries(
        Map.entry("magnum", MagnumMotionData.create()),
        Map.entry("pistol", P220MotionData.create()),
        Map.entry("dual_pistol", DualPistolMotionData.create()),
        Map.entry("chromeshotgun", SHOTGUN), Map.entry("pumpshotgun", SHOTGUN),
        Map.entry("autoshotgun", AutoShotgunMotionData.create()),
        Map.entry("combatshotgun", CombatShotgunMotionData.create()),
        Map.entry("silencedsubmachinegun", SilencedSmgMotionData.create()),
        Map.entry("submachinegun", SmgMotionData.create()),
        Map.entry("ak47", Ak47MotionData.create()), Map.entry("m16rifle", M16MotionData.create()),
        Map.entry("scarrifle", ScarMotionData.create()),
        Map.entry("huntingrifle", HuntingRifleMotionData.create()),
        Map.entry("sniperrifle", SniperRifleMotionData.create()),
        Map.entry("grenadelauncher", GrenadeLauncherMotionData.create()), Map.entry("m60", M60MotionData.create())));

    /**
     * Throws NullPointerException naming the id when no asset was compiled for it.
     */
    static Asset asset(String id) { return Objects.requireNonNull(assets.get(id), "Missing compiled gun motion: " + id); }

    private GunMotion() {}
}
