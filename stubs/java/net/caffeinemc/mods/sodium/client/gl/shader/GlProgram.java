// Stand-in for Sodium GlProgram: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl.shader;

import net.caffeinemc.mods.sodium.client.gl.GlObject;

public class GlProgram<T> extends GlObject {
    protected GlProgram(int program) {
        setHandle(program);
    }

    /**
     * Nothing is bound here. Sodium's bind() makes this the current GL program.
     */
    public void bind() {
    }
}
