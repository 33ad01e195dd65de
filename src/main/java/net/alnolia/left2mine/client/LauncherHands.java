/*
 * Reshapes the grenade launcher's reload pose so that, for part of the reload, the left hand grips
 * the round and carries it into place. fit leaves every other clip and time untouched. In the
 * reload window it finds where the hand must sit so its contact point meets the round's centre,
 * blends toward that spot, then moves track 2 so the round follows the hand. contactOffset and
 * radius work out the gap between the hand and the round from the arm's width and the round's
 * size. SUPPORT and PRIMARY are arm anchors converted into the launcher's camera space.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class LauncherHands {
    static final MeleeHands.SupportArm SUPPORT =
            new MeleeHands.SupportArm(cameraPoint(new Vec3(.06, -1.05, .08)), cameraPoint(new Vec3(.10, -.75, -.20)));
    static final MeleeHands.SupportArm PRIMARY =
            new MeleeHands.SupportArm(cameraPoint(new Vec3(.75, -1.25, .10)), cameraPoint(new Vec3(.60, -.90, -.20)));
    private static final Vec3 CENTRE = new Vec3(0, .12, .1755);

    /**
     * Undoes the launcher's view offset on all three axes, but divides only x and y by the view
     * scale; z is offset only.
     */
    private static Vec3 cameraPoint(Vec3 point) {
        GunMotion.Asset asset = GunMotion.asset("grenadelauncher");
        Vec3 offset = asset.viewOffset();
        return new Vec3((point.x - offset.x) / asset.viewScale(),
                (point.y - offset.y) / asset.viewScale(),
                point.z - offset.z);
    }

    static GunMotion.Pose fit(GunMotion.Pose pose, String clip, double progress) {
        // The pose is changed only while progress is in [0.32, 0.84).
        if (!clip.equals("reload") || progress < .32 || progress >= .84) return pose;
        var gun = pose.get(GunMotion.WEAPON);
        var primary = pose.get(1);
        var round = pose.get(2);
        Vec3 elbow = pose.get(GunMotion.LEFT_ELBOW).position();
        Vec3 seatedContact = pose.get(GunMotion.LEFT_HAND).position();
        // load ramps from 0 at progress 0.60 to 1 at 0.70, and held falls from 1 at 0.70 to 0 at
        // 0.84. At 0.65 load is smooth(0.5) = 0.5 and held is 1, so the hand is halfway to the
        // round.
        float load = smooth((progress - .60) / .10);
        float held = 1 - smooth((progress - .70) / .14);
        // The round turns from its own rotation toward track 1's rotation as it is loaded.
        // gunRotation is that turn expressed in the gun's frame.
        Quaternionf roundRotation = new Quaternionf(round.rotation()).slerp(primary.rotation(), load);
        Quaternionf gunRotation = new Quaternionf(gun.rotation()).mul(roundRotation);
        // CENTRE is given in track 1's frame, and is carried through track 1 and then the gun to
        // reach world space.
        Vec3 roundCentre = gun.local(primary.local(CENTRE));
        Vec3 hand = seatedContact;
        // The arm direction depends on the hand position, so refine the seated hand a few times
        for (int i = 0; i < 6; i++) {
            Vec3 normal = MeleeHands.supportDirection(hand, elbow, SUPPORT);
            hand = roundCentre
                    .subtract(contactOffset(gunRotation, normal));
        }
        // Blending by load*held keeps the hand seated at both ends of the window, so the pose has
        // no jump at 0.60 or 0.84.
        hand = seatedContact.lerp(hand, load * held);
        // The offset is computed again for the final blended hand, so the contact is consistent
        // with where the hand actually ends up.
        Vec3 contact = hand
                .add(contactOffset(gunRotation, MeleeHands.supportDirection(hand, elbow, SUPPORT)));
        Vec3 local = rotate(new Quaternionf(gun.rotation()).conjugate(), contact.subtract(gun.position()));
        var tracks = pose.tracks().clone();
        tracks[GunMotion.LEFT_HAND] = new GunMotion.Transform(hand, pose.get(GunMotion.LEFT_HAND).rotation());
        // The translation is chosen so that the rotated CENTRE lands on the contact point, given
        // in gun-local coordinates.
        tracks[2] = new GunMotion.Transform(local.subtract(rotate(roundRotation, CENTRE)), roundRotation);
        return new GunMotion.Pose(tracks);
    }

    /**
     * Builds a frame whose y axis is the arm normal. The hand is then pushed along world-up,
     * flattened against the normal, just far enough to clear the arm's cross-section and the
     * round's extent.
     */
    private static Vec3 contactOffset(Quaternionf round, Vec3 normal) {
        Quaternionf toNormal = new Quaternionf().rotationTo(
                0, 1, 0, (float) normal.x, (float) normal.y, (float) normal.z);
        Vec3 across = rotate(toNormal, new Vec3(1, 0, 0));
        Vec3 along = rotate(toNormal, new Vec3(0, 0, 1));
        Vec3 vertical = new Vec3(0, 1, 0).subtract(normal.scale(normal.y)).normalize();
        // When the normal is nearly vertical, flattening world-up leaves almost nothing, so the
        // frame's z axis is used instead.
        if (vertical.lengthSqr() < .001) vertical = along;
        LocalPlayer player = Minecraft.getInstance().player;
        // Slim skins have thinner arms, so they get a smaller grip radius.
        double gripRadius = player != null && player.getSkin().model() == PlayerSkin.Model.SLIM ? 3 / 32.0 : .125;
        double clearance = Math.min(
                gripRadius / Math.max(.001, Math.abs(vertical.dot(across))),
                .125 / Math.max(.001, Math.abs(vertical.dot(along))));
        return vertical.scale(clearance + radius(round, vertical) * .35)
                .add(normal.scale(radius(round, normal) * .20));
    }

    /**
     * Gives the half-extent, along the normal, of a box with half-sizes .024, .024 and .039 under
     * the given rotation. With no rotation and normal (0,1,0) it returns .024.
     */
    private static double radius(Quaternionf rotation, Vec3 normal) {
        return Math.abs(rotate(rotation, new Vec3(.024, 0, 0)).dot(normal))
                + Math.abs(rotate(rotation, new Vec3(0, .024, 0)).dot(normal))
                + Math.abs(rotate(rotation, new Vec3(0, 0, .039)).dot(normal));
    }

    private static Vec3 rotate(Quaternionf rotation, Vec3 point) {
        var transformed = rotation.transform(new Vector3f((float) point.x, (float) point.y, (float) point.z));
        return new Vec3(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Smoothstep on the value clamped to [0,1]: smooth(0.5) = 0.25 × 2 = 0.5.
     */
    private static float smooth(double value) {
        float x = (float) Math.clamp(value, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    private LauncherHands() {
    }
}
