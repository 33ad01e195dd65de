package net.alnolia.left2mine.mixin.client.sodium;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads Sodium's loaded sections and its chunk renderer, so the flashlight shadow pass can draw
 * nearby terrain with Sodium's own renderer.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public interface SodiumSectionManagerAccessor {
    /** Every loaded section, keyed by its packed section position. */
    @Accessor("sectionByPosition")
    Long2ReferenceMap<RenderSection> left2mine$sections();

    @Accessor("chunkRenderer")
    ChunkRenderer left2mine$renderer();
}
