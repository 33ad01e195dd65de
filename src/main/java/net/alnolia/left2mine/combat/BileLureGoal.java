/*
 * AI goal that draws a common infected to bile. It picks biled survivors first, then infected
 * marked with INFECTED_BILE, then bile clouds, nearest first, taking the first one a path reaches.
 * While running it re-chooses every 10 ticks and repaths every 10 ticks, with a fallback route
 * search when normal navigation fails. It punches a living lure every 20 ticks when in reach and
 * in sight.
 */
package net.alnolia.left2mine.combat;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;

final class BileLureGoal extends Goal {
    private final CommonInfected mob;
    private Entity lure;
    /**
     * Game-time deadlines for the next choice, path and attack.
     */
    private long nextSearch, nextPath, nextAttack;

    BileLureGoal(CommonInfected mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    boolean targeting(LivingEntity entity) { return lure == entity; }
    boolean targetingSurvivor() { return lure instanceof LivingEntity living && SurvivorActor.targetable(living); }

    @Override public boolean canUse() {
        // A burning mob never starts luring, and searches are throttled to once per 10 ticks.
        if (mob.isOnFire() || !(mob.level() instanceof ServerLevel level) || level.getGameTime() < nextSearch) return false;
        nextSearch = level.getGameTime() + 10;
        lure = choose(level);
        return lure != null;
    }

    private Entity choose(ServerLevel level) {
        AABB area = mob.getBoundingBox().inflate(BileCloud.LURE_RADIUS);
        java.util.List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, area,
            entity -> entity != mob && entity.isAlive() && mob.distanceToSqr(entity) < BileCloud.LURE_RADIUS * BileCloud.LURE_RADIUS
                && (SurvivorActor.targetable(entity) && entity.hasEffect(SpecialContent.BILE)
                    || (entity instanceof CommonInfected || entity instanceof SpecialInfected) && entity.hasEffect(SpecialContent.INFECTED_BILE)));
        // Survivors sort ahead of infected, then by distance, so a reachable survivor always wins.
        candidates.sort(Comparator.comparingInt((LivingEntity e) -> SurvivorActor.is(e) ? 0 : 1)
            .thenComparingDouble(mob::distanceToSqr));
        for (LivingEntity candidate : candidates)
            if (InfectedPaths.findCommon(level, mob.blockPosition(), candidate).reaches()) return candidate;
        // Clouds are tried only when no living candidate is reachable; their path goes to the
        // cloud's block position.
        for (BileCloud cloud : level.getEntitiesOfClass(BileCloud.class, area,
            entity -> entity.isAlive() && mob.distanceToSqr(entity) < BileCloud.LURE_RADIUS * BileCloud.LURE_RADIUS).stream()
            .sorted(Comparator.comparingDouble(mob::distanceToSqr)).toList())
            if (InfectedPaths.findCommon(level, mob.blockPosition(), cloud.blockPosition()).reaches()) return cloud;
        return null;
    }

    @Override public boolean canContinueToUse() {
        // A living lure is kept only while it still has either bile effect; a cloud is kept while
        // it is alive and within range.
        return lure != null && lure.isAlive() && !(lure instanceof SurvivorBot bot && bot.invincible())
            && !mob.isOnFire() && mob.distanceToSqr(lure) < BileCloud.LURE_RADIUS * BileCloud.LURE_RADIUS
            && (!(lure instanceof LivingEntity living) || living.hasEffect(SpecialContent.BILE) || living.hasEffect(SpecialContent.INFECTED_BILE));
    }

    /**
     * Zeroing nextPath makes the first tick path at once.
     */
    @Override public void start() { mob.alert(); nextPath = 0; }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void tick() {
        ServerLevel level = (ServerLevel) mob.level();
        long now = level.getGameTime();
        if (now >= nextSearch) {
            nextSearch = now + 10;
            Entity preferred = choose(level);
            // A null result keeps the current lure; a different choice replaces it and forces a
            // new path.
            if (preferred != null && preferred != lure) { lure = preferred; nextPath = 0; }
        }
        // Lures that are not living, such as clouds, count as touched within 1 block.
        double reach = lure instanceof LivingEntity living ? CommonInfected.punchReachSqr(living) : 1;
        boolean inContact = mob.distanceToSqr(lure) <= reach;
        if (inContact) mob.getNavigation().stop();
        else if (now >= nextPath) {
            nextPath = now + 10;
            if (!mob.getNavigation().moveTo(lure, 1)) {
                InfectedPaths.Result route = InfectedPaths.findCommon(level, mob.blockPosition(), lure);
                if (route.reaches()) mob.getNavigation().moveTo(route.path(), 1);
            }
            // When navigation has finished within 2.5 blocks (6.25 squared), the mob steers
            // straight at the lure.
            if (mob.getNavigation().isDone() && mob.distanceToSqr(lure) < 6.25)
                mob.getMoveControl().setWantedPosition(lure.getX(), lure.getY(), lure.getZ(), 1);
        }
        if (inContact || mob.swinging) mob.getLookControl().setLookAt(lure, 30, 30);
        else if (targetingSurvivor()) InfectedFacing.pursue(mob, (LivingEntity) lure);
        else InfectedFacing.followRoute(mob);
        // Attacks need contact, the 20-tick cooldown and line of sight, and apply only to living
        // lures.
        if (inContact && lure instanceof LivingEntity victim && now >= nextAttack && mob.hasLineOfSight(victim)) {
            nextAttack = now + 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(victim);
        }
    }

    @Override public void stop() { mob.getNavigation().stop(); lure = null; }
}
