// Stand-in for NeoForge IModInfo: only the members this mod calls.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    // The real type is maven-artifact's ArtifactVersion, which is not on this classpath; the mod only prints it.
    Object getVersion();
}
