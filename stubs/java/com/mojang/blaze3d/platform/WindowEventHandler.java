// Stand-in for Mojang WindowEventHandler: only the members this mod calls.
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {
    void resizeDisplay();
}
