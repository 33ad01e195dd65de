/*
 * Scales director numbers by the count of valid survivors in the round, clamped to 1..4, and rolls
 * random group sizes by comparing random arguments against percentages.
 */
package net.alnolia.left2mine.session;

import net.minecraft.server.level.ServerLevel;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.SpecialKind;

public final class DirectorBalance {
    public static int survivors(ServerLevel level) {
        return Math.clamp((int) SurvivorActor.team(level).stream().filter(SurvivorActor::roundMember)
                .filter(SurvivorActor::valid).count(), 1, 4);
    }

    /**
     * Multiplies baseline by survivors/2 and rounds up, treating fewer than 2 survivors as 2: a
     * baseline of 3 gives 3, 5 and 6 for 2, 3 and 4 survivors.
     */
    public static int count(int baseline, int survivors) {
        return (baseline * Math.clamp(survivors, 2, 4) + 1) / 2;
    }

    public static int commonGroup(int survivors, boolean extra) {
        return survivors >= 4 || survivors == 3 && extra ? 2 : 1;
    }

    public static int specialGroup(int survivors, int random) {
        if (survivors >= 4) return 2 + (random < 50 ? 1 : 0);
        if (survivors == 3) return 2;
        return 1 + (random < 25 ? 1 : 0);
    }

    /**
     * Higher pressure, clamped to 0..1, favours bigger groups. With 4 survivors at 0.5, rolls
     * below 20 give 1, rolls of 62 and above give 3, and the rest give 2.
     */
    public static int specialGroup(int survivors, float pressure, int random) {
        float mood = Math.clamp(pressure, 0F, 1F);
        if (survivors >= 4) {
            int singleChance = Math.round(40F * (1F - mood));
            int tripleChance = Math.round(5F + 65F * mood);
            if (random < singleChance) return 1;
            return random >= 100 - tripleChance ? 3 : 2;
        }
        if (survivors == 3) return random < 45 + Math.round(55F * mood) ? 2 : 1;
        return random < 5 + Math.round(45F * mood) ? 2 : 1;
    }

    public static int maxSpecialGroup(int survivors) { return survivors >= 4 ? 3 : 2; }

    public static int specialPressureCap(int survivors, boolean panic) {
        return panic ? 4 : maxSpecialGroup(survivors);
    }

    /**
     * Free special slots below the cap, never negative; panic raises the cap to 4.
     */
    public static int specialSlots(int survivors, int activePressure, boolean panic) {
        return Math.max(0, specialPressureCap(survivors, panic) - activePressure);
    }

    public static boolean pins(SpecialKind kind) {
        return kind == SpecialKind.HUNTER || kind == SpecialKind.SMOKER
                || kind == SpecialKind.CHARGER || kind == SpecialKind.JOCKEY;
    }

    private DirectorBalance() {}
}
