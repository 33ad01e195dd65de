// Stand-in for Minecraft SectionRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public class SectionRenderDispatcher {
    public class RenderSection {
        private final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        private final BlockPos origin;
        /**
         * This is never reassigned, so every section stays uncompiled: isEmpty is true for each
         * type, and no block entities are listed. In Minecraft, compiling a section replaces it.
         */
        private CompiledSection compiled = CompiledSection.UNCOMPILED;

        public RenderSection(int index, int x, int y, int z) {
            origin = new BlockPos(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public AABB getBoundingBox() {
            return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16,
                    origin.getZ() + 16);
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public VertexBuffer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, key -> new VertexBuffer(VertexBuffer.Usage.STATIC));
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
        final Set<RenderType> hasBlocks = new HashSet<>();
        final List<BlockEntity> renderableBlockEntities = new ArrayList<>();

        public boolean isEmpty(RenderType type) {
            return !hasBlocks.contains(type);
        }

        public List<BlockEntity> getRenderableBlockEntities() {
            return renderableBlockEntities;
        }
    }
}
