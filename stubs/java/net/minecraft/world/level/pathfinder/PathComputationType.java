// Stand-in for Minecraft PathComputationType: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
