/*
 * Pure helpers that decide which body part, if any, a hit or explosion severs. Parts are numbered
 * 1 to 5 with 0 for none, and mask turns a part into one bit so several parts fit in a single int.
 * hitPart maps a hit point to a part by height and sideways offset, meleePart and choose gate that
 * part by weapon and random rolls, and explosionMask picks a random set of parts.
 */
package net.alnolia.left2mine.ragdoll;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class Dismemberment {
    public static final int NONE = 0;
    public static final int RIGHT_ARM = 1;
    public static final int LEFT_ARM = 2;
    public static final int RIGHT_LEG = 3;
    public static final int LEFT_LEG = 4;
    public static final int HEAD = 5;

    private Dismemberment() {
    }

    /**
     * RIGHT_ARM gives 1 (bit 0) and HEAD gives 16 (bit 4); NONE and any out-of-range value give 0.
     */
    public static int mask(int part) {
        return part < RIGHT_ARM || part > HEAD ? NONE : 1 << part - 1;
    }

    public static int explosionMask(RandomSource random) {
        // Picks how many parts to sever, 0 to 5 inclusive; a partial Fisher-Yates shuffle then
        // draws that many distinct parts, so no part is counted twice.
        int selected = random.nextInt(HEAD + 1);
        int mask = NONE;

        int[] parts = { RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, HEAD };
        for (int i = 0; i < selected; i++) {
            int swap = i + random.nextInt(parts.length - i);
            int part = parts[swap];
            parts[swap] = parts[i];
            parts[i] = part;
            mask |= mask(part);
        }
        return mask;
    }

    // Any hit dealing more than the victim's maximum health counts as an instant kill.
    public static boolean instaKill(float damage, float maxHealth) {
        return damage > maxHealth;
    }

    public static double impulseScale(boolean instaKill) {
        return instaKill ? 1.35D : 1.0D;
    }

    /**
     * Axe-like weapons always keep the hit part; anything else keeps it only when random is below
     * 0.10.
     */
    public static int meleePart(int hitPart, boolean axeLike, float random) {
        return axeLike || random < 0.10F ? hitPart : NONE;
    }

    public static int hitPart(Vec3 globalOffset, float bodyYaw, float height, float width) {
        if (globalOffset == null || !Double.isFinite(globalOffset.lengthSqr()) || height <= 0.0F) {
            return NONE;
        }
        // Rotates the offset into the body's frame so x is sideways. E.g. height 1.95: above 1.511
        // is the head, at or below 1.014 the legs, and between them an arm needs |x| over 16% of
        // width, else NONE.
        Vec3 offset = globalOffset.yRot((float) Math.toRadians(bodyYaw));
        if (offset.y > height * 0.775D) {
            return HEAD;
        }
        if (offset.y <= height * 0.52D) {
            return offset.x < 0.0D ? RIGHT_LEG : LEFT_LEG;
        }
        if (Math.abs(offset.x) > width * 0.16D) {
            return offset.x < 0.0D ? RIGHT_ARM : LEFT_ARM;
        }
        return NONE;
    }

    public static int choose(int hitPart, boolean instantDeath, boolean bomb, float chanceRoll, int randomPart) {
        // The roll must be below 0.5 for bombs or instant deaths and below 0.05 otherwise. Bombs
        // then use randomPart clamped to 1..5, so never NONE; other hits keep hitPart clamped to
        // 0..5.
        if (chanceRoll >= (bomb || instantDeath ? 0.5F : 0.05F)) {
            return NONE;
        }
        return bomb ? Math.clamp(randomPart, RIGHT_ARM, HEAD) : Math.clamp(hitPart, NONE, HEAD);
    }
}
