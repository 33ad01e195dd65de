// Stand-in for Iris ImmediateState: only the members this mod calls.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean isRenderingLevel = false;
    public static boolean renderWithExtendedVertexFormat = true;
}
