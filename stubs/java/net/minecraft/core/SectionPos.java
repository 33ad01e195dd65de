// Stand-in for Minecraft SectionPos: only the members this mod calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int sectionToBlockCoord(int coordinate) {
        return coordinate << 4;
    }
}
