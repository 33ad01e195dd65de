/*
 * Resolves a projectile explosion in two variants, pipe and launcher, which differ in radius,
 * sound, damage formulas and a launcher-only stumble ring that reaches past the damage radius.
 * Carryable entities in range and in sight take one damage point each. Each living entity then
 * gets an exposure, which is linear falloff times the vanilla seen-percent. Exposure drives the
 * push and the damage, with special cases for direct hits, common infected, survivors and friendly
 * fire.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;

/** Explosion caused by a thrown or fired projectile. */
public final class ExplosiveBlast {
	public static final double PIPE_RADIUS = 6.0D;
	public static final double LAUNCHER_RADIUS = 4.5D;
	public static final double LAUNCHER_STUMBLE_RADIUS = 6.25D;
	static final double INFECTED_LIFT_SCALE = 1.2D;

	public static void detonate(Projectile projectile, boolean launcher, Entity directHit) {
		if (!(projectile.level() instanceof ServerLevel level)) return;
		// Tumbling projectiles explode from the centre of their bounding box; other projectiles
		// explode from their position.
		Vec3 origin = projectile instanceof TumblingProjectile
			? projectile.getBoundingBox().getCenter() : projectile.position();
		double radius = launcher ? LAUNCHER_RADIUS : PIPE_RADIUS;
		level.playSound(null, projectile.blockPosition(),
			launcher ? CombatContent.weaponSound("grenadelauncher_explode") : SoundEvents.GENERIC_EXPLODE.value(),
			SoundSource.BLOCKS, 4.0F, launcher ? 1.0F : 0.7F);
		CombatEffects.blast(level, origin);
		for (CarryableEntity carryable : level.getEntitiesOfClass(CarryableEntity.class,
			projectile.getBoundingBox().inflate(radius), e -> e != projectile && !e.isRemoved())) {
			if (carryable.getBoundingBox().getCenter().distanceTo(origin) < radius
				&& CombatSight.visible(level, origin.add(0.0D, 0.1D, 0.0D), carryable.getBoundingBox().getCenter(), projectile))
				carryable.hurt(level.damageSources().explosion(projectile, projectile.getOwner()), 1);
		}
		// The query box uses the larger stumble radius for launchers, and it excludes spectators
		// and creative-mode players.
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
			projectile.getBoundingBox().inflate(launcher ? LAUNCHER_STUMBLE_RADIUS : radius),
			e -> e.isAlive() && !e.isSpectator()
				&& (!(e instanceof Player player) || !player.isCreative()))) {
			double distance = victim.position().distanceTo(origin);
			double vanillaExposure = Explosion.getSeenPercent(origin, victim);
			// Example: distance 3 with radius 6 gives a linear exposure of 0.5, which is then
			// scaled by the seen-percent.
			double linearExposure = Math.max(0.0D, 1.0D - distance / radius);
			double exposure = linearExposure * vanillaExposure;
			boolean infected = victim instanceof CommonInfected || victim instanceof SpecialInfected;
			boolean outsideVfxRadius = distance > radius;
			// Tanks and chargers are excluded from the launcher's stagger.
			boolean hitVersusInfected = launcher && infected
				&& (!(victim instanceof SpecialInfected special) || (special.kind != SpecialKind.TANK && special.kind != SpecialKind.CHARGER));
			// Skips victims beyond reach. It also skips victims other than the direct hit that are
			// out of sight, except for pipe blasts closer than 2 blocks. Launcher victims with no
			// vanilla exposure are skipped too.
			if (distance > (launcher ? LAUNCHER_STUMBLE_RADIUS : radius)
				|| (victim != directHit && (launcher || distance >= 2.0D)
					&& !CombatSight.visible(level, origin.add(0.0D, 0.1D, 0.0D), victim.getEyePosition(), projectile))
				|| (launcher && vanillaExposure <= 0.0D && victim != directHit)) continue;
			if (hitVersusInfected) {
				if (victim instanceof SpecialInfected special && projectile.getOwner() instanceof LivingEntity owner)
					special.shove(owner);
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 5, true, false));
				// The stumble ring gets only a horizontal kick. Example: distance 5.5 gives 0.35 ×
				// (1 − 5.5/6.25) ≈ 0.042, scaled by the seen-percent.
				if (outsideVfxRadius) {
					Vec3 kick = victim.position().subtract(origin).multiply(1.0D, 0.0D, 1.0D).normalize()
						.scale(0.35D * (1.0D - distance / LAUNCHER_STUMBLE_RADIUS) * vanillaExposure);
					victim.push(kick);
					victim.hasImpulse = true;
				}
			}
			// Beyond the damage radius only the stagger applies, unless the victim is the direct
			// hit.
			if (distance >= radius && victim != directHit) continue;
			double resistance = 1.0D - victim.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
			Vec3 blast = victim.getEyePosition().subtract(origin).normalize().scale(exposure);
			if (infected) {
				// Infected are pushed flat and lifted along a curve that grows with closeness.
				Vec3 flat = victim.position().subtract(origin).multiply(1.0D, 0.0D, 1.0D).normalize().scale(exposure);
				// Example: a linear exposure of 0.5 gives 0.09 + 0.1425 = 0.2325 times the
				// seen-percent, and the lift scale raises it to about 0.279.
				double total = (0.18D * linearExposure + 0.57D * linearExposure * linearExposure) * vanillaExposure;
				blast = flat.add(0.0D, total * INFECTED_LIFT_SCALE, 0.0D);
			}
			victim.push(blast.scale(resistance));
			victim.hasImpulse = true;
			if (victim instanceof Player player) player.hurtMarked = true;
			boolean survivor = SurvivorActor.is(victim);
			float damage;
			if (!launcher) {
				// Common infected always die; survivors take a flat amount.
				damage = victim instanceof CommonInfected ? victim.getHealth() + victim.getAbsorptionAmount() + 1.0F
					: (survivor ? 2.0F : (int) ((exposure * exposure + exposure) * 21.0D + 1.0D));
			} else {
				// A direct hit deals 1000, or 400 to a tank. Survivors take at most 400 × 0.05 =
				// 20.
				damage = (float) (400.0D * exposure);
				if (victim == directHit) damage = victim instanceof SpecialInfected special && special.kind == SpecialKind.TANK
					? 400.0F : 1000.0F;
				if (victim instanceof CommonInfected) damage = victim.getHealth() + victim.getAbsorptionAmount() + 1.0F;
				if (survivor) damage = Math.min(400.0F,
					damage) * 0.2F * 0.25F;
			}
			// Survivor-caused blasts spare bots' and protected players' teammates and halve the rest.
			if (victim != projectile.getOwner() && survivor && projectile.getOwner() instanceof LivingEntity owner
				&& SurvivorActor.is(owner)) {
				// Bot-caused blasts never hurt survivors; player-caused blasts skip players they
				// cannot harm.
				if (owner instanceof SurvivorBot || owner instanceof Player attacker
					&& victim instanceof Player target && !attacker.canHarmPlayer(target)) continue;
				damage *= 0.5F;
			}
			if (damage <= 0.0F) continue;
			// Clearing the hurt cooldown keeps an earlier hit from absorbing this damage.
			victim.invulnerableTime = 0;
			// A direct hit uses full exposure for the damage source.
			victim.hurt(new BlastDamage(projectile, origin, victim, radius,
				victim == directHit ? 1.0D : vanillaExposure), damage);
		}
	}

	private ExplosiveBlast() {}
}
