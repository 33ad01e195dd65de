// Stand-in for Minecraft EntityDimensions: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    private EntityDimensions(final float width, final float height, final boolean fixed) {
        this(width, height, height * 0.85F, EntityAttachments.createDefault(width, height), fixed);
    }

    public static EntityDimensions scalable(final float width, final float height) {
        return new EntityDimensions(width, height, false);
    }

    public static EntityDimensions fixed(final float width, final float height) {
        return new EntityDimensions(width, height, true);
    }

    public EntityDimensions withEyeHeight(final float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    /**
     * Minecraft scales the existing attachment points here; this stub rebuilds default ones from
     * the scaled size, so custom points are lost.
     */
    public EntityDimensions scale(final float factor) {
        return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor,
                eyeHeight * factor, EntityAttachments.createDefault(width * factor, height * factor), false);
    }

    public AABB makeBoundingBox(final Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(final double x, final double y, final double z) {
        final float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
