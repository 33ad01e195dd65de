// Stand-in for Iris ProgramUniforms: only the members this mod calls.
package net.irisshaders.iris.gl.program;

public class ProgramUniforms {
    private static ProgramUniforms active;

    public void update() {
        // Nothing is uploaded here. Iris's update() pushes each uniform's value to the program.
        active = this;
    }

    public static void clearActiveUniforms() {
        active = null;
    }
}
