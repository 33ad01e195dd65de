// Stand-in for Minecraft Pose: only the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    SWIMMING,
    CROUCHING
}
