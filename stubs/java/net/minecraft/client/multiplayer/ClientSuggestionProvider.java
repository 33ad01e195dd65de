// Stand-in for Minecraft ClientSuggestionProvider: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.commands.SharedSuggestionProvider;

public class ClientSuggestionProvider implements SharedSuggestionProvider {
}
