/*
 * Holds fixed timing and loudness data for the horde music, in two independent lookup tables and a
 * list of themes that tie cue ids together. A lookup chains through the types: pick a Theme from
 * THEMES, pick one of its drum Patterns or its danger Pattern, turn a phrase index from 0 to 2
 * into a cue id with Pattern.at, then resolve that id with cue() to get its seconds and volume.
 * The action cue and INTRO are plain ids that go straight to cue(). clipSeconds reads a second
 * table keyed by resource paths rather than cue ids, and returns a caller-supplied fallback for
 * unknown paths. All state is static, immutable and built during class initialization, so no call
 * order is required.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Map;

/**
 * Final and package-private, so only code in the same client package can read these tables, and no
 * subclass can add to them.
 */
final class HordeScore {
    /**
     * Cue id read outside the themes, since no Theme names it. Passing it to cue() returns
     * 4.176916099773242 seconds at volume 1.0F. That is the only cue at full volume, and it is
     * about 1.47 seconds shorter than PHRASE_SECONDS (5.6466666666666665 - 4.176916099773242 ≈
     * 1.46975).
     */
    static final String INTRO = "horde_intro";
    /**
     * Length of one drum phrase in seconds. It matches the seconds of every SHARED_DRUMS cue, so
     * scheduling by this constant stays in step with those clips. The danger and action cues are
     * close to it but not equal, for example 5.647074829931973 against 5.6466666666666665, which
     * is a difference of about 0.0004 seconds per phrase.
     */
    static final double PHRASE_SECONDS = 5.6466666666666665D;

    /**
     * Blocks instantiation, since every member is static and the class carries no per-instance
     * state.
     */
    private HordeScore() {
    }

    /**
     * Resolves a cue id, not a resource path, into its Cue. For example, cue("horde_drums_3_a")
     * gives 5.6466666666666665 seconds at 0.9F, while cue("music/horde/intro/gatesofhell") throws
     * because that string is only a CLIPS key. Every id reachable from THEMES or INTRO has an
     * entry in CUES, so lookups that start from those values succeed.
     */
    static Cue cue(String id) {
        Cue cue = CUES.get(id);
        // An unknown id fails here with the id in the message, rather than returning null. A typo
        // such as "horde_drums_12" surfaces at lookup time instead of as a later null dereference
        // in the caller.
        if (cue == null) {
            throw new IllegalArgumentException("Unknown horde cue: " + id);
        }
        return cue;
    }

    /**
     * Returns the stored length in seconds for a clip path, or fallbackSeconds when the path is
     * not a key. For example, clipSeconds("music/horde/drums/drums5c", 3.0) returns
     * 5.6466666666666665, while an unlisted path returns 3.0 unchanged. Unlike cue(), a missing
     * key is not an error, so the caller decides what an unknown clip length means.
     */
    static double clipSeconds(String path, double fallbackSeconds) {
        // The Double found in the map is unboxed to double on return. Map.ofEntries rejects null
        // values, so a found entry can never unbox a null.
        return CLIPS.getOrDefault(path, fallbackSeconds);
    }

    /**
     * Groups the cue ids that make up one theme. drums is a list of three-phrase Patterns, action
     * is a single cue id with no phrases, and danger is one three-phrase Pattern. The record
     * stores ids only; durations and volumes come from cue() on each id. Six themes share the same
     * SHARED_DRUMS list instance and the same action id.
     */
    record Theme(String id, List<Pattern> drums, String action, Pattern danger) {
    }

    /**
     * Three cue ids addressed by phrase index: intro at 0, a at 1 and b at 2. Nothing requires the
     * three ids to differ; the classic danger pattern repeats one id in all three slots.
     */
    record Pattern(String intro, String a, String b) {
        /**
         * Maps a phrase index to its id through an exhaustive switch. For the dead_center theme,
         * danger().at(1) returns "horde_danger_a", which cue() resolves to 5.647120181405896
         * seconds at 0.77F. Callers must keep the index in the range 0 to 2, since there is no
         * wrap-around or clamping.
         */
        String at(int phrase) {
            return switch (phrase) {
                case 0 -> intro;
                case 1 -> a;
                case 2 -> b;
                // Any index outside 0 to 2, including negatives and 3, throws instead of falling
                // back to a slot, so an off-by-one in a caller's phrase counter shows up at once.
                default -> throw new IllegalArgumentException("Invalid phrase index: " + phrase);
            };
        }
    }

    /**
     * Playback data for one cue id. seconds is the clip length as a double, and volume is a float
     * that lies between 0.7F and 1.0F across the CUES table. The record itself checks neither
     * field.
     */
    record Cue(double seconds, float volume) {
    }

