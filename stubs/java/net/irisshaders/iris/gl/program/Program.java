// Stand-in for Iris Program: only the members this mod calls.
package net.irisshaders.iris.gl.program;

public final class Program {
    private final int programId;

    Program(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return programId;
    }

    /**
     * Nothing is bound here. Iris's use() binds the program and updates its uniforms and samplers.
     */
    public void use() {
    }
}
