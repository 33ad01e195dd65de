/*
 * Pulls the support (left) hand onto a per-weapon fore-end grip point while the animated hand
 * stays near its idle rest relative to the weapon. The grip table is built at class load from
 * compiled idle poses, so GunMotion must load first. fit blends the hand toward a solved contact
 * by a weight that fades as the hand drifts from rest. For the grenade launcher, fit first places
 * the right hand on a fixed front point. Track arrays are cloned, so input poses are not changed.
 */
package net.alnolia.left2mine.client;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.WeaponSpec;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Gun-specific fore-end anchoring for the support hand. */
final class GunHands {
    /**
     * contact is the grip point and rest the idle left hand, both in weapon-local model units.
     * dynamic makes the contact follow the SLIDE track, and fixedSupport ignores vertical drift.
     */
    private record ForeEnd(Vec3 contact, Vec3 rest, boolean dynamic, boolean fixedSupport) {}

    private static final MeleeHands.SupportArm DEFAULT_ARM = new MeleeHands.SupportArm(
        new Vec3(-0.450, -0.650, 0.150), new Vec3(-0.400, -0.500, -0.150));

    private static final Map<WeaponSpec, ForeEnd> FORE_ENDS = Map.ofEntries(
        entry(WeaponSpec.AK47, 8.735, 17.550, false, true),
        entry(WeaponSpec.M16, 8.030, 12.000, false, false),
        entry(WeaponSpec.COMBAT_RIFLE, 8.760, 17.700, false, false),
        entry(WeaponSpec.HUNTING_RIFLE, 9.846, 16.000, false, false),
        entry(WeaponSpec.SNIPER_RIFLE, 10.760, 16.000, false, false),
        entry(WeaponSpec.PUMP_SHOTGUN, 7.615, 19.000, true, false),
        entry(WeaponSpec.CHROME_SHOTGUN, 7.615, 19.000, true, false),
        entry(WeaponSpec.AUTO_SHOTGUN, 6.951, 16.000, false, true),
        entry(WeaponSpec.COMBAT_SHOTGUN, 7.870, 18.000, false, true),
        entry(WeaponSpec.GRENADE_LAUNCHER, 9.36620, 24.000, true, false),
        entry(WeaponSpec.M60, 9.47344, 14.000, false, true));

    /**
     * y and z are pixel coordinates on the model's centerline, converted by (v − 8) · modelScale /
     * 16.
     */
    private static Map.Entry<WeaponSpec, ForeEnd> entry(WeaponSpec spec, double y, double z, boolean dynamic, boolean fixedSupport) {
        GunMotion.Asset asset = GunMotion.asset(spec.id);
        GunMotion.Pose rest = asset.sample("idle", 0.0);
        return Map.entry(spec, new ForeEnd(new Vec3(0.0, (y - 8.0) * asset.modelScale() / 16.0, (z - 8.0) * asset.modelScale() / 16.0),
            inverse(rest.get(GunMotion.WEAPON), rest.get(GunMotion.LEFT_HAND).position()), dynamic, fixedSupport));
    }

    static GunMotion.Pose fit(WeaponSpec spec, GunMotion.Pose pose, MeleeHands.SupportArm arm) {
        // Pull the support hand onto the fore-end while it stays close to its idle rest.
        if (spec == WeaponSpec.GRENADE_LAUNCHER) pose = launcherGrip(pose);
        ForeEnd end = FORE_ENDS.get(spec);
        // Weapons without a fore-end entry pass through unchanged.
        if (end == null) return pose;
        GunMotion.Transform weapon = pose.get(GunMotion.WEAPON);
        Vec3 sourceHand = pose.get(GunMotion.LEFT_HAND).position();
        Vec3 currentRest = inverse(weapon, sourceHand);
        Vec3 contact = end.contact;
        if (end.dynamic) {
            // Moves both the rest check and the contact with the moving part, so a pump stroke
            // carries the hand along.
            currentRest = inverse(pose.get(GunMotion.SLIDE), currentRest);
            contact = pose.get(GunMotion.SLIDE).local(contact);
        }
        Vec3 drift = currentRest.subtract(end.rest);
        if (end.fixedSupport) {
            // Vertical movement away from the rest does not release the hand.
            drift = new Vec3(drift.x, 0.0, drift.z);
        }
        // Full pull when drift is at most 0.025, none at 0.140 or more. A drift of 0.0825 gives
        // (0.140 − 0.0825)/0.115 = 0.5, so solve is 0.5.
        float solve = smooth((0.140 - drift.length()) / 0.115);
        // Returns the same pose instance when the hand is too far from rest.
        if (solve == 0.0F) return pose;
        Vec3 weaponContact = weapon.local(contact);
        // The weapon's local +Y axis in pose space.
        Vec3 left = rotate(weapon.rotation(), new Vec3(0, 1, 0));
        MeleeHands.SupportArm supportTuning = arm == null ? DEFAULT_ARM : arm;
        Vec3 elbow = pose.get(GunMotion.LEFT_ELBOW).position();
        Vec3 solved = sourceHand;
        // Iterate the contact constraint: moving the hand changes the support
        // direction, so a single edge/plane projection can leave a gap.
        for (int i = 0; i < 5; i++) {
            Vec3 support = MeleeHands.supportDirection(solved, elbow, supportTuning);
            // Places the hand the cap-edge distance back from the contact along the support
            // normal, plus 0.006 along that axis.
            solved = weaponContact.subtract(capEdge(support, left)).add(left.scale(0.006));
        }
        GunMotion.Transform[] tracks = pose.tracks().clone();
        // Only the hand's position is blended; its rotation and every other track are kept.
        tracks[GunMotion.LEFT_HAND] = new GunMotion.Transform(sourceHand.lerp(solved, solve), pose.get(GunMotion.LEFT_HAND).rotation());
        return new GunMotion.Pose(tracks);
    }

