// Stand-in for Minecraft DisconnectionDetails: only the members this mod calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * The real record also carries optional report and link fields.
 */
public record DisconnectionDetails(Component reason) {
}
