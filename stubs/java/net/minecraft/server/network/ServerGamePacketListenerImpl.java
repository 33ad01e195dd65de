// Stand-in for Minecraft ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    private final int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        player.connection = this;
    }

    public void tick() {
        if (!player.hasDisconnected()) player.doTick();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.moveTo(relative.contains(RelativeMovement.X) ? player.getX() + x : x,
                relative.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relative.contains(RelativeMovement.Z) ? player.getZ() + z : z,
                relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
    }

    public void disconnect(Component reason) {
        if (player.hasDisconnected()) return;
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    public int latency() {
        return latency;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
