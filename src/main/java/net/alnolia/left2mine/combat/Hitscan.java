/*
 * Traces server-side gun shots as stepped rays against living targets, carryable props and smoker
 * tongues. fire builds one direction per pellet from the weapon spread and the lag-compensated
 * aim, traces each through a shared ShotVolley, then applies that volley once. trace first clips
 * the ray against blocks, then walks it in steps the length of the velocity vector, keeping the
 * closest contact per step among live entities, rewound poses, props and tongues. A tongue or prop
 * ends the shot, while living targets can be pierced up to the weapon's penetration limits.
 */
package net.alnolia.left2mine.combat;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.BotTeam;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorState;

public final class Hitscan {
    /**
     * end is where the shot stopped, hits counts struck targets, tongue marks a cut smoker tongue,
     * and impact is the last damage built, or null if none was.
     */
    public record Result(Vec3 end, int hits, boolean tongue, ShotDamage impact) {}
    public static void fire(LivingEntity shooter, float spread) {
        fire(shooter, spread, ShotLagCompensation.current(shooter));
    }

    public static void fire(LivingEntity shooter, float spread, ShotLagCompensation.View lag) {
        WeaponSpec weapon = GunItem.spec(shooter.getMainHandItem());
        Vec3 origin = lag.origin();
        Vec3[] directions = new Vec3[weapon.shot.pellets()];
        // Each direction is the spread direction scaled to length 10 plus the shooter's horizontal
        // velocity. trace uses this vector's length as its step size, so shooter motion changes
        // the step.
        for (int pellet = 0; pellet < directions.length; pellet++) directions[pellet] = shooter.getDeltaMovement().multiply(1, 0, 1).add(FirearmSpread.direction(
            weapon, spread, pellet, lag.pitch(), lag.yaw(), shooter.getRandom()
        ).scale(10));
        ShotVolley volley = new ShotVolley();
        // All pellets feed one volley, so hits from every pellet are gathered before volley.apply
        // runs once.
        for (Vec3 direction : directions) trace(shooter, weapon, origin, direction, volley, lag);
        volley.apply();
    }

    public static Result trace(LivingEntity shooter, WeaponSpec weapon, Vec3 origin, Vec3 velocity) {
        ShotVolley volley = new ShotVolley();
        Result result = trace(shooter, weapon, origin, velocity, volley);
        volley.apply();
        return result;
    }

    public static Result trace(LivingEntity shooter, WeaponSpec weapon, Vec3 origin, Vec3 velocity, ShotVolley volley) {
        return trace(shooter, weapon, origin, velocity, volley, ShotLagCompensation.current(shooter));
    }

