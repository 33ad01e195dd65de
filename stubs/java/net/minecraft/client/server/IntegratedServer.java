// Stand-in for Minecraft IntegratedServer: only the members this mod calls.
package net.minecraft.client.server;

import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(final Thread serverThread, final Minecraft minecraft, final LevelStorageSource.LevelStorageAccess storageSource)
            throws IOException {
        super(serverThread, storageSource);
        this.minecraft = minecraft;
    }

    @Override
    public void initServer() { super.initServer(); }

    @Override
    public boolean isDedicatedServer() { return false; }

    @Override
    public boolean shouldInformAdmins() { return true; }
}
