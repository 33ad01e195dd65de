// Stand-in for Minecraft PacketListener: only the members this mod calls.
package net.minecraft.network;

public interface PacketListener {
}
