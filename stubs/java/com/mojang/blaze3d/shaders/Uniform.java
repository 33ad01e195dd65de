// Stand-in for Mojang Uniform: only the members this mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform implements AutoCloseable {
    private final float[] values;

    public Uniform(String name, int type, int count, Shader parent) {
        this.values = new float[count];
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void upload() {
    }

    @Override
    public void close() {
    }
}
