// Stand-in for Sodium GlObject: only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl;

public class GlObject {
    private int handle = Integer.MIN_VALUE;

    protected final void setHandle(int handle) {
        this.handle = handle;
    }

    public final int handle() {
        if (handle == Integer.MIN_VALUE) throw new IllegalStateException("Handle is not valid");
        return handle;
    }
}
