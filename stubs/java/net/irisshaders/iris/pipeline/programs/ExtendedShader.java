// Stand-in for Iris ExtendedShader: only the members this mod calls.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ExtendedShader extends ShaderInstance {
    public ExtendedShader(ResourceProvider resourceProvider, ResourceLocation name, VertexFormat vertexFormat)
            throws IOException {
        super(resourceProvider, name, vertexFormat);
    }
}
