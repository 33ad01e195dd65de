// Stand-in for Minecraft GameModeCommand: only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameModeArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** {@code /gamemode <gamemode> [<target>]}: sets the game mode of the players named, or of the player running it. */
public class GameModeCommand {
    public static final int PERMISSION_LEVEL = 2;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gamemode").requires(source -> source.hasPermission(PERMISSION_LEVEL))
                .then(Commands.argument("gamemode", GameModeArgument.gameMode())
                        .executes(context -> setMode(context.getSource(), List.of(context.getSource().getPlayerOrException()),
                                GameModeArgument.getGameMode(context, "gamemode")))
                        .then(Commands.argument("target", EntityArgument.players())
                                .executes(context -> setMode(context.getSource(), EntityArgument.getPlayers(context, "target"),
                                        GameModeArgument.getGameMode(context, "gamemode"))))));
    }

    // A player who already is in that mode is left out, without a message.
    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> players, GameType type) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer player : players) {
            if (player.setGameMode(type)) {
                logGamemodeChange(source, player, type);
                changed++;
            }
        }
        return changed;
    }

    private static void logGamemodeChange(CommandSourceStack source, ServerPlayer player, GameType type) {
        Component mode = Component.translatable("gameMode." + type.getName());
        if (source.getEntity() == player) {
            source.sendSuccess(() -> Component.translatable("commands.gamemode.success.self", mode), true);
        } else {
            // This stub sends the message whatever the game rules say, while the game sends it
            // only when the sendCommandFeedback rule is true.
            player.sendSystemMessage(Component.translatable("gameMode.changed", mode));
            source.sendSuccess(() -> Component.translatable("commands.gamemode.success.other", player.getDisplayName(), mode), true);
        }
    }
}
