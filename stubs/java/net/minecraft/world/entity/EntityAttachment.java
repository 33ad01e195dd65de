// Stand-in for Minecraft EntityAttachment: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public enum EntityAttachment {
    PASSENGER,
    VEHICLE,
    NAME_TAG,
    WARDEN_CHEST;

    /** The default point of this attachment for a box of the given size. */
    Vec3 fallback(final float width, final float height) {
        return switch (this) {
            case VEHICLE -> Vec3.ZERO;
            case WARDEN_CHEST -> new Vec3(0.0, height / 2.0F, 0.0);
            default -> new Vec3(0.0, height, 0.0);
        };
    }
}
