/*
 * Supplies a fixed table of first-person presentation settings for each animated gun. For every
 * action these give a clip length, timed sound cues and a clip name, along with the model parts
 * bound to animation tracks, a support-hand fade and a magazine grip point. Callers get a Profile
 * by gun id through profile(id), then ask it for ticks, cues, clip names, part visibility and the
 * support-hand weight. Every profile is built once in a static field, and the Profile constructor
 * checks that each action it must cover has a duration. A bad table entry therefore fails when the
 * class is initialised, not partway through play.
 */
package net.alnolia.left2mine.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.combat.GunMotionNetwork;

/**
 * Holds only static data and lookups; the private constructor keeps it from being instantiated.
 */
final class GunPresentation {

    /** A sound played once the clip reaches the given fraction of its length. */
    record Cue(double fraction, String sound) {
        /**
         * Accepts fractions from 0 to 1 inclusive, so 20.0 / 20 = 1.0 in the combat shotgun's loop
         * cue passes, while any ratio whose numerator exceeds its denominator throws during class
         * initialisation.
         */
        Cue {
            if (fraction < 0 || fraction > 1) throw new IllegalArgumentException("Cue outside clip: " + fraction);
        }
    }

    /** Fades the support hand in as the hand tracks move away from the idle pose; ALWAYS keeps it fully shown. */
    record SupportHand(double hiddenThrough, double fullyVisibleAt) {
        /**
         * The -1 pair is a sentinel: a negative hiddenThrough skips the range check in the
         * constructor and makes weight return 1.
         */
        private static final SupportHand ALWAYS = new SupportHand(-1, -1);

        SupportHand {
            // The check only runs for real ranges, and it keeps the divisor in weight strictly
            // positive so the fade never divides by zero or runs backwards.
            if (hiddenThrough >= 0 && fullyVisibleAt <= hiddenThrough) {
                throw new IllegalArgumentException("Support-hand movement range must increase");
            }
        }

        /**
         * Measures how far the LEFT_HAND track and track 6 are from the first frame of the asset's
         * "idle" clip, keeps the larger distance, and maps it onto the
         * hiddenThrough..fullyVisibleAt range. For example, with 0.1..0.3 a movement of 0.2 gives
         * t = 0.5 and a weight of 0.5, and 0.25 gives t = 0.75 and a weight of 0.84375.
         */
        float weight(GunMotion.Pose pose, GunMotion.Asset asset) {
            // Every profile in this table passes ALWAYS, so for them this early return is the
            // whole result and the idle clip is never read.
            if (hiddenThrough < 0) return 1;
            var idle = asset.clips().get("idle").frames()[0];
            var movement = Math.max(
                    pose.get(GunMotion.LEFT_HAND).position().distanceTo(idle.get(GunMotion.LEFT_HAND).position()),
                    pose.get(6).position().distanceTo(idle.get(6).position()));
            // Clamping to 0..1 keeps the hand fully hidden at or below hiddenThrough and fully
            // shown at or beyond fullyVisibleAt.
            var t = Math.clamp((movement - hiddenThrough) / (fullyVisibleAt - hiddenThrough), 0, 1);
            // Smoothstep, 3t² − 2t³, eases the fade in and out so the hand does not pop at either
            // end of the range.
            return (float)(t * t * (3 - 2 * t));
        }
    }

    /** A named model piece driven by one animation track. Shells are only shown while reloading. */
    record Part(String name, int track) {
        /**
         * Only the name "shell" is tested, so a shell part hides outside the listed reload actions
         * no matter what shellReload the profile sets, and every other name is shown for every
         * action.
         */
        boolean visible(GunMotionNetwork.Action action) {
            return !name.equals("shell") || action == GunMotionNetwork.Action.RELOAD
                    || action == GunMotionNetwork.Action.RELOAD_EMPTY
                    || action == GunMotionNetwork.Action.RELOAD_LOOP;
        }
    }

