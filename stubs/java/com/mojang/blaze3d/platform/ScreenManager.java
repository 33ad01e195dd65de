// Stand-in for Mojang ScreenManager: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class ScreenManager {
    public ScreenManager(MonitorCreator monitorCreator) {
    }
}
