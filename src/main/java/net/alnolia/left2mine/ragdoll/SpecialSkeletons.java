/*
 * Supplies the rest positions and distance links for corpse skins 8 through 15. offsets builds a
 * new array of particle positions per call, and configure registers links on a RagdollBody by
 * particle index, so every index it passes must be valid in the array offsets returns for the same
 * skin. Skins 8 to 12 use hand-entered lengths, while skins 13 to 15 compute theirs from offsets.
 * An unknown skin makes offsets throw but makes configure do nothing.
 */
package net.alnolia.left2mine.ragdoll;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Particle layouts and link constraints for the special corpse skins.
 */
final class SpecialSkeletons {

    /** Rest positions of the particles for a skin (array index == particle index). */
    static Vec3[] offsets(int skin) {
        // Each case allocates a fresh array, so a caller may change the result without affecting
        // later calls. Skins 8, 9, 10 and 12 return identical layouts.
        return switch (skin) {
            // Eleven particles: 0 at height 2, 1 at 1.5 set back to z -0.1, 2 and 3 at x ±0.3125
            // on that height, 4 and 5 further out at 0.75, 6 to 8 near the centre at 0.75, and 9
            // and 10 at 0.1.
            case 8 -> new Vec3[]{
                new Vec3(0, 2, 0), new Vec3(0, 1.5, -0.1F), new Vec3(-0.3125, 1.5, 0), new Vec3(0.3125, 1.5, 0),
                new Vec3(-0.4124999940395355, 0.75, 0), new Vec3(0.4124999940395355, 0.75, 0), new Vec3(0, 0.75, 0),
                new Vec3(-0.11874999850988388, 0.75, 0), new Vec3(0.11874999850988388, 0.75, 0),
                new Vec3(-0.125, 0.10000000149011612, 0), new Vec3(0.125, 0.10000000149011612, 0)};
            case 9 -> new Vec3[]{
                new Vec3(0, 2, 0), new Vec3(0, 1.5, -0.1F), new Vec3(-0.3125, 1.5, 0), new Vec3(0.3125, 1.5, 0),
                new Vec3(-0.4124999940395355, 0.75, 0), new Vec3(0.4124999940395355, 0.75, 0), new Vec3(0, 0.75, 0),
                new Vec3(-0.11874999850988388, 0.75, 0), new Vec3(0.11874999850988388, 0.75, 0),
                new Vec3(-0.125, 0.10000000149011612, 0), new Vec3(0.125, 0.10000000149011612, 0)};
            case 10 -> new Vec3[]{
                new Vec3(0, 2, 0), new Vec3(0, 1.5, -0.1F), new Vec3(-0.3125, 1.5, 0), new Vec3(0.3125, 1.5, 0),
                new Vec3(-0.4124999940395355, 0.75, 0), new Vec3(0.4124999940395355, 0.75, 0), new Vec3(0, 0.75, 0),
                new Vec3(-0.11874999850988388, 0.75, 0), new Vec3(0.11874999850988388, 0.75, 0),
                new Vec3(-0.125, 0.10000000149011612, 0), new Vec3(0.125, 0.10000000149011612, 0)};
            // Skin 11 is taller and wider and adds a twelfth particle, 11, at (0, 2, -0.1) between
            // particles 1 and 6 in height. Only configure case 11 links it.
            case 11 -> new Vec3[]{
                new Vec3(0, 3.25, 0), new Vec3(0, 2.75, -0.2F), new Vec3(-0.75, 2.75, 0), new Vec3(0.75, 2.75, 0),
                new Vec3(-0.8500000238418579, 0.875, 0), new Vec3(0.8500000238418579, 0.875, 0), new Vec3(0, 1, 0),
                new Vec3(-0.3062500059604645, 1, 0), new Vec3(0.3062500059604645, 1, 0),
                new Vec3(-0.3125, 0.10000000149011612, 0), new Vec3(0.3125, 0.10000000149011612, 0),
                new Vec3(0, 2, -0.1F)};
            case 12 -> new Vec3[]{
                new Vec3(0, 2, 0), new Vec3(0, 1.5, -0.1F), new Vec3(-0.3125, 1.5, 0), new Vec3(0.3125, 1.5, 0),
                new Vec3(-0.4124999940395355, 0.75, 0), new Vec3(0.4124999940395355, 0.75, 0), new Vec3(0, 0.75, 0),
                new Vec3(-0.11874999850988388, 0.75, 0), new Vec3(0.11874999850988388, 0.75, 0),
                new Vec3(-0.125, 0.10000000149011612, 0), new Vec3(0.125, 0.10000000149011612, 0)};
            // This layout is not mirror-symmetric: particles 2 and 4 sit at x -0.65625 but 3 and 5
            // at 0.53125, and 4 is lower than 5 (0.5 against 0.9375). Because configure derives
            // these lengths from offsets, the links keep that asymmetry.
            case 13 -> new Vec3[]{
                new Vec3(0, 2.5, 0), new Vec3(0, 2.0, 0),
                new Vec3(-0.65625, 1.9375, 0), new Vec3(0.53125, 1.9375, 0),
                new Vec3(-0.65625, 0.5, 0), new Vec3(0.53125, 0.9375, 0),
                new Vec3(0, 1.0, 0), new Vec3(-0.1875, 1.0, 0), new Vec3(0.1875, 1.0, 0),
                new Vec3(-0.1875, 0.0, 0), new Vec3(0.1875, 0.0, 0)};
            // Particles 0 to 5 sit at z 0.125 and 6 to 10 at z 0, so the derived link 1–6 is
            // sqrt(0.4375² + 0.125²) ≈ 0.455 rather than 0.4375.
            case 14 -> new Vec3[]{
                new Vec3(0, 1.5625, 0.125), new Vec3(0, 1.0625, 0.125),
                new Vec3(-0.34375, 1.125, 0.125), new Vec3(0.34375, 1.125, 0.125),
                new Vec3(-0.34375, 0.1875, 0.125), new Vec3(0.34375, 0.1875, 0.125),
                new Vec3(0, 0.625, 0), new Vec3(-0.125, 0.625, 0), new Vec3(0.125, 0.625, 0),
                new Vec3(-0.125, 0.0, 0), new Vec3(0.125, 0, 0)};
            // Coordinates are entered in larger units and scaled by 0.05375. For example, particle
            // 0 at y 43 ends at 2.31125, and particles 9 and 10 stay at y 0.
            case 15 -> Arrays.stream(new Vec3[]{
                new Vec3(0, 43, 0), new Vec3(0, 31, 0),
                new Vec3(-5.5, 30, 0), new Vec3(5.5, 30, 0),
                new Vec3(-5.5, 17, 0), new Vec3(5.5, 17, 0),
                new Vec3(0, 20, 0), new Vec3(-2.0, 20, 0), new Vec3(2.0, 20, 0),
                new Vec3(-2.0, 0, 0), new Vec3(2.0, 0, 0)
            }).map(p -> p.scale(0.05375)).toArray(Vec3[]::new);
            // configure has no matching case for such a skin and returns silently.
            default -> throw new IllegalArgumentException("Unknown corpse skin");
        };
    }

