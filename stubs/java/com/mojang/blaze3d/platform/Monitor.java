// Stand-in for Mojang Monitor: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class Monitor {
    public Monitor(long monitor) {
    }
}
