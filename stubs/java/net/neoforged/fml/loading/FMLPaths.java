// Stand-in for NeoForge FMLPaths: only the members this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) path.absolute = rootPath.resolve(path.relative).toAbsolutePath().normalize();
    }

    public Path get() {
        if (absolute == null) loadAbsolutePaths(Path.of(""));
        return absolute;
    }
}