    private static Result trace(
        LivingEntity shooter, WeaponSpec weapon, Vec3 origin, Vec3 velocity, ShotVolley volley, ShotLagCompensation.View lag
    ) {
        // The method needs a ServerLevel for entity queries and damage, so any other level fails
        // fast.
        if (!(shooter.level() instanceof ServerLevel level)) throw new IllegalArgumentException("Hitscan requires the server");
        Vec3 ray = velocity.normalize();
        // A zero velocity has no direction, so the shot ends at the origin with no hits.
        if (ray.lengthSqr() < 1.0e-12) return new Result(origin, 0, false, null);
        // The range is divided by 40 to get the ray length, so a range of 2000 reaches 50 units.
        // Later distances are multiplied by 40 to convert back.
        BlockHitResult block = CombatSight.clipLoadedShot(level, origin, origin.add(ray.scale(weapon.shot.range() / 40.0)), shooter);
        Vec3 end = block.getLocation();
        // remaining is the distance to the first block hit, or to the range end. The walk never
        // passes it, so targets behind a wall are not reached.
        double remaining = origin.distanceTo(end), traveled = 0;
        int hits = 0, walls = 0, difficulty = MapSavedData.get(level).difficulty();
        // freePierce turns true after the first pierce. From then on, tongues are ignored and a
        // player's shot passes survivors without harming them.
        boolean freePierce = false;
        // Holds the ids of targets already struck, so the small advance past each contact cannot
        // strike the same body again.
        HashSet<Integer> hitEntities = new HashSet<>();
        ShotDamage lastHit = null;

        while (traveled < remaining) {
            Vec3 from = origin.add(ray.scale(traveled));
            double to = Math.min(remaining, traveled + velocity.length());
            Vec3 next = origin.add(ray.scale(to));
            LivingEntity target = null;
            Vec3 contact = null;
            // Starts as the squared step length, so only contacts inside this step compete. Each
            // closer contact lowers it.
            double bestDistance = from.distanceToSqr(next);
            AABB swept = new AABB(from, next).inflate(InfectedHitboxes.SEARCH_PADDING);
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, swept);
            // Rewound bodies that touch the swept box add their entities even when the live
            // position lies elsewhere.
            for (Map.Entry<Integer, ShotLagCompensation.Pose> entry : lag.targets().entrySet()) if (entry.getValue().body().intersects(swept)
                && level.getEntity(entry.getKey()) instanceof LivingEntity compensated && !candidates.contains(compensated)) candidates.add(compensated);
            for (LivingEntity candidate : candidates) {
                if (candidate == shooter || hitEntities.contains(candidate.getId()) || !candidate.isAlive() || candidate.isSpectator()
                    || SurvivorActor.is(candidate) && (SurvivorState.down(candidate) || SurvivorState.protectedFromFriendlyShotOrMelee(candidate))
                    || candidate instanceof Player player && player.isCreative()) continue;
                // The test uses the rewound body, not the live hitbox. A start point already
                // inside the box counts as a contact at distance zero.
                AABB box = lag.pose(candidate).body(); Vec3 hitPoint = box.contains(from) ? from : box.clip(from, next).orElse(null);
                if (hitPoint != null && hitPoint.distanceToSqr(from) <= bestDistance) {
                    target = candidate; contact = hitPoint; bestDistance = hitPoint.distanceToSqr(from);
                }
            }
            CarryableEntity prop = null; Vec3 propHit = null;
            for (CarryableEntity candidate : level.getEntitiesOfClass(CarryableEntity.class, swept, entity -> !entity.isRemoved())) {
                AABB box = candidate.getBoundingBox(); Vec3 hitPoint = box.contains(from) ? from : box.clip(from, next).orElse(null);
                // The check is <= and runs after the entity pass, so a prop at the same distance
                // as a living target wins.
                if (hitPoint != null && hitPoint.distanceToSqr(from) <= bestDistance) { prop = candidate; propHit = hitPoint; bestDistance = hitPoint.distanceToSqr(from); }
            }
            SpecialInfected tongueTarget = null; Vec3 tongueHit = null;
            // Only player survivors cut tongues, and only before anything has been pierced. A
            // smoker counts only if its victim is a valid survivor other than the shooter.
            if (!freePierce && shooter instanceof Player && SurvivorActor.is(shooter)) for (SpecialInfected smoker : BotTeam.get(level).specials) {
                if (smoker.kind != SpecialKind.SMOKER || !smoker.isAlive() || smoker.isRemoved()
                    || !(level.getEntity(smoker.victimId()) instanceof LivingEntity victim) || !SurvivorActor.valid(victim) || victim.getUUID().equals(shooter.getUUID())) continue;
                Optional<Vec3> candidate = TongueGeometry.hit(from, next, smoker.getEyePosition(), TongueGeometry.attachment(smoker, victim, 1));
                // The check is a strict <, so an entity or prop at equal distance takes priority
                // over the tongue.
                if (candidate.isPresent() && from.distanceToSqr(candidate.get()) < bestDistance) { tongueTarget = smoker; tongueHit = candidate.get(); bestDistance = from.distanceToSqr(candidate.get()); }
            }
            // Cutting a tongue frees the victim and ends the shot without damaging the smoker.
            if (tongueTarget != null) { tongueTarget.release(shooter); return new Result(tongueHit, hits, true, lastHit); }
            if (prop != null) {
                ShotDamage propDamage = new ShotDamage(shooter, from, propHit, velocity, FirearmDamage.falloff(weapon, (float) (traveled + Math.sqrt(bestDistance)) * 40), weapon.shot.power(), false);
                prop.hurt(propDamage, propDamage.impactDamage()); return new Result(propHit, hits + 1, false, propDamage);
            }
            if (target == null) { traveled = to; continue; }
            // For example, traveled 0.5 plus an in-step distance of 0.25 gives 0.75, which times
            // 40 is 30, the distance used for falloff.
            hitEntities.add(target.getId()); float distanceBlocks = (float) (traveled + Math.sqrt(bestDistance)) * 40;
            boolean survivor = SurvivorActor.is(target);
            // If a player may not harm the victim, or a bot hits a survivor, the shot stops at the
            // contact with no damage.
            if (target instanceof Player victim && shooter instanceof Player attacker && !attacker.canHarmPlayer(victim)
                || survivor && shooter instanceof SurvivorBot) return new Result(contact, hits, false, lastHit);
            if (!(survivor && freePierce && shooter instanceof Player)) {
                float damage = FirearmDamage.falloff(weapon, distanceBlocks); var pose = lag.pose(target);
                // Point-blank is measured from the compensated origin, lowered by the eye height
                // minus 0.1, to the rewound position. It holds within 2.5.
                Vec3 muzzleAtImpact = lag.origin().add(0, -shooter.getEyeHeight() + .1, 0);
                boolean pointBlank = muzzleAtImpact.distanceTo(pose.position()) <= 2.5; boolean crown = false;
                if (target instanceof CommonInfected) {
                    damage = FirearmDamage.common(weapon, distanceBlocks, difficulty, InfectedHitboxes.headshot(pose.body(), contact), pointBlank, target.getHealth() + target.getAbsorptionAmount());
                } else if (target instanceof SpecialInfected special) {
                    damage = FirearmDamage.special(weapon, special.kind, MeleeDamage.part(pose.body(), pose.position(), pose.yaw(), contact), distanceBlocks, difficulty, pointBlank, special.kind == SpecialKind.CHARGER && (special.action() == 2 || special.action() == 3));
                    crown = special.kind == SpecialKind.WITCH && special.action() == 0 && weapon.shotgun() && pointBlank;
                }
                // For a player hitting a survivor, friendly-fire damage from base damage and
                // difficulty replaces every value computed above.
                if (survivor && shooter instanceof Player) damage = L4D2Balance.friendlyFireDamage(weapon.shot.damage(), difficulty);
                // The offset from the rewound pose to the live position moves the recorded points
                // onto where the target stands now.
                Vec3 correctedContact = target.position().subtract(pose.position());
                lastHit = new ShotDamage(shooter, from.add(correctedContact), contact.add(correctedContact), velocity, damage, weapon.shot.power(), crown); volley.hit(target, lastHit); hits++;
                if (survivor) return new Result(contact, hits, false, lastHit);
            }
            // Within characterPenetrationMaxDistance, piercing costs nothing. Beyond it, each
            // pierce uses a layer. With 1 layer, the first target is pierced, and the second takes
            // damage and ends the shot.
            boolean penetrationBlocks = weapon.shot.characterPenetrationMaxDistance() > 0 && distanceBlocks <= weapon.shot.characterPenetrationMaxDistance();
            if (!penetrationBlocks && walls >= weapon.shot.penetrationLayers()) return new Result(contact, hits, false, lastHit);
            if (!penetrationBlocks) walls++; freePierce = true;
            // The walk steps 0.01 past the contact so the next step begins beyond the pierced
            // body.
            traveled += Math.sqrt(bestDistance) + .01;
        }
        // The impact effect is sent only when the walk reaches a struck block in a loaded chunk.
        if (block.getType() != HitResult.Type.MISS && level.hasChunkAt(block.getBlockPos())) BulletImpact.send(level, block, weapon.shotgun());
        return new Result(end, hits, false, lastHit);
    }

    private Hitscan() {}
}