    /**
     * Eleven drum patterns shared by every theme except classic. Each intro, a and b id in them
     * has a CUES entry at 0.9F, so any phrase of any shared pattern plays at the same level.
     * Because this list is built before THEMES and passed by reference, all six themes that name
     * it see the same immutable list.
     */
    private static final List<Pattern> SHARED_DRUMS = List.of(
            new Pattern("horde_drums_1", "horde_drums_1_a", "horde_drums_1_b"),
            new Pattern("horde_drums_2", "horde_drums_2_a", "horde_drums_2_b"),
            new Pattern("horde_drums_3", "horde_drums_3_a", "horde_drums_3_b"),
            new Pattern("horde_drums_4", "horde_drums_4_a", "horde_drums_4_b"),
            new Pattern("horde_drums_5", "horde_drums_5_a", "horde_drums_5_b"),
            new Pattern("horde_drums_6", "horde_drums_6_a", "horde_drums_6_b"),
            new Pattern("horde_drums_7", "horde_drums_7_a", "horde_drums_7_b"),
            new Pattern("horde_drums_8", "horde_drums_8_a", "horde_drums_8_b"),
            new Pattern("horde_drums_9", "horde_drums_9_a", "horde_drums_9_b"),
            new Pattern("horde_drums_10", "horde_drums_10_a", "horde_drums_10_b"),
            new Pattern("horde_drums_11", "horde_drums_11_a", "horde_drums_11_b")
    );
    /**
     * A single pattern, so the classic theme has exactly one drum choice. Its three ids each last
     * 5.647392290249433 seconds. That is about 0.000726 seconds longer than PHRASE_SECONDS, which
     * adds up to roughly 0.0073 seconds over ten phrases scheduled by that constant.
     */
    private static final List<Pattern> CLASSIC_DRUMS = List.of(
            new Pattern("horde_drums_classic", "horde_drums_classic_a", "horde_drums_classic_b")
    );
    /**
     * Seven themes in fixed order; List.of makes the order and contents immutable, so an index
     * into this list stays stable. The first six differ only in their danger Pattern. classic
     * swaps in its own drums and its own action id, and its danger slots all hold
     * "horde_danger_classic", so at(0), at(1) and at(2) each resolve to 8.470589569160998 seconds
     * at 0.7F. This initializer must follow SHARED_DRUMS and CLASSIC_DRUMS, since Java rejects a
     * forward reference to a static field in an initializer. It does not read CUES, so CUES may be
     * declared after it.
     */
    static final List<Theme> THEMES = List.of(
            new Theme("dead_center", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_intro", "horde_danger_a", "horde_danger_b")),
            new Theme("dark_carnival", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_dark_carnival_intro", "horde_danger_dark_carnival_a", "horde_danger_dark_carnival_b")),
            new Theme("swamp_fever", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_swamp_fever_intro", "horde_danger_swamp_fever_a", "horde_danger_swamp_fever_b")),
            new Theme("hard_rain", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_hard_rain_intro", "horde_danger_hard_rain_a", "horde_danger_hard_rain_b")),
            new Theme("the_parish", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_the_parish_intro", "horde_danger_the_parish_a", "horde_danger_the_parish_b")),
            new Theme("organ", SHARED_DRUMS, "horde_action", new Pattern("horde_danger_organ_intro", "horde_danger_organ_a", "horde_danger_organ_b")),
            new Theme("classic", CLASSIC_DRUMS, "horde_action_classic", new Pattern("horde_danger_classic", "horde_danger_classic", "horde_danger_classic"))
    );

    /**
     * Cue id to length and volume. Map.ofEntries throws on a duplicate key during class
     * initialization, which would make the whole class unusable, so each new id must be unique.
     * Danger lengths vary per theme. The dark_carnival a cue runs 2.1176643990929707 seconds,
     * about 37.5% of PHRASE_SECONDS, while swamp_fever a runs 5.823514739229025 seconds, about
     * 0.177 seconds longer than it. Volumes follow the group: 0.9F for drums, action and
     * hard_rain; 0.77F for most danger cues; 0.92F for swamp_fever; and 0.7F for classic danger.
     */
    private static final Map<String, Cue> CUES = Map.ofEntries(
            Map.entry("horde_intro", new Cue(4.176916099773242D, 1.0F)),
            Map.entry("horde_drums_1", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_1_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_1_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_2", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_2_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_2_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_3", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_3_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_3_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_4", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_4_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_4_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_5", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_5_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_5_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_6", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_6_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_6_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_7", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_7_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_7_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_8", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_8_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_8_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_9", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_9_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_9_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_10", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_10_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_10_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_11", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_11_a", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_drums_11_b", new Cue(5.6466666666666665D, 0.9F)),
            Map.entry("horde_action", new Cue(5.647074829931973D, 0.9F)),
            Map.entry("horde_danger_intro", new Cue(5.647074829931973D, 0.77F)),
            Map.entry("horde_danger_a", new Cue(5.647120181405896D, 0.77F)),
            Map.entry("horde_danger_b", new Cue(5.647074829931973D, 0.77F)),
            Map.entry("horde_danger_dark_carnival_intro", new Cue(2.8235374149659864D, 0.77F)),
            Map.entry("horde_danger_dark_carnival_a", new Cue(2.1176643990929707D, 0.77F)),
            Map.entry("horde_danger_dark_carnival_b", new Cue(2.8235374149659864D, 0.77F)),
            Map.entry("horde_danger_swamp_fever_intro", new Cue(5.647074829931973D, 0.92F)),
            Map.entry("horde_danger_swamp_fever_a", new Cue(5.823514739229025D, 0.92F)),
            Map.entry("horde_danger_swamp_fever_b", new Cue(5.647074829931973D, 0.92F)),
            Map.entry("horde_danger_hard_rain_intro", new Cue(5.647074829931973D, 0.9F)),
            Map.entry("horde_danger_hard_rain_a", new Cue(1.4117687074829932D, 0.9F)),
            Map.entry("horde_danger_hard_rain_b", new Cue(5.647074829931973D, 0.9F)),
            Map.entry("horde_danger_the_parish_intro", new Cue(1.4342403628117915D, 0.77F)),
            Map.entry("horde_danger_the_parish_a", new Cue(1.4117687074829932D, 0.77F)),
            Map.entry("horde_danger_the_parish_b", new Cue(1.4342403628117915D, 0.77F)),
            Map.entry("horde_danger_organ_intro", new Cue(5.650226757369614D, 0.77F)),
            Map.entry("horde_danger_organ_a", new Cue(5.647074829931973D, 0.77F)),
            Map.entry("horde_danger_organ_b", new Cue(5.650226757369614D, 0.77F)),
            Map.entry("horde_drums_classic", new Cue(5.647392290249433D, 0.9F)),
            Map.entry("horde_drums_classic_a", new Cue(5.647392290249433D, 0.9F)),
            Map.entry("horde_drums_classic_b", new Cue(5.647392290249433D, 0.9F)),
            Map.entry("horde_action_classic", new Cue(5.647392290249433D, 0.9F)),
            Map.entry("horde_danger_classic", new Cue(8.470589569160998D, 0.7F))
    );

    /**
     * Clip path to length in seconds, with no volume, read only through clipSeconds. The danger
     * paths sit under one folder per theme id: dead_center, dark_carnival, swamp_fever, hard_rain,
     * the_parish, organ and classic. Nothing in this class links a path to a cue id. Some values
     * still coincide, for example gatesofhell with the horde_intro cue and hordedanger_01 with
     * horde_danger_classic. As with CUES, a duplicate path key makes class initialization throw.
     */
    private static final Map<String, Double> CLIPS = Map.ofEntries(
            Map.entry("music/horde/intro/gatesofhell", 4.176916099773242D),
            Map.entry("music/horde/drums/drums01c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums01b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums01d", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums02c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums02d", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums3c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums3d", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums3f", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums03a", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums03b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums5b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums5d", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums5c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums5e", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums08a", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums08b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums08e", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums08f", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums7a", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums7c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums7b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums8b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums8c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums09c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums09d", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums10b", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums10c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums11c", 5.6466666666666665D),
            Map.entry("music/horde/drums/drums11d", 5.6466666666666665D),
            Map.entry("music/horde/action/slayer_01a", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_01a_02", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_01a_03", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_01a_04", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_01a_05", 5.647006802721088D),
            Map.entry("music/horde/danger/dead_center/banjo_01a_06", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_01b_01", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_01b_03", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_01b_04", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_01", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_02", 5.647120181405896D),
            Map.entry("music/horde/danger/dead_center/banjo_02_03", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_04", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_02_05", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_06", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_02_07", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_02_08", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_09", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_10", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_02_13", 5.647074829931973D),
            Map.entry("music/horde/danger/dead_center/banjo_02_14", 5.647052154195011D),
            Map.entry("music/horde/danger/dead_center/banjo_02_15", 5.647052154195011D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_02", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_04", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_06", 0.7058730158730159D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_08", 2.8235374149659864D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_10", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_12", 1.7647165532879818D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_14", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_16", 1.4117460317460317D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_18", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_20", 2.823514739229025D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_22", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_24", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_26", 1.4117460317460317D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_28", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_30", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_32", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_01", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_03", 1.7646938775510204D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_05", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_07", 1.4117460317460317D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_09", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_11", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_13", 2.117641723356009D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_15", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_17", 0.7058730158730159D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_19", 1.7646938775510204D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_21", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_23", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_25", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_27", 2.1176643990929707D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_29", 1.4117687074829932D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_31", 1.4117460317460317D),
            Map.entry("music/horde/danger/dark_carnival/saw_danger_02_33", 1.4117687074829932D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_41", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_42", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_43", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_44", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_45", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_46", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_47", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_48", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_49", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_50", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_51", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_52", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_53", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_54", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_55", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_56", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_57", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_58", 2.8164399092970522D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_59", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_60", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_61", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_62", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_63", 3.529410430839002D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_64", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_65", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_66", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_67", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_68", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_69", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_70", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_71", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_72", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_73", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_74", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_75", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_01", 5.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_02", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_03", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_04", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_05", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_06", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_07", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_08", 4.235283446712018D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_09", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_10", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_11", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_12", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_13", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_14", 4.235283446712018D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_15", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_16", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_17", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_18", 5.647074829931973D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_19", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_20", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_21", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_22", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_23", 4.235306122448979D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_24", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_25", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_26", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_27", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_28", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_29", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_30", 4.235283446712018D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_31", 5.647052154195011D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_32", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_33", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_34", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_35", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_36", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_37", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_38", 2.823514739229025D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_39", 2.8235374149659864D),
            Map.entry("music/horde/danger/swamp_fever/deviddle_40", 2.823514739229025D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_01", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_03", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_05", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_07", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_09", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_11", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_13", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_15", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_17", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_19", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_21", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_01", 1.4117460317460317D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_02", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_03", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_04", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_05", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_06", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_07", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_08", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_09", 1.0588208616780046D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_10", 0.7058730158730159D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_11", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_12", 1.0588208616780046D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_13", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_14", 1.4117460317460317D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_15", 1.0588208616780046D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_16", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_17", 1.4117460317460317D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_18", 1.058843537414966D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_19", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_danger_02_20", 1.4117687074829932D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_02", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_04", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_06", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_08", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_10", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_12", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_14", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_16", 5.647074829931973D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_18", 5.647052154195011D),
            Map.entry("music/horde/danger/hard_rain/dobro_04_20", 5.647052154195011D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_02", 0.7058956916099773D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_04", 0.7058956916099773D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_06", 0.7058730158730159D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_08", 0.7058956916099773D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_10", 1.058843537414966D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_12", 0.7058730158730159D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_14", 1.4342403628117915D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_01", 1.4117460317460317D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_03", 0.6531292517006803D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_05", 1.4117687074829932D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_07", 0.7058730158730159D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_09", 1.0588208616780046D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_11", 0.7058956916099773D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_13", 1.0588208616780046D),
            Map.entry("music/horde/danger/the_parish/trumpet_danger_02_15", 1.4117687074829932D),
            Map.entry("music/horde/danger/organ/organ_01_01a", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_01_01b", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_01_01c", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_01_01d", 5.64702947845805D),
            Map.entry("music/horde/danger/organ/organ_01_01e", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_01_01f", 5.647074829931973D),
            Map.entry("music/horde/danger/organ/organ_01_01g", 5.650226757369614D),
            Map.entry("music/horde/danger/organ/organ_01_01h", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_02_01a", 5.647074829931973D),
            Map.entry("music/horde/danger/organ/organ_02_01b", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_02_01c", 5.647052154195011D),
            Map.entry("music/horde/danger/organ/organ_02_01d", 5.647074829931973D),
            Map.entry("music/horde/danger/organ/organ_03_01b", 5.647074829931973D),
            Map.entry("music/horde/danger/organ/organ_03_01e", 5.647052154195011D),
            Map.entry("music/horde/drums/horde_01", 5.647392290249433D),
            Map.entry("music/horde/drums/horde_02", 5.647392290249433D),
            Map.entry("music/horde/drums/horde_03", 5.647074829931973D),
            Map.entry("music/horde/drums/horde_04", 5.647074829931973D),
            Map.entry("music/horde/action/hordeslayer_01", 5.647074829931973D),
            Map.entry("music/horde/action/hordeslayer_02", 5.647052154195011D),
            Map.entry("music/horde/action/hordeslayer_03", 5.647392290249433D),
            Map.entry("music/horde/action/hordeslayer_04", 5.647074829931973D),
            Map.entry("music/horde/danger/classic/hordedanger_01", 8.470589569160998D),
            Map.entry("music/horde/danger/classic/hordedanger_02", 8.470589569160998D),
            Map.entry("music/horde/danger/classic/hordedanger_03", 8.470589569160998D),
            Map.entry("music/horde/danger/classic/hordedanger_04", 8.470589569160998D)
    );
}
