/*
 * Redraws Sodium's solid and cutout chunk geometry from the flashlight's viewpoint. collect keeps
 * each live section whose center is within 64 blocks of the eye on every axis. draw then
 * frustum-culls those candidates, groups the flagged ones into one render list per region, renders
 * both passes through Sodium's own renderer, and gathers block entities from the visible sections.
 * collect must run before draw, and clear drops all three collections.
 */
package net.alnolia.left2mine.client.compat;

import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.alnolia.left2mine.client.FlashlightShadows;
import net.alnolia.left2mine.mixin.client.sodium.SodiumSectionManagerAccessor;

import org.joml.Matrix4f;

/**
 * Draws the solid and cutout Sodium terrain near the flashlight for its shadow pass.
 */
public final class SodiumFlashlightTerrain implements FlashlightShadows.Terrain {
    /**
     * Read on every call; a null result makes collect keep nothing and draw return 0.
     */
    private final Supplier<RenderSectionManager> manager;
    private final List<RenderSection> candidates = new ArrayList<>();
    private final List<BlockEntity> blockEntities = new ArrayList<>();
    /**
     * Identity-keyed: one render list per region object, rebuilt by each draw.
     */
    private final Map<RenderRegion, ChunkRenderList> regions = new IdentityHashMap<>();

    public SodiumFlashlightTerrain(Supplier<RenderSectionManager> manager) {
        this.manager = manager;
    }

    @Override
    public void collect(Vec3 eye) {
        // Clearing before the null check means a missing manager leaves no candidates from an
        // earlier call.
        clear();
        RenderSectionManager current = manager.get();
        if (current == null) return;

        // Reads Sodium's section map through a mixin accessor.
        ObjectIterator<RenderSection> iterator = ((SodiumSectionManagerAccessor) current).left2mine$sections().values().iterator();
        while (iterator.hasNext()) {
            RenderSection section = iterator.next();
            // The negated comparisons keep a section within 64 on all three axes; a center 70
            // blocks away in x is dropped.
            if (!section.isDisposed()
                    && !(Math.abs(section.getCenterX() - eye.x) > 64.0)
                    && !(Math.abs(section.getCenterY() - eye.y) > 64.0)
                    && !(Math.abs(section.getCenterZ() - eye.z) > 64.0))
                candidates.add(section);
        }
    }

    @Override
    public int draw(Matrix4f projection, Matrix4f view, Frustum frustum, Vec3 eye) {
        RenderSectionManager current = manager.get();
        if (current == null) return 0;

        regions.clear();
        blockEntities.clear();
        int sections = 0;
        for (RenderSection section : candidates) {
            int x = section.getOriginX();
            int y = section.getOriginY();
            int z = section.getOriginZ();
            // Sections span 16 blocks from their origin, so this box covers the whole section.
            if (!frustum.isVisible(new AABB(x, y, z, x + 16, y + 16, z + 16))) continue;
            // Only sections with bit 0 set go into render lists; the others still contribute block
            // entities below.
            if ((section.getFlags() & 1) != 0) {
                ChunkRenderList list = regions.computeIfAbsent(section.getRegion(), region -> {
                    ChunkRenderList created = new ChunkRenderList(region);
                    created.reset(0, true);
                    return created;
                });
                list.add(section.getSectionIndex(), section.getFlags());
                // Counts only sections added to render lists, and this count is what draw returns.
                ++sections;
            }
            // Collect the block entities of every visible section, with or without terrain geometry.
            if (section.getCulledBlockEntities() != null)
                blockEntities.addAll(List.of(section.getCulledBlockEntities()));
            if (section.getGlobalBlockEntities() != null)
                blockEntities.addAll(List.of(section.getGlobalBlockEntities()));
        }
        // With nothing to draw, the GL work is skipped, but the block entities gathered above stay
        // available.
        if (regions.isEmpty()) return 0;

        // Batches cached on these regions are dropped before and after rendering, so none is
        // reused from another list and none built here outlives the pass.
        clearBatches();
        // Paired with exitManagedCode in finally, so the exit runs even if rendering throws.
        RenderDevice.enterManagedCode();
        try {
            CommandList commands = RenderDevice.INSTANCE.createCommandList();
            ChunkRenderer renderer = ((SodiumSectionManagerAccessor) current).left2mine$renderer();
            ChunkRenderMatrices matrices = new ChunkRenderMatrices(projection, view);
            CameraTransform camera = new CameraTransform(eye.x, eye.y, eye.z);
            // The supplier ignores the reverse flag and hands each pass a fresh iterator over the
            // same regions.
            renderer.render(matrices, commands, reverse -> regions.values().iterator(),
                    DefaultTerrainRenderPasses.SOLID, camera, false);
            renderer.render(matrices, commands, reverse -> regions.values().iterator(),
                    DefaultTerrainRenderPasses.CUTOUT, camera, false);
            commands.flush();
        } finally {
            clearBatches();
            RenderDevice.exitManagedCode();
        }
        return sections;
    }

    private void clearBatches() {
        for (RenderRegion region : regions.keySet()) {
            region.clearCachedBatchFor(DefaultTerrainRenderPasses.SOLID);
            region.clearCachedBatchFor(DefaultTerrainRenderPasses.CUTOUT);
        }
    }

    @Override
    public List<BlockEntity> blockEntities() {
        // The live list, refilled by each draw and emptied by clear, not a copy.
        return blockEntities;
    }

    @Override
    public void clear() {
        candidates.clear();
        blockEntities.clear();
        regions.clear();
    }
}
