// Stand-in for Minecraft Connection: only the members this mod calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One end of a connection. An end joined to another in memory (the integrated server and its client, see
 * {@link #connectInMemory}) hands each packet it sends to the other end's listener at once, on the calling
 * thread (everything runs on the game thread here). An end joined to nothing (a player of the dedicated
 * server's start or of a test) sends nowhere.
 */
public class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);
    private Connection remote;
    private PacketListener packetListener;
    private boolean connected = true;

    /** Host-internal: joins two ends in memory, as the integrated server's local channel does. */
    public static void connectInMemory(Connection client, Connection server) {
        client.remote = server;
        server.remote = client;
    }

    /** Host-internal: the listener that handles what this end receives (the game sets it per protocol). */
    public void setListener(PacketListener listener) {
        packetListener = listener;
    }

    public boolean isMemoryConnection() {
        return remote != null;
    }

    public void send(Packet<?> packet) {
        Connection other = remote;
        // The packet is dropped here; real Connection queues packets until its channel opens.
        if (other == null || !connected || !other.connected || other.packetListener == null) return;
        other.receive(packet);
    }

    @SuppressWarnings("unchecked")
    private <T extends PacketListener> void receive(Packet<T> packet) {
        try {
            packet.handle((T) packetListener);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle packet {}", packet.getClass().getSimpleName(), e);
        }
    }

    /** Closes both ends; each end's listener is told once. */
    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        DisconnectionDetails details = new DisconnectionDetails(reason);
        if (packetListener != null) packetListener.onDisconnect(details);
        if (remote != null) remote.disconnect(reason);
    }
}
