/*
 * Computes a ragdoll's launch impulse from where the hit came from. Strength drops with distance
 * scaled by the victim's maximum health, is floored at zero, and its vertical part is halved and
 * raised by 7.5.
 */
package net.alnolia.left2mine.ragdoll;

import net.minecraft.world.phys.Vec3;

public final class RagdollImpulse {
    private RagdollImpulse() {
    }

    public static Vec3 from(Vec3 body, Vec3 source, float maxHealth, boolean explosive) {
        return from(body, source, maxHealth, 1.0F, explosive);
    }

    public static Vec3 from(Vec3 body, Vec3 source, float maxHealth, float power, boolean explosive) {
        Vec3 away = body.subtract(source);
        // Base is 2500 for explosions, where power is ignored, or 1000 times power; e.g. distance
        // 4, maxHealth 20, power 1 gives 1000 - 250*4/20 = 950.
        double magnitude = Math.max(
                0.0D,
                (explosive ? 2500.0F : 1000.0F * power) - 250.0D * away.length() / Math.max(1.0F, maxHealth)
        );
        // When body and source coincide, normalize yields zero, leaving only the upward 7.5.
        Vec3 impulse = away.normalize().scale(magnitude);
        return new Vec3(impulse.x, impulse.y / 2.0D + 7.5D, impulse.z);
    }

    // Pushes along the projectile's direction; without a usable direction it falls back to the
    // push away from the muzzle.
    public static Vec3 shot(Vec3 body, Vec3 muzzle, Vec3 projectileDirection, float maxHealth, float power) {
        if (projectileDirection.lengthSqr() < 1.0E-12D) {
            return from(body, muzzle, maxHealth, power, false);
        }
        // Falloff still uses the muzzle distance; only the direction comes from the projectile.
        double distance = body.distanceTo(muzzle);
        double magnitude = Math.max(0.0D, 1000.0F * power - 250.0D * distance / Math.max(1.0F, maxHealth));
        Vec3 impulse = projectileDirection.normalize().scale(magnitude);
        return new Vec3(impulse.x, impulse.y / 2.0D + 7.5D, impulse.z);
    }
}
