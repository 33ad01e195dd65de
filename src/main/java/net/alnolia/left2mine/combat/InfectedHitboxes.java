/*
 * Gives hit geometry for infected. Each special kind has a fixed box relative to the feet, which
 * is moved to the entity's position; other entities use their own bounding box. Aim points and
 * headshots are heights within that box, and eye height is 85% of each kind's authored height.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class InfectedHitboxes {
    public static final float WALK_WIDTH = 0.6f;
    public static final float WALK_HEIGHT = 1.8f;

    public static final double SEARCH_PADDING = 1.1;

    /** Body box relative to the feet. */
    public static AABB body(SpecialKind kind, boolean seated) {
        return switch (kind) {
            // The tank box is 1.6 wide and 2.2 tall, starting 0.2 below the feet.
            case TANK -> new AABB(-0.8, -0.2, -0.8, 0.8, 2, 0.8);
            case CHARGER -> box(0.9, 2.5);
            case JOCKEY -> box(0.6, 1.56);
            case SPITTER -> box(0.6, 2.31);
            case WITCH -> seated ? box(0.8, 1.1) : box(0.6, 1.8);
            default -> box(0.6, 1.8);
        };
    }

    private static AABB box(double width, double height) {
        return new AABB(-width / 2, 0, -width / 2, width / 2, height, width / 2);
    }

    public static AABB body(LivingEntity entity) {
        return entity instanceof SpecialInfected infected
                ? body(infected.kind, infected.seated()).move(entity.position())
                : entity.getBoundingBox();
    }

    public static AABB projectile(LivingEntity entity) {
        return body(entity);
    }

    public static Vec3 aimPoint(LivingEntity entity) {
        AABB body = body(entity);
        // The aim point sits 68% up the box, so a 1.8-tall body with its base at y 64 is aimed at
        // y 65.224.
        return new Vec3((body.minX + body.maxX) / 2,
                body.minY + body.getYsize() * 0.68,
                (body.minZ + body.maxZ) / 2);
    }

    public static boolean headshot(LivingEntity entity, Vec3 point) {
        return headshot(body(entity), point);
    }

    public static boolean headshot(AABB body, Vec3 point) {
        // Anything above 77.5% of the height counts as a head hit, which is over 1.395 above the
        // base for a 1.8-tall box.
        return point.y > body.minY + body.getYsize() * 0.775;
    }

    public static float eyeHeight(SpecialKind kind, boolean seated) {
        // Kinds with no case, such as TANK, and an unseated WITCH use 1.8, giving 1.53 after
        // scaling.
        double authored = kind == SpecialKind.WITCH && seated ? 1.1 : switch (kind) {
            case CHARGER -> 1.8f;
            case JOCKEY -> 1.56;
            case SPITTER -> 2.31;
            default -> 1.8;
        };
        return (float) (authored * 0.85);
    }

    private InfectedHitboxes() {
    }
}
