/*
 * Computes the swing's aim direction from the view angles plus the swing offset at a progress
 * value. It finds the nearest body the eye-to-end segment touches and turns a local impulse into a
 * world force.
 */
package net.alnolia.left2mine.combat;

/** Swing geometry: swing directions, first contact along a sweep, and hit force. */
public final class MeleeGeometry {
  public record Body(int id, net.minecraft.world.phys.AABB bounds) {}
  public record Contact(int id, net.minecraft.world.phys.Vec3 point) {}

  public static net.minecraft.world.phys.Vec3 direction(
      float pitch, float yaw, MeleeSpec.Swing swing, double progress) {
    // Only pitch is clamped to [-90, 90], so a large swing offset cannot tip past vertical; yaw
    // wraps freely.
    return net.minecraft.world.phys.Vec3.directionFromRotation(
        net.minecraft.util.Mth.clamp(
            pitch + (float) swing.pitch(progress), -90, 90),
        yaw + (float) swing.yaw(progress));
  }

  public static Contact first(net.minecraft.world.phys.Vec3 eye,
      net.minecraft.world.phys.Vec3 end, java.util.List<Body> candidates) {
    Contact closest = null;
    // The search starts at the full segment length squared. Because of the strict < a hit exactly
    // at the end is ignored, and among equal distances the earlier candidate wins.
    double distance = eye.distanceToSqr(end);
    for (Body candidate : candidates) {
      // An eye already inside a box is a contact at distance zero, which beats every other
      // candidate.
      net.minecraft.world.phys.Vec3 hit = candidate.bounds.contains(eye)
          ? eye : candidate.bounds.clip(eye, end).orElse(null);
      if (hit != null && hit.distanceToSqr(eye) < distance) {
        distance = hit.distanceToSqr(eye);
        closest = new Contact(candidate.id, hit);
      }
    }
    // Returns null when no box is touched.
    return closest;
  }

  public static net.minecraft.world.phys.Vec3 force(
      float yaw, net.minecraft.world.phys.Vec3 impulse) {
    net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3
        .directionFromRotation(0, yaw);
    net.minecraft.world.phys.Vec3 right = net.minecraft.world.phys.Vec3
        .directionFromRotation(0, yaw + 90);
    // The impulse's x goes forward, y goes right and z goes straight up, then everything is scaled
    // by 100. Example: yaw 0 with impulse (0.1, 0, 0.05) gives a forward vector of length 10 plus
    // 5 up.
    return forward.scale(impulse.x).add(right.scale(impulse.y))
        .add(0, impulse.z, 0).scale(100);
  }

  private MeleeGeometry() {}
}
