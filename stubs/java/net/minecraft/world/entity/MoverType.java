// Stand-in for Minecraft MoverType: only the members this mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER
}
