/*
 * Computes where a gun-mounted flashlight points during animated actions and melee shoves, writing
 * a direction into a caller-supplied vector. weight turns an action and its elapsed age into a 0–1
 * smoothstep factor. The caller passes that factor to animated, which turns the existing beam
 * toward the weapon's forward axis. shove instead overwrites the direction with a scripted swing.
 * Both finish with a tilt of a tenth of the view yaw and pitch.
 */
package net.alnolia.left2mine.client;

import net.alnolia.left2mine.combat.GunMotionNetwork;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Flashlight aim for animated guns: blends toward the weapon during actions and follows melee shoves. */
final class GunFlashlightAim {
    /**
     * Degrees-to-radians factor (π/180).
     */
    private static final float RAD = 0.017453292F;

    static float weight(GunMotionNetwork.Action action, double age, double total) {
        return weight(action, age, total, false);
    }

    static float weight(GunMotionNetwork.Action action, double age, double total, boolean shellReload) {
        if (shellReload && action.reload()) {
            // Shell-by-shell reloads: the start fades in over the first 55 units of age, the loop
            // holds full weight, and the end fades out over its last 70.
            double distance = action == GunMotionNetwork.Action.RELOAD_END ? (total - age) / 70.0
                : action == GunMotionNetwork.Action.RELOAD_LOOP ? 1.0 : age / 55.0;
            float t = (float)Math.clamp(distance, 0.0, 1.0);
            return t * t * (3.0F - 2.0F * t);
        }
        if (action == GunMotionNetwork.Action.FIRE || action == GunMotionNetwork.Action.FIRE_LAST
            || action == GunMotionNetwork.Action.FIRE_LEFT || action == GunMotionNetwork.Action.FIRE_LAST_LEFT || age <= 0.0 || age >= total) return 0;
        // Ramps in over 55 and out over 70, in the units of age and total. With total 500, age
        // 27.5 gives t = 0.5 and weight 0.5, and age 100 clamps to weight 1.
        float t = (float)Math.clamp(Math.min(age / 55.0, (total - age) / 70.0), 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    static void animated(Quaternionfc weapon, float aimScale, boolean leftHand, float pitch, float yaw, float weight, Vector3f output) {
        if (weight <= 0.0F) return;
        // The weapon's local +Z axis, mirrored in X for the left hand and squashed sideways and
        // vertically by aimScale.
        Vector3f bind = weapon.transform(new Vector3f(0, 0, 1)).mul(leftHand ? -aimScale : aimScale, aimScale, 1).normalize();
        bind.rotateY(yaw * 0.1F * RAD).rotateX(pitch * 0.1F * RAD);
        // Turns output toward bind by the weight fraction of the shortest arc, so weight 1 points
        // it exactly along bind.
        new Quaternionf().slerp(new Quaternionf().rotationTo(output, bind), weight).transform(output).normalize();
    }

    static void shove(float progress, boolean leftHand, float pitch, float yaw, Vector3f output) {
        if (progress <= 0.0F || progress >= 1.0F) return;
        int sign = leftHand ? -1 : 1;
        // Rises to 1 at progress 0.25 and falls back to 0 at 1. At either end the two Y turns
        // cancel, so the beam starts and ends along -Z.
        float windup = (float)Math.sin(Math.sqrt(progress) * Math.PI);
        new Quaternionf().rotationY(sign * (45.0F - 20.0F * (float)Math.sin(progress * progress * Math.PI)) * RAD)
            .rotateZ(sign * windup * -20.0F * RAD)
            .rotateX(windup * -80.0F * RAD)
            .rotateY(sign * -45 * RAD)
            .transform(output.set(0, 0, -1));
        output.rotateY(yaw * 0.1F * RAD).rotateX(pitch * 0.1F * RAD).normalize();
    }

    private GunFlashlightAim() {}
}
