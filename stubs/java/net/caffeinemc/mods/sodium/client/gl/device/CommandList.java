// Stand-in for Sodium CommandList: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList extends AutoCloseable {
    void flush();

    @Override
    void close();
}
