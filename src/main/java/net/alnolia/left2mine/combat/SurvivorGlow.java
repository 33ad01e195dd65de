/*
 * Switches the glowing outline on for survivors who are downed, restrained by a special infected
 * or hit by bile, and off once none of these hold. Players are updated from the player tick event;
 * other survivors need update called directly. The owned set records which glows this class turned
 * on, so it only clears glow it set itself. Roaming or invincible bots always have glow cleared.
 */
package net.alnolia.left2mine.combat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.bot.SurvivorBot;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine")
public final class SurvivorGlow {

    // Survivors whose glow was switched on here.
    private static final Set<LivingEntity> owned
            = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) update(player);
    }

    public static void update(LivingEntity entity) {
        if (entity.level().isClientSide || !SurvivorActor.is(entity)) return;
        // These bots lose glow even if it wasn't set here.
        if (entity instanceof SurvivorBot bot
                && (bot.roaming() || bot.invincible())) {
            owned.remove(entity);
            entity.setGlowingTag(false);
            return;
        }
        boolean glowing = entity.isAlive() && !entity.isSpectator() &&
                (SurvivorState.down(entity) || SpecialContent.restrained(entity)
                        || entity.hasEffect(SpecialContent.BILE));
        if (glowing) {
            owned.add(entity);
            entity.setGlowingTag(true);
        } else if (owned.remove(entity)) {
            entity.setGlowingTag(false);
        }
    }

    private SurvivorGlow() {}
}
