/*
 * Rewrites authored gun motion into the final view framing. apply rotates each frame's weapon,
 * hand and elbow tracks by a per-weapon camera yaw and pitch, then shifts them by a pivot. It
 * stores the camera offset and scale on a new asset. For non-handguns, the rotation also cancels
 * the idle weapon rotation. The pivot then moves the measured receiver top to the origin.
 * GunMotion builds every asset through apply when it loads.
 */
package net.alnolia.left2mine.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Final camera/gun placement, kept separate from authored motion data. */
final class GunFraming {
    /**
     * View offset and scale, with yaw and pitch in degrees applied to the rig.
     */
    private record Camera(double x, double y, double z, float scale, float yaw, float pitch) {}

    private static final Camera TWO_HANDED = new Camera(0.450, -0.265, -0.540, 1.480f, 0, 0);

    private static Camera camera(String id) {
        return switch (id) {
            case "pistol" -> new Camera(0.302, -0.202, -0.086, 1.488f, 5.566f, 5.420f);
            case "dual_pistol" -> new Camera(-0.050, -0.180, -0.170, 1.160f, 0.0f, 0.0f);
            case "magnum" -> new Camera(0.303, -0.189, -0.174, 1.497f, 1.078f, 1.140f);
            default -> TWO_HANDED;
        };
    }

    // Pixel-unit receiver top; null for handguns, which are not re-pivoted.
    private static Vec3 receiverTop(String id) {
        return switch (id) {
            case "pistol", "magnum", "dual_pistol" -> null;
            case "submachinegun" -> new Vec3(8.000, 10.010, 2.375);
            case "silencedsubmachinegun" -> new Vec3(8.000, 11.180, 5.120);
            case "combatshotgun" -> new Vec3(8.000, 12.204, -5.247);
            case "pumpshotgun", "chromeshotgun" -> new Vec3(8.000, 11.696, 8.000);
            case "autoshotgun" -> new Vec3(8.000, 10.888, 7.278);
            case "huntingrifle" -> new Vec3(8.000, 12.321, 4.000);
            case "sniperrifle" -> new Vec3(8.000, 13.404, -3.840);
            case "ak47" -> new Vec3(8.000, 11.615, 7.400);
            case "m16rifle" -> new Vec3(8.000, 10.530, -0.350);
            case "scarrifle" -> new Vec3(8.000, 12.396, 3.429);
            case "grenadelauncher" -> new Vec3(8.000, 13.317, 6.406);
            case "m60" -> new Vec3(8.000, 13.564060, 1.835940);
            // apply calls this for every source id, so a non-handgun id missing here aborts the
            // whole build.
            default -> throw new IllegalArgumentException("Missing receiver anchor: " + id);
        };
    }

    static Map<String, GunMotion.Asset> apply(Map<String, GunMotion.Asset> source) {
        HashMap<String, GunMotion.Asset> rigged = new HashMap<>();
        source.forEach((id, asset) -> {
            Camera camera = camera(id);
            Quaternionf rotation = new Quaternionf().rotationY((float)Math.toRadians(camera.yaw)).rotateX((float)Math.toRadians(camera.pitch));
            // Cancel the idle weapon rotation and shift the rig so the measured
            // receiver top sits at the origin of the framed view.
            Vec3 receiver = receiverTop(id);
            Vec3 rigPivot = Vec3.ZERO;
            if (receiver != null) {
                GunMotion.Transform bind = asset.sample("idle", 0.0).get(GunMotion.WEAPON);
                // Composes camera rotation · 180° about Y · inverse idle weapon rotation. The idle
                // first-frame weapon track therefore ends up at the camera yaw and pitch turned
                // half a turn.
                rotation.rotateY((float)Math.PI).mul(new Quaternionf(bind.rotation()).invert());
                // Pixel coordinates are centered on 8, scaled by modelScale/16 into model units,
                // then placed through the idle weapon transform.
                Vec3 receiverLocal = bind.local(receiver.subtract(8.0, 8.0, 8.0).scale(asset.modelScale() / 16.0f));
                // rotate() adds the pivot after rotating, so this negated rotated receiver
                // position puts the idle receiver top at the origin.
                rigPivot = rotate(new GunMotion.Transform(receiverLocal, new Quaternionf()), rotation, Vec3.ZERO).position().scale(-1.0);
            }
            // Effectively final copy so the lambda below can capture it.
            Vec3 rigPivotOffset = rigPivot;
            HashMap<String, GunMotion.Clip> clips = new HashMap<>();
            asset.clips().forEach((name, clip) -> {
                GunMotion.Pose[] frames = new GunMotion.Pose[clip.frames().length];
                for (int f = 0; f < frames.length; f++) {
                    // Clone so the source asset's tracks are not mutated.
                    GunMotion.Transform[] tracks = clip.frames()[f].tracks().clone();
                    // Normalized clip time runs from 0 at the first frame to 1 at the last.
                    Vec3 leverage = rigPivotOffset.add(actionOffset(id, name, f / (double)(frames.length - 1), camera.scale));
                    for (int t : new int[] {GunMotion.WEAPON, GunMotion.RIGHT_HAND, GunMotion.LEFT_HAND, GunMotion.RIGHT_ELBOW, GunMotion.LEFT_ELBOW}) {
                        tracks[t] = rotate(tracks[t], rotation, leverage);
                    }
                    if (id.equals("dual_pistol")) {
                        tracks[GunMotion.LEFT_WEAPON] = rotate(tracks[GunMotion.LEFT_WEAPON], rotation, leverage);
                    }
                    frames[f] = new GunMotion.Pose(tracks);
                }
                clips.put(name, new GunMotion.Clip(clip.fps(), frames));
            });
            rigged.put(id, new GunMotion.Asset(Map.copyOf(clips), new Vec3(camera.x, camera.y, camera.z), camera.scale, asset.modelScale(), asset.muzzle()));
        });
        return Map.copyOf(rigged);
    }

    private static Vec3 actionOffset(String id, String clip, double time, float scale) {
        // Grenade launcher reload: ease the gun up and back for most of the clip.
        if (id.equals("grenadelauncher") && clip.equals("reload")) {
            // Ramps up between time 0.06 and 0.22 and back down between 0.84 and 0.98, so at time
            // 0.5 the kick is 1.
            double kick = smooth((time - 0.06) / 0.16) * (1.0 - smooth((time - 0.84) / 0.14));
            // Only the vertical part is divided by the camera scale. The launcher uses the default
            // scale 1.48, so the lift is about 0.054.
            return new Vec3(0, 0.080 / scale, -0.260).scale(kick);
        }
        return Vec3.ZERO;
    }

    private static double smooth(double time) {
        time = Math.clamp(time, 0.0, 1.0);
        return time * time * (3.0 - 2.0 * time);
    }

    private static GunMotion.Transform rotate(GunMotion.Transform local, Quaternionf rotation, Vec3 pivot) {
        Vec3 p = local.position();
        Vector3f rotated = rotation.transform(new Vector3f((float)p.x, (float)p.y, (float)p.z));
        // Rotates about the origin before the pivot shift. The rotation is multiplied on the left
        // of the track rotation, so it acts in the parent frame.
        return new GunMotion.Transform(new Vec3(rotated.x, rotated.y, rotated.z).add(pivot), new Quaternionf(rotation).mul(local.rotation()));
    }

    private GunFraming() {}
}
