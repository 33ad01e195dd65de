// Stand-in for Minecraft Packet: only the members this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Hands the packet to the receiving side's listener. */
    void handle(T handler);
}
