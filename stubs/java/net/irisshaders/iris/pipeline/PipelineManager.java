// Stand-in for Iris PipelineManager: only the members this mod calls.
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private WorldRenderingPipeline pipeline;

    public WorldRenderingPipeline getPipelineNullable() {
        // This is always null here, since nothing sets it. Iris's version returns the loaded
        // pipeline.
        return pipeline;
    }
}
