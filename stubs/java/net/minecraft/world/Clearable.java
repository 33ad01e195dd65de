// Stand-in for Minecraft Clearable: only the members this mod calls.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
