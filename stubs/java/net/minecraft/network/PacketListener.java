// Stand-in for Minecraft PacketListener: only the members this mod calls.
package net.minecraft.network;

public interface PacketListener {
    /** The connection closed (either end); the listener's side leaves. */
    void onDisconnect(DisconnectionDetails details);
}
