// Stand-in for Sodium ChunkRenderMatrices: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}
