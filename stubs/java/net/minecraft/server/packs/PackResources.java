// Stand-in for Minecraft PackResources: only the members this mod calls.
package net.minecraft.server.packs;

public interface PackResources extends AutoCloseable {
    String packId();

    @Override
    void close();
}
