// Stand-in for Sodium RenderDevice: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl.device;

public interface RenderDevice {
    RenderDevice INSTANCE = () -> new CommandList() {
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    CommandList createCommandList();

    static void enterManagedCode() {
    }

    static void exitManagedCode() {
    }
}
