/*
 * Collects the hits of one volley. Survivors are damaged at once, while each other victim
 * accumulates an Impact that apply() turns into one ShotDamage per victim; apply() also empties
 * the map for the next volley.
 */
package net.alnolia.left2mine.combat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.bot.SurvivorActor;

/**
 * Coalesces multiple same-volley impacts before applying damage. Survivors take each shot immediately;
 * hits on other targets are combined into one damage application per target.
 */
public final class ShotVolley {
    /**
     * Sums damage and adds points and velocities so combined() can average them; two hits at y=1
     * and y=3 give an impact point at y=2. The last shot supplies the attacker, source position
     * and power, and crown is set if any hit was crowning.
     */
    private static final class Impact {
        float damage;
        Vec3 point = Vec3.ZERO;
        Vec3 velocity = Vec3.ZERO;
        int count;
        boolean crown;
        ShotDamage source;
        void add(ShotDamage shot) {
            damage += shot.impactDamage();
            point = point.add(shot.impactPoint());
            velocity = velocity.add(shot.impactVelocity());
            count++;
            crown |= shot.crowningHit();
            source = shot;
        }
        ShotDamage combined() {
            return new ShotDamage((LivingEntity) source.getEntity(),
                    source.getSourcePosition(), point.scale(1.0 / count), velocity.scale(1.0 / count), damage,
                    source.power(), crown);
        }
    }

    /**
     * Insertion order keeps damage applied in the order victims were first hit.
     */
    private final Map<LivingEntity, Impact> infected = new LinkedHashMap<>();

    public void hit(LivingEntity victim, ShotDamage shot) {
        if (SurvivorActor.is(victim)) {
            shot.apply(victim);
        } else {
            infected.computeIfAbsent(victim, ignored -> new Impact()).add(shot);
        }
    }

    public void apply() {
        for (Map.Entry<LivingEntity, Impact> entry : infected.entrySet()) {
            // Victims that died between hit() and apply() are skipped.
            if (entry.getKey().isAlive()) {
                entry.getValue().combined().apply(entry.getKey());
            }
        }
        infected.clear();
    }
}
