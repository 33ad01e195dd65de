// Stand-in for Iris AbsolutePackPath: only the members this mod calls.
package net.irisshaders.iris.shaderpack.include;

public class AbsolutePackPath {
    private final String path;

    private AbsolutePackPath(String absolute) {
        this.path = absolute;
    }

    public static AbsolutePackPath fromAbsolutePath(String absolutePath) {
        // Keeps the string unnormalized; Iris resolves . and .. segments first.
        if (!absolutePath.startsWith("/")) throw new IllegalArgumentException("Not an absolute path: " + absolutePath);
        return new AbsolutePackPath(absolutePath);
    }

    public String getPathString() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbsolutePackPath that && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "AbsolutePackPath {" + path + "}";
    }
}
