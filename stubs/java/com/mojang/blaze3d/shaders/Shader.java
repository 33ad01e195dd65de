// Stand-in for Mojang Shader: only the members this mod calls.
package com.mojang.blaze3d.shaders;

public interface Shader {
    int getId();
}
