/*
 * Damage source of the mod's "shot" type that names the shooter as the causing entity with no
 * direct entity, and carries the shot's origin, impact point, velocity, damage amount, power and
 * crowning flag.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ShotDamage extends DamageSource {
	private final Vec3 origin, point, velocity; private final float damage, power; private final boolean crown;
	public ShotDamage(LivingEntity shooter, Vec3 origin, Vec3 point, Vec3 velocity, float damage, float power, boolean crown) {
		// Throws if the shot damage type is missing from the registry.
		super(shooter.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, CombatContent.id("shot"))), null, shooter);
		this.origin = origin; this.point = point; this.velocity = velocity; this.damage = damage; this.power = power; this.crown = crown;
	}
	/**
	 * Reports the shot origin rather than the shooter's current position.
	 */
	@Override public Vec3 getSourcePosition() { return origin; }
	public Vec3 impactPoint() { return point; }
	public Vec3 impactVelocity() { return velocity; }
	public float impactDamage() { return damage; }
	public float power() { return power; }
	public boolean crowningHit() { return crown; }
	/** Clears the target's hurt cooldown first so every shot is applied. */
	public boolean apply(LivingEntity target) { target.invulnerableTime = 0; return target.hurt(this, damage); }
}
