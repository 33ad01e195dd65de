// Stand-in for Minecraft Connection: only the members this mod calls.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    /** There is no remote client here: a packet goes no further than this. */
    public void send(Packet<?> packet) {
    }
}
