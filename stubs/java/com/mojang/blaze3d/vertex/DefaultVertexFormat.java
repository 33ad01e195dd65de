// Stand-in for Mojang DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block", 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal", 20);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("position_color_lightmap", 20);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", 28);
    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);
}
