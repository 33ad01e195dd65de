// Stand-in for Minecraft ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final RegistryAccess.Frozen registryAccess;
    private final CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();
    private final List<Packet<?>> sent = new ArrayList<>();

    public ClientPacketListener(final Minecraft minecraft, final GameProfile localGameProfile, final RegistryAccess.Frozen registryAccess) {
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() { return commands; }

    public ClientSuggestionProvider getSuggestionsProvider() { return suggestionsProvider; }

    /** A chat line typed by the player, for the server to broadcast. */
    public void sendChat(final String message) {
    }

    /** A command typed by the player (without the leading slash), for the server to run as this player. */
    public void sendCommand(final String command) {
    }

    // There is no connection to a server here: sent packets are kept, in order.
    public void send(final Packet<?> packet) { sent.add(packet); }
}
