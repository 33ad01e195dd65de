// Stand-in for Mojang MonitorCreator: only the members this mod calls.
package com.mojang.blaze3d.platform;

@FunctionalInterface
public interface MonitorCreator {
    Monitor createMonitor(long monitor);
}
