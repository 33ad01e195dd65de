// Stand-in for Minecraft ShaderInstance: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class ShaderInstance implements Shader, AutoCloseable {
    private final int programId = GlStateManager.glCreateProgram();
    private final String name;
    public final Uniform CHUNK_OFFSET;

    /**
     * Unlike the game, no shader files are read or compiled here, so the program stays empty.
     */
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        this.CHUNK_OFFSET = new Uniform("ChunkOffset", 6, 3, this);
    }

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this(resourceProvider, ResourceLocation.parse(name), vertexFormat);
    }

    @Override
    public int getId() {
        return programId;
    }

    public String getName() {
        return name;
    }

    /**
     * Binds nothing here, whereas the game binds the program and uploads its uniforms.
     */
    public void apply() {
    }

    public void clear() {
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
    }

    @Override
    public void close() {
    }
}