    /** Point on the magazine held by the given hand track. */
    record MagazineGrip(Vec3 centre, int handTrack) {
        MagazineGrip {
            // The profiles pass raw track numbers 3 or 4, so each of these must equal one of the
            // two hand constants or building that profile fails.
            if (handTrack != GunMotion.LEFT_HAND && handTrack != GunMotion.RIGHT_HAND) {
                throw new IllegalArgumentException("Magazine needs a hand track");
            }
        }
    }

    /** Per-gun clip durations and sound cues. Without empty variants, the last shot and the empty reload reuse
     *  the fire and reload clips. */
    record Profile(Map<GunMotionNetwork.Action, Integer> durations, Map<GunMotionNetwork.Action, List<Cue>> cues,
                   SupportHand supportHand, List<Part> parts, boolean shellReload,
                   boolean emptyVariants, MagazineGrip magazineGrip) {
        /**
         * Pistol defaults, used by MAGNUM and P220: the pistol part list, no shell-by-shell
         * reload, separate empty clips, and a magazine grip on track 4.
         */
        Profile(Map<GunMotionNetwork.Action, Integer> durations,
                Map<GunMotionNetwork.Action, List<Cue>> cues, SupportHand supportHand) {
            // PISTOL_PARTS is read when MAGNUM and P220 are built, which is why it is declared
            // above them.
            this(durations, cues, supportHand, PISTOL_PARTS, false, true,
                    new MagazineGrip(new Vec3(0, -0.08, 0.015), 4));
        }

        /**
         * Map.copyOf and List.copyOf leave the record holding unmodifiable copies and throw on a
         * null map, key, value or element. supportHand and magazineGrip are stored as given, and
         * several profiles pass a null grip.
         */
        Profile {
            durations = Map.copyOf(durations);
            cues = Map.copyOf(cues);
            parts = List.copyOf(parts);
            // Each action the enum defines must have a duration unless one of the skips below
            // applies, so a new action added to the enum needs an entry in every profile. For
            // example, MAGNUM lacks both loop actions and both left-hand actions; shellReload
            // false skips the first two and the missing FIRE_LEFT skips the last two, leaving six
            // that are present.
            for (var action : GunMotionNetwork.Action.values()) {
                if (!shellReload && (action == GunMotionNetwork.Action.RELOAD_LOOP
                        || action == GunMotionNetwork.Action.RELOAD_END)) {
                    continue;
                }
                // The left-hand pair is optional only as a whole and hinges on FIRE_LEFT: once
                // FIRE_LEFT has a duration, FIRE_LAST_LEFT becomes required, as DUAL_P220
                // supplies.
                if ((action == GunMotionNetwork.Action.FIRE_LEFT
                        || action == GunMotionNetwork.Action.FIRE_LAST_LEFT)
                        && !durations.containsKey(GunMotionNetwork.Action.FIRE_LEFT)) {
                    continue;
                }
                // Only durations are checked here; a cue list under an action with no duration is
                // accepted.
                if (!durations.containsKey(action)) {
                    throw new IllegalArgumentException("Missing presentation duration: " + action);
                }
            }
        }

        /**
         * Callers must ask only for actions this profile covers, since a missing key comes back
         * null and unboxing it throws a NullPointerException.
         */
        int ticks(GunMotionNetwork.Action action) { return durations.get(action); }

        /**
         * Actions without cues, such as any reload on M60 or RELOAD_END on the pump shotgun, get
         * an empty list rather than null.
         */
        List<Cue> cues(GunMotionNetwork.Action action) { return cues.getOrDefault(action, List.of()); }

        float supportHandWeight(GunMotion.Pose pose, GunMotion.Asset asset) {
            return supportHand.weight(pose, asset);
        }

        String clip(GunMotionNetwork.Action action) {
            return !emptyVariants && action == GunMotionNetwork.Action.FIRE_LAST ? "fire"
                    : !emptyVariants && action == GunMotionNetwork.Action.RELOAD_EMPTY ? "reload"
                    : action.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Shared by MAGNUM and P220, which both use exactly these six actions and no loop or left-hand
     * ones.
     */
    private static Map<GunMotionNetwork.Action, Integer> durations() {
        return Map.of(
                GunMotionNetwork.Action.DRAW, 10,
                GunMotionNetwork.Action.FIRE, 20,
                GunMotionNetwork.Action.FIRE_LAST, 20,
                GunMotionNetwork.Action.RELOAD, 34,
                GunMotionNetwork.Action.RELOAD_EMPTY, 40,
                GunMotionNetwork.Action.SHOVE, 14);
    }

    /**
     * Must stay above MAGNUM and P220; if declared after them it would still be null when their
     * constructors run, and List.copyOf would throw.
     */
    private static final List<Part> PISTOL_PARTS = List.of(
            new Part("body", 0), new Part("slide", 1), new Part("magazine", 2));

    /**
     * Differs from P220 only in its cues: an extra equip cue, one tick earlier on slide_back, and
     * slide_forward at 0.7333 rather than 0.75 in the empty reload.
     */
    private static final Profile MAGNUM = new Profile(
            durations(),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"),
                            new Cue(6.0 / 29, "slide_back"), new Cue(11.0 / 29, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(0.2, "clip_out"),
                            new Cue(0.68, "clip_in"), new Cue(0.72, "clip_locked")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(0.16666666666666666, "clip_out"),
                            new Cue(0.5666666666666667, "clip_in"), new Cue(0.6, "clip_locked"),
                            new Cue(0.7333333333333333, "slide_forward"))),
            SupportHand.ALWAYS);

    /**
     * Read through the delegating pistol constructor, so it gets pistol parts and the default
     * magazine grip.
     */
    private static final Profile P220 = new Profile(
            durations(),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(5.0 / 29, "slide_back"),
                            new Cue(11.0 / 29, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(0.2, "clip_out"),
                            new Cue(0.68, "clip_in"), new Cue(0.72, "clip_locked")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(0.16666666666666666, "clip_out"),
                            new Cue(0.5666666666666667, "clip_in"), new Cue(0.6, "clip_locked"),
                            new Cue(0.75, "slide_forward"))),
            SupportHand.ALWAYS);

