/*
 * Lets the flashlight shadow pass draw without Iris's level-rendering state. shadowPass saves two
 * ImmediateState flags, clears them and the active samplers, and returns a handle. Closing the
 * handle restores both flags and clears samplers and uniforms again, so it should wrap exactly the
 * pass, for example in try-with-resources.
 */
package net.alnolia.left2mine.client.compat;

import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.vertices.ImmediateState;
import net.neoforged.fml.ModList;

/**
 * Temporarily turns off Iris's level-rendering state for the flashlight shadow pass and restores it on close.
 */
public final class IrisFlashlight {
    /**
     * Narrows close() to throw no checked exception, so try-with-resources needs no catch.
     */
    public interface ShadowPass extends AutoCloseable {
        @Override
        void close();
    }

    public static ShadowPass shadowPass() {
        // Without Iris loaded, no Iris class is touched and the handle does nothing.
        if (!ModList.get().isLoaded("iris")) return () -> {};

        boolean level = ImmediateState.isRenderingLevel;
        boolean extendedFormat = ImmediateState.renderWithExtendedVertexFormat;
        ProgramSamplers.clearActiveSamplers();
        ImmediateState.isRenderingLevel = false;
        ImmediateState.renderWithExtendedVertexFormat = false;
        return () -> {
            ImmediateState.isRenderingLevel = level;
            ImmediateState.renderWithExtendedVertexFormat = extendedFormat;
            ProgramSamplers.clearActiveSamplers();
            ProgramUniforms.clearActiveUniforms();
        };
    }

    private IrisFlashlight() {
    }
}
