/*
 * Decides whether an entity shows bile visuals: it does if it has the bile effect, or if it is a
 * survivor bot, common infected or special infected whose own biled() flag is set.
 */
package net.alnolia.left2mine.client;

import net.alnolia.left2mine.combat.SpecialContent;

public final class BileVisuals {
    public static boolean active(net.minecraft.world.entity.LivingEntity entity) {
        return entity.hasEffect(SpecialContent.BILE)
            || entity instanceof net.alnolia.left2mine.bot.SurvivorBot bot && bot.biled()
            || entity instanceof net.alnolia.left2mine.combat.CommonInfected common
                && common.biled()
            || entity instanceof net.alnolia.left2mine.combat.SpecialInfected special
                && special.biled();
    }

    private BileVisuals() {}
}
