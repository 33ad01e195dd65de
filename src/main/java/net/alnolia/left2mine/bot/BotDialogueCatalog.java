/*
 * Holds a fixed, immutable lookup of recipient-specific dialogue, used by BotDialogue both to
 * resolve sound ids and to list them. Each outer key is a base id in the form survivor_ plus
 * speaker id plus _ plus event, exactly as soundId builds it. Each inner map goes from a recipient
 * character id to that variant's sound id. Any speaker, event and recipient combination that is
 * absent simply falls back to the base id.
 */
package net.alnolia.left2mine.bot;

import java.util.Map;

final class BotDialogueCatalog {
    /**
     * Map.ofEntries throws on a duplicate outer key when the class loads, and each inner Map.of
     * also rejects repeated recipients. No inner map lists its own speaker as a recipient, so a
     * bot never gets a line addressed to itself. Coverage is uneven, for instance
     * survivor_zoey_nicejob has no rochelle entry, so such pairs use the generic line.
     */
    static final Map<String, Map<String, String>> RECIPIENTS = Map.ofEntries(
        Map.entry("survivor_bill_revive", Map.of("zoey", "survivor_bill_revive_to_zoey", "louis", "survivor_bill_revive_to_louis", "francis", "survivor_bill_revive_to_francis", "coach", "survivor_bill_revive_to_coach", "nick", "survivor_bill_revive_to_nick", "ellis", "survivor_bill_revive_to_ellis", "rochelle", "survivor_bill_revive_to_rochelle")),
        Map.entry("survivor_bill_thanks", Map.of("zoey", "survivor_bill_thanks_to_zoey", "louis", "survivor_bill_thanks_to_louis", "francis", "survivor_bill_thanks_to_francis", "coach", "survivor_bill_thanks_to_coach", "nick", "survivor_bill_thanks_to_nick", "ellis", "survivor_bill_thanks_to_ellis", "rochelle", "survivor_bill_thanks_to_rochelle")),
        Map.entry("survivor_coach_friendlyfire", Map.of("ellis", "survivor_coach_friendlyfire_to_ellis")),
        Map.entry("survivor_ellis_thanks", Map.of("bill", "survivor_ellis_thanks_to_bill", "louis", "survivor_ellis_thanks_to_louis", "francis", "survivor_ellis_thanks_to_francis", "coach", "survivor_ellis_thanks_to_coach", "nick", "survivor_ellis_thanks_to_nick", "rochelle", "survivor_ellis_thanks_to_rochelle")),
        Map.entry("survivor_bill_nicejob", Map.of("zoey", "survivor_bill_nicejob_to_zoey", "louis", "survivor_bill_nicejob_to_louis", "francis", "survivor_bill_nicejob_to_francis", "coach", "survivor_bill_nicejob_to_coach", "nick", "survivor_bill_nicejob_to_nick", "ellis", "survivor_bill_nicejob_to_ellis", "rochelle", "survivor_bill_nicejob_to_rochelle")),
        Map.entry("survivor_zoey_niceshot", Map.of("bill", "survivor_zoey_niceshot_to_bill")),
        Map.entry("survivor_zoey_nicejob", Map.of("bill", "survivor_zoey_nicejob_to_bill", "louis", "survivor_zoey_nicejob_to_louis", "francis", "survivor_zoey_nicejob_to_francis", "coach", "survivor_zoey_nicejob_to_coach", "nick", "survivor_zoey_nicejob_to_nick", "ellis", "survivor_zoey_nicejob_to_ellis")),
        Map.entry("survivor_zoey_welcome", Map.of("bill", "survivor_zoey_welcome_to_bill", "louis", "survivor_zoey_welcome_to_louis")),
        Map.entry("survivor_coach_niceshot", Map.of("ellis", "survivor_coach_niceshot_to_ellis")),
        Map.entry("survivor_ellis_welcome", Map.of("nick", "survivor_ellis_welcome_to_nick", "rochelle", "survivor_ellis_welcome_to_rochelle")),
        Map.entry("survivor_ellis_rescue_thanks", Map.of("rochelle", "survivor_ellis_rescue_thanks_to_rochelle")));

    private BotDialogueCatalog() {}
}
