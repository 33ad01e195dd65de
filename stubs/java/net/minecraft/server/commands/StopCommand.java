// Stand-in for Minecraft StopCommand: only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class StopCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
            // The game uses a plain translatable message here, with no English fallback.
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.stop.stopping", "Stopping the server"), true);
            context.getSource().getServer().halt(false);
            return 1;
        }));
    }
}