    /**
     * Adds links on b by particle index. For skins 8 to 12 the lengths are literals, so they do
     * not follow edits to offsets.
     */
    static void configure(RagdollBody b, int skin) {
        switch (skin) {
            // Skins 8, 10 and 12 register the same nineteen links, and skin 9 differs only in the
            // fourth argument for the pair 0–6.
            case 8 -> {
                b.link(0, 1, 0.5, 1);
                b.link(6, 1, 0.75, 1);
                // The links 2–9 and 3–10 use 0.01 as the fourth argument, the smallest value
                // passed in this switch.
                b.link(2, 9, 1.25, 0.01F);
                b.link(3, 10, 1.25, 0.01F);
                b.link(8, 10, 0.75, 0.5F);
                // 0.0625 * sqrt(147.61) is about 0.0625 * 12.15, or 0.759. This matches the rest
                // distance from particle 1 at (0, 1.5, -0.1) to 7 at (-0.11875, 0.75, 0),
                // ignoring z.
                b.link(1, 7, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                // Here 153.61 is 3.1² + 12², which is the offset from 2 to 7 measured in
                // sixteenths. The length works out to about 0.775.
                b.link(2, 7, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
                b.link(7, 9, 0.75, 0.5F);
                b.link(1, 8, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 3, 0.625, 1);
                // This is the x gap between particles 6 and 8. The link 7–8 below uses twice this
                // gap, 0.2375.
                b.link(8, 6, 0.11874999850988388, 0.5F);
                // 0.3125 is the x gap from particle 1 to 2. It ignores the -0.1 z offset of
                // particle 1.
                b.link(1, 2, 0.3125, 1);
                b.link(1, 3, 0.3125, 1);
                // 0.75 is the vertical drop from particle 2 at y 1.5 to particle 4 at y 0.75.
                b.link(4, 2, 0.75, 1);
                b.link(5, 3, 0.75, 1);
                b.link(7, 8, 0.23749999701976776, 1);
                // The length 1.25 equals the rest distance from 0 to 6, which is 2 - 0.75
                // = 1.25. Skin 9 passes 0.5 as the last argument for this
                // pair instead of 0.1.
                b.link(0, 6, 1.25, 0.10000000149011612);
                b.link(7, 6, 0.11874999850988388, 0.5F);
                b.link(3, 8, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
            }
            case 9 -> {
                b.link(0, 1, 0.5, 1);
                b.link(6, 1, 0.75, 1);
                b.link(2, 9, 1.25, 0.01F);
                b.link(3, 10, 1.25, 0.01F);
                b.link(8, 10, 0.75, 0.5F);
                b.link(1, 7, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 7, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
                b.link(7, 9, 0.75, 0.5F);
                b.link(1, 8, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 3, 0.625, 1);
                b.link(8, 6, 0.11874999850988388, 0.5F);
                b.link(1, 2, 0.3125, 1);
                b.link(1, 3, 0.3125, 1);
                b.link(4, 2, 0.75, 1);
                b.link(5, 3, 0.75, 1);
                b.link(0, 6, 1.25, 0.5F);
                b.link(7, 8, 0.23749999701976776, 1);
                b.link(7, 6, 0.11874999850988388, 0.5F);
                b.link(3, 8, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
            }
            case 10 -> {
                b.link(0, 1, 0.5, 1);
                b.link(6, 1, 0.75, 1);
                b.link(2, 9, 1.25, 0.01F);
                b.link(3, 10, 1.25, 0.01F);
                b.link(8, 10, 0.75, 0.5F);
                b.link(1, 7, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 7, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
                b.link(7, 9, 0.75, 0.5F);
                b.link(1, 8, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 3, 0.625, 1);
                b.link(8, 6, 0.11874999850988388, 0.5F);
                b.link(1, 2, 0.3125, 1);
                b.link(1, 3, 0.3125, 1);
                b.link(4, 2, 0.75, 1);
                b.link(5, 3, 0.75, 1);
                b.link(7, 8, 0.23749999701976776, 1);
                b.link(0, 6, 1.25, 0.10000000149011612);
                b.link(7, 6, 0.11874999850988388, 0.5F);
                b.link(3, 8, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
            }
            // Skin 11 has no direct links 0–6 or 6–1. Particle 11 connects them, with links to 0,
            // 1, 6, 2, 3, 7 and 8.
            case 11 -> {
                // 1.7766 is the rest distance from 1 at (0, 2.75, -0.2) to 7 at (-0.30625, 1, 0)
                // ignoring z: sqrt(0.0938 + 3.0625) ≈ 1.7766. Changing offsets for skin 11 does not
                // update these hard-coded lengths.
                b.link(1, 7, 1.7765947580337524, 1);
                b.link(1, 3, 0.75, 1);
                b.link(0, 1, 0.5, 1);
                b.link(4, 2, 1.875, 1);
                b.link(1, 2, 0.75, 1);
                // 1.8054 is sqrt(0.44375² + 1.75²), the offset from particle 3 at (0.75, 2.75) to
                // particle 8 at (0.30625, 1). The link 2–7 mirrors it.
                b.link(3, 8, 1.8053847551345825, 1);
                // 1.0458 is sqrt(0.30625² + 1²), from particle 11 to 8 with z ignored. The link
                // 11–7 uses the same value.
                b.link(11, 8, 1.0458437204360962, 1);
                b.link(2, 9, 2.25, 0.01F);
                b.link(7, 8, 0.612500011920929, 1);
                // 1.0607 is 0.75·√2, the diagonal from particle 2 at (-0.75, 2.75) to particle 11
                // at (0, 2).
                b.link(2, 11, 1.0606601238250732, 1);
                b.link(3, 10, 2.25, 0.01F);
                b.link(1, 8, 1.7765947580337524, 1);
                b.link(3, 11, 1.0606601238250732, 1);
                b.link(2, 3, 1.5, 1);
                b.link(2, 7, 1.8053847551345825, 1);
                b.link(7, 6, 0.3062500059604645, 0.5F);
                b.link(11, 1, 0.75, 1);
                b.link(7, 9, 1, 0.5F);
                b.link(8, 10, 1, 0.5F);
                b.link(5, 3, 1.875, 1);
                b.link(11, 6, 1, 1);
                b.link(11, 7, 1.0458437204360962, 1);
                b.link(8, 6, 0.3062500059604645, 0.5F);
                // 1.25 is 3.25 - 2, the height from particle 0 to particle 11. It takes 0.1 as the
                // fourth argument, as the 0–6 link does in skins 8, 10 and 12.
                b.link(0, 11, 1.25, 0.10000000149011612);
            }
            case 12 -> {
                b.link(0, 1, 0.5, 1);
                b.link(6, 1, 0.75, 1);
                b.link(2, 9, 1.25, 0.01F);
                b.link(3, 10, 1.25, 0.01F);
                b.link(8, 10, 0.75, 0.5F);
                b.link(1, 7, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 7, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
                b.link(7, 9, 0.75, 0.5F);
                b.link(1, 8, 0.0625F * (float) Math.sqrt(147.61000061035156), 1);
                b.link(2, 3, 0.625, 1);
                b.link(8, 6, 0.11874999850988388, 0.5F);
                b.link(1, 2, 0.3125, 1);
                b.link(1, 3, 0.3125, 1);
                b.link(4, 2, 0.75, 1);
                b.link(5, 3, 0.75, 1);
                b.link(7, 8, 0.23749999701976776, 1);
                b.link(0, 6, 1.25, 0.10000000149011612);
                b.link(7, 6, 0.11874999850988388, 0.5F);
                b.link(3, 8, 0.0625F * (float) Math.sqrt(153.61000061035156), 1);
            }
            // offsets(skin) applies the skin 15 scaling, so the lengths here match the scaled
            // positions and follow any edit to them automatically.
            case 13, 14, 15 -> {
                // Link each listed pair rigidly at its rest distance.
                Vec3[] p = offsets(skin);
                // There are sixteen pairs, covering particles 0 to 10. Unlike the hand-entered
                // sets, there is no 0–6, 2–9 or 3–10 link.
                int[][] e = {{0,1},{1,6},{1,2},{1,3},{2,3},{2,4},{3,5},{6,7},{6,8},{7,8},{7,9},{8,10},{1,7},{1,8},{2,7},{3,8}};
                // distanceTo measures in full 3D, including z, and each pair gets 1.0 as the
                // fourth argument.
                for (int[] pair : e) b.link(pair[0], pair[1], p[pair[0]].distanceTo(p[pair[1]]), 1.0);
            }
            // An unknown skin leaves b without any links added here and raises no exception.
            default -> {}
        }
    }
}
