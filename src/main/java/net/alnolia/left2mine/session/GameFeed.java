/*
 * Broadcasts special-infected kills, survivor incapacitation and survivor deaths to every player
 * in the level as translated, coloured system messages. Each public method ignores entities not in
 * a ServerLevel and hands off to send, which drops the message unless a game is in progress.
 */
package net.alnolia.left2mine.session;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.map.MapSavedData;

public final class GameFeed {
    public static void specialKilled(SpecialInfected victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // Prefers a living entity behind the damage source and otherwise falls back to the
        // victim's kill credit.
        LivingEntity killer = source.getEntity() instanceof LivingEntity actor
                ? actor
                : victim.getKillCredit();
        // With no killer or a self-kill, the notice reads as a plain death of the special
        // infected.
        if (killer == null || killer == victim) {
            send(level, "message.left2mine.died", ChatFormatting.GRAY,
                    victim.getDisplayName().copy().withStyle(ChatFormatting.GOLD));
            return;
        }
        send(level, "message.left2mine.special_killed", ChatFormatting.GRAY,
                killer.getDisplayName().copy().withStyle(ChatFormatting.WHITE),
                victim.getDisplayName().copy().withStyle(ChatFormatting.GOLD));
    }

    public static void downed(LivingEntity survivor) {
        if (survivor.level() instanceof ServerLevel level) {
            send(level, "message.left2mine.incapacitated", ChatFormatting.YELLOW, survivor.getDisplayName());
        }
    }

    public static void died(LivingEntity survivor) {
        if (survivor.level() instanceof ServerLevel level) {
            send(level, "message.left2mine.died", ChatFormatting.RED, survivor.getDisplayName());
        }
    }

    /**
     * Builds one message component and sends that same instance to each player, only while
     * MapSavedData reports a running game.
     */
    private static void send(ServerLevel level, String key, ChatFormatting color, Object... args) {
        if (!MapSavedData.get(level).inGame()) {
            return;
        }
        MutableComponent message = Component.translatable(key, args).withStyle(color);
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(message);
        }
    }

    private GameFeed() {
    }
}
