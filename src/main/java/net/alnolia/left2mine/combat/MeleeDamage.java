/*
 * Builds the melee damage source, which carries the hit point, force, sharpness and velocity, and
 * sorts a hit into a body part. part maps the hit's height within the body box to head or leg, and
 * otherwise uses the sideways offset to choose right arm or body. infected then scales damage for
 * special infected by that part and kind. Friendly-fire damage comes from the balance table at a
 * fixed base of 30.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Melee's source data plus part, friendly-fire, and special-infected rules. */
public final class MeleeDamage extends DamageSource {
  public final net.minecraft.world.phys.Vec3 point, force, velocity;
  public final boolean sharp;

  public MeleeDamage(
      LivingEntity attacker, net.minecraft.world.phys.Vec3 point,
      net.minecraft.world.phys.Vec3 force, boolean sharp) {
    // Callers that pass no velocity get a zero vector.
    this(attacker, point, force, sharp, net.minecraft.world.phys.Vec3.ZERO);
  }

  public MeleeDamage(
      LivingEntity attacker, net.minecraft.world.phys.Vec3 point,
      net.minecraft.world.phys.Vec3 force, boolean sharp,
      net.minecraft.world.phys.Vec3 velocity) {
    // The melee damage type is looked up by key in the attacker's registry, and construction
    // throws if that type is not registered.
    super(attacker.registryAccess()
        .registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
        .getHolderOrThrow(net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DAMAGE_TYPE,
            CombatContent.id("melee"))), attacker);
    this.point = point;
    this.force = force;
    this.sharp = sharp;
    this.velocity = velocity;
  }

  public enum Part { HEAD, RIGHT_ARM, BODY, LEG }

  /**
   * HEAD and LEG are fractions of box height; ARM is a fraction of box width.
   */
  private static final double HEAD = 0.775, ARM = 0.28, LEG = 0.35;

  public static Part part(LivingEntity target, net.minecraft.world.phys.Vec3 hit) {
    return part(InfectedHitboxes.body(target), target.position(), target.yBodyRot, hit);
  }

  public static Part part(
      net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 position,
      float yaw, net.minecraft.world.phys.Vec3 hit) {
    // Example: a box from minY 0 with height 2 and hit.y 1.6 gives 0.8, which is above 0.775, so
    // HEAD; hit.y 0.6 gives 0.3, which is below 0.35, so LEG.
    double height = (hit.y - box.minY) / box.getYsize();
    if (height > HEAD) return Part.HEAD;
    if (height < LEG) return Part.LEG;
    // The yaw+90 vector is horizontal and perpendicular to the body's facing, so the dot product
    // is a signed sideways offset from the entity's position. Only a positive offset past 28% of
    // the width counts as an arm: with width 0.6 the limit is 0.168, and any other offset stays
    // BODY.
    double lateral = hit.subtract(position).dot(net.minecraft.world.phys.Vec3.directionFromRotation(
        0, yaw + 90));
    return lateral > box.getXsize() * ARM ? Part.RIGHT_ARM : Part.BODY;
  }

  /** Applies special-infected hitbox rules to a melee hit. */
  public static float infected(
      SpecialKind kind, float damage, float max, Part part, boolean charging) {
    // Normal mobs keep their damage, while tanks and witches take a fixed share of max whatever
    // part is hit.
    if (kind == null) return damage;
    if (kind == SpecialKind.TANK) return max * 0.05F;
    if (kind == SpecialKind.WITCH) return max * 0.25F;
    // Head hits are ×4. Charger, spitter and jockey take ×1.25 on the right arm, and other kinds
    // take ×0.75 on legs.
    float multiplier = part == Part.HEAD ? 4 : 1;
    if (kind == SpecialKind.CHARGER || kind == SpecialKind.SPITTER
        || kind == SpecialKind.JOCKEY) {
      if (part == Part.RIGHT_ARM) multiplier = 1.25F;
    } else {
      if (part == Part.LEG) multiplier = 0.75F;
    }
    // Charger damage ignores the incoming value. Example: max 600 on a head hit while charging
    // gives 390 × 4 / 3 = 520.
    if (kind == SpecialKind.CHARGER) damage = max * 0.65F;
    return damage * multiplier / (kind == SpecialKind.CHARGER && charging ? 3 : 1);
  }

  /** Friendly-fire damage of a melee hit at the given difficulty. */
  public static float friendly(MeleeSpec profile, int difficulty) {
    return L4D2Balance.friendlyFireDamage(30F, difficulty);
  }
}
