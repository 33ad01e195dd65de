// Stand-in for Sodium RenderSection: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RenderSection {
    private final RenderRegion region;
    private final int sectionIndex;
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;
    private int flags;
    private BlockEntity[] globalBlockEntities;
    private BlockEntity[] culledBlockEntities;
    private boolean disposed;

    public RenderSection(RenderRegion region, int chunkX, int chunkY, int chunkZ) {
        this.region = region;
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
        this.sectionIndex = (chunkY & 3) << 6 | (chunkZ & 7) << 3 | chunkX & 7;
    }

    public void setInfo(int flags, BlockEntity[] globalBlockEntities, BlockEntity[] culledBlockEntities) {
        this.flags = flags;
        this.globalBlockEntities = globalBlockEntities;
        this.culledBlockEntities = culledBlockEntities;
    }

    /**
     * Only marks the section disposed. Sodium's delete also clears the render state, so flags and
     * block entity arrays keep their last values here but read as cleared there.
     */
    public void delete() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public int getOriginX() {
        return chunkX << 4;
    }

    public int getOriginY() {
        return chunkY << 4;
    }

    public int getOriginZ() {
        return chunkZ << 4;
    }

    public int getCenterX() {
        return getOriginX() + 8;
    }

    public int getCenterY() {
        return getOriginY() + 8;
    }

    public int getCenterZ() {
        return getOriginZ() + 8;
    }

    public int getFlags() {
        return flags;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public BlockEntity[] getGlobalBlockEntities() {
        return globalBlockEntities;
    }

    public BlockEntity[] getCulledBlockEntities() {
        return culledBlockEntities;
    }
}
