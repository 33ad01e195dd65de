// Stand-in for Iris WorldRenderingPipeline: only the members this mod calls.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