    // Two pistols: each reload cue appears once per gun.
    private static final Profile DUAL_P220 = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 13,
                    GunMotionNetwork.Action.FIRE, 20, GunMotionNetwork.Action.FIRE_LEFT, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.FIRE_LAST_LEFT, 20,
                    GunMotionNetwork.Action.RELOAD, 47, GunMotionNetwork.Action.RELOAD_EMPTY, 50,
                    GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(0.034, "equip"),
                            new Cue(0.138, "slide_back"), new Cue(0.483, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(0.100, "clip_out"),
                            new Cue(0.129, "clip_out"), new Cue(0.386, "clip_in"), new Cue(0.500, "clip_locked"),
                            new Cue(0.743, "clip_in"), new Cue(0.786, "clip_locked")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(0.093, "clip_out"),
                            new Cue(0.120, "clip_out"), new Cue(0.387, "clip_in"), new Cue(0.480, "clip_locked"),
                            new Cue(0.667, "clip_in"), new Cue(0.707, "clip_locked"),
                            new Cue(0.840, "slide_forward"), new Cue(0.867, "slide_forward"))),
            SupportHand.ALWAYS, PISTOL_PARTS, false, true, null);

    /**
     * With shellReload true the constructor requires both loop durations, which are present here.
     * With emptyVariants false, FIRE_LAST plays the "fire" clip and keeps its own 19 ticks. This
     * one instance serves two ids in PROFILES.
     */
    private static final Profile PUMP_SHOTGUN = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 19,
                    GunMotionNetwork.Action.FIRE_LAST, 19, GunMotionNetwork.Action.RELOAD, 10,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 10, GunMotionNetwork.Action.RELOAD_LOOP, 10,
                    GunMotionNetwork.Action.RELOAD_END, 12, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"), new Cue(5.0 / 29, "pump")),
                    GunMotionNetwork.Action.FIRE, List.of(new Cue(8.0 / 18, "pump")),
                    GunMotionNetwork.Action.FIRE_LAST, List.of(new Cue(8.0 / 18, "pump")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(12.0 / 19, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(12.0 / 19, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_LOOP, List.of(new Cue(6.0 / 10, "load_shell"))),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("pump", 1), new Part("bolt", 2), new Part("shell", 7)),
            true, false, null);

    /**
     * Has no fire cues, and RELOAD_END gets the bolt cues; its shell part on track 7 is hidden
     * except during reload actions.
     */
    private static final Profile AUTO_SHOTGUN = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 9,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 9, GunMotionNetwork.Action.RELOAD_LOOP, 8,
                    GunMotionNetwork.Action.RELOAD_END, 14, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(10.0 / 19, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(10.0 / 19, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_LOOP, List.of(new Cue(10.0 / 19, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_END, List.of(new Cue(4.0 / 18, "bolt_back"),
                            new Cue(8.0 / 18, "bolt_forward"))),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("charger", 1), new Part("bolt", 2), new Part("shell", 7)),
            true, false, null);

    /**
     * The loop cue sits at exactly 1.0, the largest value Cue accepts, so it plays as the clip
     * finishes.
     */
    private static final Profile COMBAT_SHOTGUN = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 9,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 9, GunMotionNetwork.Action.RELOAD_LOOP, 8,
                    GunMotionNetwork.Action.RELOAD_END, 14, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"),
                            new Cue(10.0 / 29, "bolt_back"), new Cue(15.0 / 29, "bolt_forward")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(15.0 / 20, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(15.0 / 20, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_LOOP, List.of(new Cue(20.0 / 20, "load_shell")),
                    GunMotionNetwork.Action.RELOAD_END, List.of(new Cue(3.0 / 14, "bolt_back"),
                            new Cue(5.5 / 14, "bolt_forward"))),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("charger", 1), new Part("bolt", 2), new Part("shell", 7)),
            true, false, null);

    /**
     * One list serves both RELOAD and RELOAD_EMPTY, and with emptyVariants off both also resolve
     * to the "reload" clip, so a normal and an empty reload look and sound the same.
     */
    private static final List<Cue> SMG_RELOAD = List.of(new Cue(0.2236842105263158, "clip_out"),
            new Cue(0.3815789473684211, "clip_in"), new Cue(0.4605263157894737, "clip_locked"),
            new Cue(0.6842105263157895, "slide_back"));

    /**
     * Both reload actions get 45 ticks, matching the shared cue list and clip.
     */
    private static final Profile SILENCED_SMG = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 10,
                    GunMotionNetwork.Action.FIRE_LAST, 10, GunMotionNetwork.Action.RELOAD, 45,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 45, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"),
                            new Cue(10.0 / 29, "slide_back"), new Cue(21.0 / 29, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, SMG_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, SMG_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("charger", 1), new Part("magazine", 2)),
            false, false, new MagazineGrip(new Vec3(0, -0.196875, -0.000625), 4));

    /**
     * Same shape as SMG_RELOAD with slightly later times and a closing slide_forward.
     */
    private static final List<Cue> UZI_RELOAD = List.of(new Cue(0.23684210526315788, "clip_out"),
            new Cue(0.39473684210526316, "clip_in"), new Cue(0.47368421052631576, "clip_locked"),
            new Cue(0.6973684210526315, "slide_back"), new Cue(0.7894736842105263, "slide_forward"));

    /**
     * Its draw cue for slide_forward lands one step earlier than the silenced model's, and its
     * grip sits lower on the magazine.
     */
    private static final Profile SMG = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 10,
                    GunMotionNetwork.Action.FIRE_LAST, 10, GunMotionNetwork.Action.RELOAD, 45,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 45, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"),
                            new Cue(10.0 / 29, "slide_back"), new Cue(20.0 / 29, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, UZI_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, UZI_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("charger", 1), new Part("magazine", 2)),
            false, false, new MagazineGrip(new Vec3(0, -0.23332812500000003, -0.0006421875000000001), 4));

    /**
     * Cue fractions must stay in ascending order only if the player relies on that; here they
     * already ascend.
     */
    private static final List<Cue> AK47_RELOAD = List.of(new Cue(0.21212121212121213, "clip_out"),
            new Cue(0.42424242424242425, "clip_in"), new Cue(0.494949494949495, "clip_locked"),
            new Cue(0.696969696969697, "slide_back"), new Cue(0.7676767676767676, "slide_forward"));
    /**
     * AK47 is the only profile whose magazine grip uses track 3; all other grips use track 4.
     */
    private static final Profile AK47 = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 48,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 48, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 28, "equip"),
                            new Cue(9.0 / 28, "slide_back"), new Cue(17.0 / 28, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, AK47_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, AK47_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("bolt", 1), new Part("magazine", 2)),
            false, false, new MagazineGrip(new Vec3(0, -0.075, 0.225), 3));

    /**
     * Ends with bolt_catch rather than a slide cue.
     */
    private static final List<Cue> M16_RELOAD = List.of(new Cue(0.24242424242424243, "clip_out"),
            new Cue(0.3939393939393939, "clip_in"), new Cue(0.5151515151515151, "clip_locked"),
            new Cue(0.7575757575757576, "bolt_catch"));
    /**
     * Fires in 10 ticks, half of the AK47 and SCAR fire clips.
     */
    private static final Profile M16 = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 10,
                    GunMotionNetwork.Action.FIRE_LAST, 10, GunMotionNetwork.Action.RELOAD, 44,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 44, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 28, "equip"),
                            new Cue(12.0 / 28, "slide_back"), new Cue(18.0 / 28, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, M16_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, M16_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("bolt", 1), new Part("magazine", 2)),
            false, false, new MagazineGrip(new Vec3(0, -0.1125, -0.05625), 4));

    /**
     * Starts with slide_back before clip_out, unlike the other rifle reloads.
     */
    private static final List<Cue> SCAR_RELOAD = List.of(new Cue(0.16161616161616163, "slide_back"),
            new Cue(0.35353535353535354, "clip_out"), new Cue(0.47474747474747475, "clip_in"),
            new Cue(0.5454545454545454, "clip_locked"), new Cue(0.7474747474747475, "push_button"),
            new Cue(0.7676767676767676, "slide_forward"));
    /**
     * Its 66-tick reload is the second longest single-clip reload here, after the hunting rifle's
     * empty reload.
     */
    private static final Profile SCAR = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 66,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 66, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"),
                            new Cue(9.0 / 29, "slide_back"), new Cue(17.0 / 29, "slide_forward")),
                    GunMotionNetwork.Action.RELOAD, SCAR_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, SCAR_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("bolt", 1), new Part("magazine", 2)),
            false, false, new MagazineGrip(new Vec3(0, -0.09000000000000001, 0.0725), 4));
    /**
     * Holds the same parts as PISTOL_PARTS in its own list, and only HUNTING_RIFLE uses it.
     */
    private static final List<Part> SNIPER_PARTS = List.of(
            new Part("body", 0), new Part("bolt", 1), new Part("magazine", 2));

    /**
     * Among the profiles declared in full this is the only one with emptyVariants on, so
     * RELOAD_EMPTY plays its own "reload_empty" clip over 76 ticks, against 63 for RELOAD. The cue
     * ratios use different denominators, and only the quotient counts; for example, 107.0 / 130 ≈
     * 0.823.
     */
    private static final Profile HUNTING_RIFLE = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20,
                    GunMotionNetwork.Action.RELOAD, 63,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 76,
                    GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 57, "equip"),
                            new Cue(28.0 / 57, "bolt_back"), new Cue(39.0 / 57, "bolt_forward")),
                    GunMotionNetwork.Action.RELOAD, List.of(new Cue(9.0 / 60, "clip_out"),
                            new Cue(30.5 / 60, "clip_in"), new Cue(40.0 / 60, "clip_locked")),
                    GunMotionNetwork.Action.RELOAD_EMPTY, List.of(new Cue(19.0 / 130, "clip_out"),
                            new Cue(61.0 / 130, "clip_in"), new Cue(78.0 / 130, "clip_locked"),
                            new Cue(107.0 / 130, "push_button"))),
            SupportHand.ALWAYS, SNIPER_PARTS, false, true,
            new MagazineGrip(new Vec3(0, 0.04725, -0.009625), 4));

    /**
     * Mixes ratios and literals, 2/20 = 0.1, 7/20 = 0.35, 0.53 and 15/20 = 0.75, which still run
     * in ascending order.
     */
    private static final List<Cue> SNIPER_RELOAD = List.of(new Cue(2.0 / 20, "bolt_back"),
            new Cue(7.0 / 20, "clip_out"), new Cue(0.53, "clip_in"),
            new Cue(15.0 / 20, "bolt_forward"));

    /**
     * Adds a charger part on track 7 next to the usual three rifle parts.
     */
    private static final Profile SNIPER_RIFLE = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 67,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 67, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 28, "equip")),
                    GunMotionNetwork.Action.RELOAD, SNIPER_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, SNIPER_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("bolt", 1), new Part("magazine", 2), new Part("charger", 7)),
            false, false, new MagazineGrip(new Vec3(0, 0.0008749999999999999, -0.0459375), 4));

    /**
     * The four cues run from 0.07 to 0.89 across the reload clip and are shared by both reload
     * actions.
     */
    private static final List<Cue> LAUNCHER_RELOAD = List.of(new Cue(0.07, "latch_open"),
            new Cue(0.30, "shell_out"), new Cue(0.70, "shell_in"), new Cue(0.89, "action_closed"));
    /**
     * The part named "shell" on track 2 is hidden outside reload actions by Part.visible, even
     * though shellReload is false here.
     */
    private static final Profile GRENADE_LAUNCHER = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 20,
                    GunMotionNetwork.Action.FIRE_LAST, 20, GunMotionNetwork.Action.RELOAD, 67,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 67, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip")),
                    GunMotionNetwork.Action.RELOAD, LAUNCHER_RELOAD,
                    GunMotionNetwork.Action.RELOAD_EMPTY, LAUNCHER_RELOAD),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("barrel", 1), new Part("shell", 2), new Part("latch", 7)),
            false, false, null);
    /**
     * Only the draw clip has a cue, so fire and reload return an empty list from cues().
     */
    private static final Profile M60 = new Profile(
            Map.of(GunMotionNetwork.Action.DRAW, 20, GunMotionNetwork.Action.FIRE, 15,
                    GunMotionNetwork.Action.FIRE_LAST, 15, GunMotionNetwork.Action.RELOAD, 48,
                    GunMotionNetwork.Action.RELOAD_EMPTY, 48, GunMotionNetwork.Action.SHOVE, 14),
            Map.of(GunMotionNetwork.Action.DRAW, List.of(new Cue(1.0 / 29, "equip"))),
            SupportHand.ALWAYS,
            List.of(new Part("body", 0), new Part("charger", 7)), false, false, null);

    /**
     * There are 16 ids for 15 distinct profiles, since chrome and pump shotguns share one.
     * Map.ofEntries throws on a duplicate id when the class loads. This is declared after every
     * profile field so none of them is still null here.
     */
    private static final Map<String, Profile> PROFILES = Map.ofEntries(
            Map.entry("magnum", MAGNUM),
            Map.entry("pistol", P220),
            Map.entry("dual_pistol", DUAL_P220),
            Map.entry("chromeshotgun", PUMP_SHOTGUN),
            Map.entry("pumpshotgun", PUMP_SHOTGUN),
            Map.entry("autoshotgun", AUTO_SHOTGUN),
            Map.entry("combatshotgun", COMBAT_SHOTGUN),
            Map.entry("silencedsubmachinegun", SILENCED_SMG),
            Map.entry("submachinegun", SMG),
            Map.entry("ak47", AK47),
            Map.entry("m16rifle", M16),
            Map.entry("scarrifle", SCAR),
            Map.entry("huntingrifle", HUNTING_RIFLE),
            Map.entry("sniperrifle", SNIPER_RIFLE),
            Map.entry("grenadelauncher", GRENADE_LAUNCHER),
            Map.entry("m60", M60));

    /**
     * Matches the id exactly and case-sensitively. An unknown id throws, so callers never receive
     * a null profile.
     */
    static Profile profile(String id) {
        var profile = PROFILES.get(id);
        if (profile == null) throw new IllegalArgumentException("Missing animated gun presentation: " + id);
        return profile;
    }

    private GunPresentation() {}
}
