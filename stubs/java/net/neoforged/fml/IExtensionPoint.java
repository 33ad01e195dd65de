// Stand-in for NeoForge IExtensionPoint: only the members this mod calls.
package net.neoforged.fml;

public interface IExtensionPoint {
}