    private static GunMotion.Pose launcherGrip(GunMotion.Pose pose) {
        GunMotion.Transform weapon = pose.get(GunMotion.WEAPON);
        Vec3 left = rotate(weapon.rotation(), new Vec3(0, 1, 0));
        Vec3 front = weapon.local(new Vec3(0.000, 0.039, -0.150));
        Vec3 hand = pose.get(GunMotion.RIGHT_HAND).position();
        Vec3 elbow = pose.get(GunMotion.RIGHT_ELBOW).position();
        for (int i = 0; i < 5; i++) {
            // Same edge fit as fit, but without the 0.006 offset or a blend weight, so it always
            // applies.
            hand = front.subtract(capEdge(MeleeHands.supportDirection(hand, elbow, LauncherHands.PRIMARY), left));
        }
        GunMotion.Transform[] tracks = pose.tracks().clone();
        tracks[GunMotion.RIGHT_HAND] = new GunMotion.Transform(hand, pose.get(GunMotion.RIGHT_HAND).rotation());
        return new GunMotion.Pose(tracks);
    }

    private static Vec3 capEdge(Vec3 inward, Vec3 left) {
        // Frame whose +Y is the inward support direction; its X and Z axes give the arm's width
        // and thickness.
        Quaternionf orientation = new Quaternionf().rotationTo(0, 1, 0, (float)inward.x, (float)inward.y, (float)inward.z);
        Vec3 normal = left.subtract(inward.scale(left.dot(inward))).normalize();
        Vec3 width = rotate(orientation, new Vec3(1, 0, 0));
        Vec3 thickness = rotate(orientation, new Vec3(0, 0, 1));
        // When left is nearly parallel to inward, the projection collapses, so the thickness axis
        // is used instead.
        if (normal.lengthSqr() < 0.001) normal = thickness;
        Minecraft minecraft = Minecraft.getInstance();
        boolean slim = minecraft.player != null && minecraft.player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Contact pad extent: arm width (slim or classic) plus a margin, and a fixed depth.
        double radialWidth = ((slim ? 1.5 : 2.0) + 0.18) / 16.0;
        double radialThickness = 0.136250;
        // Distance along normal to whichever bound it reaches first. The 0.001 floor avoids
        // division by zero when normal is perpendicular to an axis.
        double radialScale = Math.min(radialWidth / Math.max(0.001, Math.abs(normal.dot(width))),
            radialThickness / Math.max(0.001, Math.abs(normal.dot(thickness))));
        return normal.scale(radialScale);
    }

    private static Vec3 inverse(GunMotion.Transform transform, Vec3 point) {
        // Maps a point into the transform's local frame by removing the translation, then rotating
        // by the conjugate, which inverts a unit quaternion.
        return rotate(new Quaternionf(transform.rotation()).conjugate(), point.subtract(transform.position()));
    }

    private static Vec3 rotate(Quaternionf orientation, Vec3 vector) {
        Vector3f rotated = orientation.transform(new Vector3f((float)vector.x, (float)vector.y, (float)vector.z));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    private static float smooth(double value) {
        float t = (float)Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    private GunHands() {}
}
