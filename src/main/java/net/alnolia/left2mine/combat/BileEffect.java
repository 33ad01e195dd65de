/*
 * Bile effect on survivors: adding it triggers a speech line. Each pulse while in a game adds two
 * to lurkingCount. The pulse also turns common infected within LURE_RADIUS toward the bearer when
 * a path reaches it.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.alnolia.left2mine.bot.BotSpeech;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapSavedData;

final class BileEffect extends MobEffect {
    private static final int REINFORCEMENTS_PER_PULSE = 2;

    BileEffect() { super(MobEffectCategory.HARMFUL, 0x617522); }

    @Override public void onEffectAdded(LivingEntity entity, int amplifier) {
        super.onEffectAdded(entity, amplifier);
        BotSpeech.boomerVomit(entity);
    }

    @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The pulse interval starts at 25 ticks and halves per amplifier level: amplifier 1 gives
        // 12, 4 gives 1, and 5 or more gives 0, which means every tick. The clamp keeps the shift
        // count valid.
        int interval = 25 >> Math.min(31, Math.max(0, amplifier));
        return interval <= 0 || duration % interval == 0;
    }

    @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()
            || entity instanceof Player player && (player.isCreative() || player.isSpectator())) return true;
        MapSavedData data = MapSavedData.get(level);
        if (data.inGame()) data.edit(t -> t.putInt("lurkingCount",
            t.getInt("lurkingCount") + REINFORCEMENTS_PER_PULSE));
        for (CommonInfected mob : level.getEntitiesOfClass(CommonInfected.class, entity.getBoundingBox().inflate(BileCloud.LURE_RADIUS),
            near -> near.isAlive() && near.distanceToSqr(entity) < BileCloud.LURE_RADIUS * BileCloud.LURE_RADIUS)) {
            LivingEntity current = mob.getTarget();
            // A mob is taken over only if it has no target, or targets a survivor who is not
            // biled; then a path must reach the bearer.
            if ((current == null || SurvivorActor.is(current) && !current.hasEffect(SpecialContent.BILE))
                && InfectedPaths.findCommon(level, mob.blockPosition(), entity).reaches())
                mob.setTarget(entity);
        }
        return true;
    }
}
