// Stand-in for Minecraft Connection: only the members this mod calls.
package net.minecraft.network;

public class Connection {
}
