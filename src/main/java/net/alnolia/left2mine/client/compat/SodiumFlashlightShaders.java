/*
 * Edits Sodium's opaque block shaders, chosen by resource name, so each fragment can receive
 * flashlight light. The vertex shader exports view position, unlit vertex color and lightmap
 * color. The fragment shader imports the flashlight include, rebuilds a normal from screen-space
 * derivatives, and routes its color multiply through l2m_vertex_light. In the include itself, the
 * normal input becomes a plain global so that main can write it.
 */
package net.alnolia.left2mine.client.compat;

import net.minecraft.resources.ResourceLocation;

/**
 * Injects the per-pixel flashlight beam into Sodium's opaque chunk shaders.
 */
public final class SodiumFlashlightShaders {
    public static String patch(ResourceLocation name, String source) {
        if (name.toString().equals("left2mine:include/flashlight.glsl"))
            return source.replace("in vec3 l2mViewNormal;", "vec3 l2mViewNormal;");
        if (!name.getNamespace().equals("sodium")) return source;
        // Each edit is an exact text replace; text that does not match leaves the source
        // unchanged.
        if (name.getPath().equals("blocks/block_layer_opaque.vsh")) {
            source = source.replace("void main() {", """
out vec3 l2mViewPosition;
out vec4 l2mUnlitColor;
out vec3 l2mNaturalLight;
void main() {
""");
            source = source.replace("v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);", """
v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);
l2mViewPosition = (u_ModelViewMatrix * vec4(position, 1.0)).xyz;
l2mUnlitColor = _vert_color;
l2mNaturalLight = texture(u_LightTex, _vert_tex_light_coord).rgb;
""");
        } else if (name.getPath().equals("blocks/block_layer_opaque.fsh")) {
            source = source.replace("void main() {", """
#import <left2mine:include/flashlight.glsl>
in vec4 l2mUnlitColor;
in vec3 l2mNaturalLight;
uniform float L2MDepthPass;
void main() {
    // Sodium's compact vertices do not carry normals; derive the surface plane per fragment.
    l2mViewNormal = normalize(cross(dFdx(l2mViewPosition), dFdy(l2mViewPosition)));
    if (!gl_FrontFacing) l2mViewNormal = -l2mViewNormal;
""");
            // With L2MDepthPass above zero, the original lit v_Color multiply is kept and no beam
            // is computed.
            source = source.replace("color *= v_Color;",
                    "color *= L2MDepthPass > 0.0 ? v_Color : l2m_vertex_light(v_Color, l2mUnlitColor, l2mNaturalLight);");
        }
        return source;
    }

    private SodiumFlashlightShaders() {
    }
}
