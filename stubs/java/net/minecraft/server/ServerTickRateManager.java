// Stand-in for Minecraft ServerTickRateManager: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
    /**
     * The server is not kept here, unlike the game's.
     */
    public ServerTickRateManager(MinecraftServer server) {
    }
}
