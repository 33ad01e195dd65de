/*
 * Explosion damage caused by a projectile and its owner. It reports the blast origin as the source
 * position and carries corpseForce, a push that grows as the target nears the origin. Example: at
 * half the radius with exposure 1, the horizontal push is 1400 and the vertical push is (150 +
 * 0.25 × 2250) × 1.2 = 855.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class BlastDamage extends DamageSource {
    public final Vec3 corpseForce;
    private final Vec3 origin;

    public BlastDamage(Projectile source, Vec3 origin, LivingEntity target, double radius, double exposure) {
        super(source.damageSources().explosion(source, source.getOwner()).typeHolder(), source, source.getOwner());
        this.origin = origin;
        // proximity is 1 at the origin and falls linearly to 0 at the radius or beyond.
        double proximity = Math.clamp(1 - target.position().distanceTo(origin) / radius, 0.0, 1.0);
        Vec3 blastFromTarget = target.position().subtract(origin).multiply(1, 0, 1).normalize();
        corpseForce = blastFromTarget.scale((650 + proximity * 1_500) * exposure)
            .add(0, (150 + proximity * proximity * 2_250) * exposure * 1.2, 0);
    }

    @Override public Vec3 getSourcePosition() { return origin; }
}
