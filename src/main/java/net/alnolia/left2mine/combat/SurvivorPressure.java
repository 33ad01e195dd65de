/*
 * Keeps a per-level survey of which survivors are busy with common infected and summarises it
 * around one target for the stalker's opening check. The survey is rebuilt at most every 10 game
 * ticks from the first eight able survivors and shared by every caller in that level. around then
 * counts survivors still able and within 24 blocks of the target. A survivor is busy when commons
 * that can see them crowd or touch them.
 */
package net.alnolia.left2mine.combat;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.bot.SurvivorActor;

/**
 * Server-cached estimate of how busy survivors are with common infected.
 */
public final class SurvivorPressure {

    private record Sample(LivingEntity survivor, boolean busy) {}
    private record Survey(long next, List<Sample> samples) {}
    /**
     * Weak keys, so an unloaded level drops its survey.
     */
    private static final Map<ServerLevel, Survey> SURVEYS = new WeakHashMap<>();

    /**
     * able counts nearby able survivors; opening needs the target busy and at least half of them
     * busy, rounded up, with a minimum of 1, so 3 survivors need 2.
     */
    public record Group(boolean targetBusy, int busy, int able) {
        public boolean opening() {
            return StalkerRules.opening(targetBusy, busy, able);
        }
    }

    /**
     * Returns the cached group of able survivors near the target.
     */
    public static Group around(ServerLevel world, LivingEntity target) {
        // Long.MIN_VALUE makes the first call on a level survey at once.
        Survey survey = SURVEYS.computeIfAbsent(world, ignored
                -> new Survey(Long.MIN_VALUE, List.of()));
        if (world.getGameTime() >= survey.next) {
            survey = new Survey(world.getGameTime() + 10,
                    SurvivorActor.team(world).stream()
                            .filter(SurvivorActor::able).limit(8)
                            .map(player -> new Sample(player, busy(world,
                                    player))).toList());
            SURVEYS.put(world, survey);
        }
        int survivors = 0, busy = 0;
        boolean targetBusy = false;
        for (Sample sample : survey.samples) {
            // A cached sample can go stale within 10 ticks, so ability and distance are checked
            // again here.
            if (!SurvivorActor.able(sample.survivor)
                    || sample.survivor.distanceToSqr(target) > 24 * 24) continue;
            survivors++;
            if (sample.busy) {
                busy++;
                if (sample.survivor == target) targetBusy = true;
            }
        }
        return new Group(targetBusy, busy, survivors);
    }

    private static boolean busy(ServerLevel world, LivingEntity survivor) {
        // Keeps up to eight nearest commons within 8 blocks that are pressuring this survivor.
        List<CommonInfected> commons = world.getEntitiesOfClass(CommonInfected.class,
                survivor.getBoundingBox().inflate(8),
                infected -> infected.pressuring(survivor)
                        && infected.distanceToSqr(survivor) <= 64).stream()
                .sorted(Comparator.comparingDouble(survivor::distanceToSqr))
                .limit(8).toList();
        int pressureSources = 0, contactSources = 0;
        boolean recentCombat = false;
        LivingEntity attacker = survivor.getLastHurtByMob();
        // Recent combat is a hit from a common, or a hit dealt to one, within the last 40 ticks.
        if (attacker instanceof CommonInfected
                && survivor.tickCount - survivor.getLastHurtByMobTimestamp() <= 40) {
            recentCombat = true;
        }
        for (CommonInfected common : commons) {
            if (!common.hasLineOfSight(survivor)) continue;
            pressureSources++;
            // Contact means within 3.5 blocks; only commons with line of sight count at all.
            if (common.distanceToSqr(survivor) <= 3.5 * 3.5) contactSources++;
            if (common.getLastHurtByMob() == survivor
                    && common.tickCount - common.getLastHurtByMobTimestamp()
                    <= 40) recentCombat = true;
        }
        return StalkerRules.busySurvivor(pressureSources, contactSources,
                recentCombat);
    }

    /**
     * Drops the cached survey so the next around call rebuilds it.
     */
    public static void clear(ServerLevel world) {
        SURVEYS.remove(world);
    }

    private SurvivorPressure() {}
}
