// Stand-in for Minecraft GameModeArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** A game mode by its name: survival, creative, adventure or spectator. */
public class GameModeArgument implements ArgumentType<GameType> {
    private static final DynamicCommandExceptionType ERROR_INVALID =
            new DynamicCommandExceptionType(mode -> Component.translatable("argument.gamemode.invalid", mode));

    public static GameModeArgument gameMode() {
        return new GameModeArgument();
    }

    public static GameType getGameMode(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, GameType.class);
    }

    @Override
    public GameType parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        for (GameType type : GameType.values()) {
            if (type.getName().equals(name)) return type;
        }
        reader.setCursor(start);
        throw ERROR_INVALID.createWithContext(reader, name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(Arrays.stream(GameType.values()).map(GameType::getName), builder);
    }
}
