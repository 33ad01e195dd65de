/*
 * Turns a speaker, an event name and an optional recipient into a sound id string. It swaps in a
 * recipient-specific variant from BotDialogueCatalog when one is listed for a live bot recipient.
 */
package net.alnolia.left2mine.bot;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public final class BotDialogue {
    private static final Map<String, Map<String, String>> RECIPIENTS = BotDialogueCatalog.RECIPIENTS;

    // Uses a recipient-specific line when the recipient is a living bot and one exists, else the generic line
    public static String soundId(SurvivorCharacter speaker, String event, Entity recipient) {
        String base = "survivor_" + speaker.id() + "_" + event;
        if (recipient instanceof SurvivorBot bot && bot.isAlive() && !bot.isRemoved()) {
            // For example, Coach's friendlyfire aimed at a live Ellis bot gives
            // survivor_coach_friendlyfire_to_ellis, while aimed at Nick it falls back to
            // survivor_coach_friendlyfire.
            return RECIPIENTS.getOrDefault(base, Map.of()).getOrDefault(bot.character().id(), base);
        }
        return base;
    }

    /**
     * Only the recipient-specific ids are collected, never the generic base ids, and the returned
     * set is immutable.
     */
    public static Set<String> soundEvents() {
        Set<String> result = new HashSet<>();
        RECIPIENTS.values().forEach(recipients -> result.addAll(recipients.values()));
        return Set.copyOf(result);
    }

    private BotDialogue() {}
}
