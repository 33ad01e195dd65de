/*
 * Edits the command tree just before it is packed into the command packet sent to a client. It
 * walks only the subtree under the left2mine command and removes nodes with two reserved names.
 * Server-side command parsing is not touched here.
 */
package net.alnolia.left2mine.mixin;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Commands.class)
public abstract class CommandSuggestionsMixin {
	@ModifyArg(
			method = "sendCommands",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/network/protocol/game/ClientboundCommandsPacket;<init>(Lcom/mojang/brigadier/tree/RootCommandNode;)V"
			),
			index = 0
	)
	private RootCommandNode<SharedSuggestionProvider> left2mine$cleanSuggestions(
			RootCommandNode<SharedSuggestionProvider> root
	) {
		// When the left2mine command is not in the tree, the root is returned unchanged.
		CommandNode<SharedSuggestionProvider> commands = root.getChild("left2mine");
		if (commands != null) {
			left2mine$hideUnusedArguments(commands);
		}
		// The same root object is returned, changed in place.
		return root;
	}

	// Strips the legacy argument nodes from the command tree sent to clients.
	@Unique
	private static void left2mine$hideUnusedArguments(CommandNode<SharedSuggestionProvider> node) {
		// Removal runs before the loop, so removed subtrees are never visited. Matches are found
		// at any depth under the left2mine node.
		node.getChildren().removeIf(child ->
				child.getName().equals("legacyIgnored") || child.getName().equals("legacyQuery"));
		for (CommandNode<SharedSuggestionProvider> child : node.getChildren()) {
			left2mine$hideUnusedArguments(child);
		}
	}
}
