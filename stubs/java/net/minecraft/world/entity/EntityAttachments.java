// Stand-in for Minecraft EntityAttachments: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float width;
    private final float height;

    private EntityAttachments(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityAttachments createDefault(final float width, final float height) {
        return new EntityAttachments(width, height);
    }

    /** The attachment point turned by the entity's yaw; only index 0 exists. */
    public Vec3 getNullable(final EntityAttachment attachment, final int index, final float yRot) {
        if (index != 0) {
            return null;
        }
        return attachment.fallback(width, height).yRot(-yRot * (float) (Math.PI / 180.0));
    }
}
