/*
 * Builds the /left2mine Brigadier tree and sends each subcommand to GameSessions,
 * HordeMusicDirector or a read of the overworld's MapSavedData. Mode words become a difficulty and
 * survival flag through mode. State-changing calls go through execute, which reports success or an
 * IllegalStateException's message. Every subcommand acts on the overworld.
 */
package net.alnolia.left2mine.session;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.alnolia.left2mine.map.MapSavedData;

/** Registers the /left2mine command tree. */
public final class SessionCommands {
    private SessionCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 on the root covers every subcommand.
        var left2mine = Commands.literal("left2mine").requires(source -> source.hasPermission(2));
        // Bare start passes difficulty 0. One word goes through mode, and a second word is joined
        // with a space, so start survival hard parses while start easy hard matches no mode and
        // fails. The second word is suggested only after survival. help and ? swallow trailing
        // text, as stop does with legacyIgnored.
        left2mine.executes(context -> help(context.getSource()))
                .then(Commands.literal("help").executes(context -> help(context.getSource()))
                        .then(Commands.argument("legacyQuery", StringArgumentType.greedyString())
                                .executes(context -> help(context.getSource()))))
                .then(Commands.literal("?").executes(context -> help(context.getSource()))
                        .then(Commands.argument("legacyQuery", StringArgumentType.greedyString())
                                .executes(context -> help(context.getSource()))))
                .then(Commands.literal("start").executes(c -> start(c.getSource(), 0, false))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(START_MODES, b))
                                .executes(c -> start(c.getSource(), StringArgumentType.getString(c, "mode")))
                                .then(Commands.argument("survivalDifficulty", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(StringArgumentType
                                                .getString(c, "mode").equalsIgnoreCase("survival") ? DIFFICULTIES : List.of(), b))
                                        .executes(c -> start(c.getSource(), StringArgumentType.getString(c, "mode")
                                                + " " + StringArgumentType.getString(c, "survivalDifficulty"))))))
                .then(Commands.literal("hordemusic").executes(c -> hordeMusic(c.getSource(), null))
                        .then(Commands.argument("theme", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(HordeTheme.CHOICES, b))
                                .executes(c -> hordeMusic(c.getSource(), StringArgumentType.getString(c, "theme")))))
                .then(Commands.literal("restart")
                        .executes(c -> execute(c.getSource(), () -> GameSessions.restart(c.getSource().getServer().overworld()),
                                "Game restarted at the current checkpoint.")))
                .then(Commands.literal("stop").executes(c -> stop(c.getSource()))
                        .then(Commands.argument("legacyIgnored", StringArgumentType.greedyString())
                                .executes(c -> stop(c.getSource()))))
                .then(Commands.literal("status").executes(c -> {
                    // Reads saved state directly and replies to the caller alone.
                    var data = MapSavedData.get(c.getSource().getServer().overworld());
                    c.getSource().sendSuccess(() -> Component.literal(
                            data.inGame() ? "Game running. Checkpoint: " + data.position("respawn").toShortString()
                                    + "; restarts: " + data.configuration().getInt("timesRestarted")
                                    : "No game is running."), false);
                    return 1;
                }));
        event.getDispatcher().register(left2mine);
    }

    /**
     * Indexed by difficulty minus one for the survival start message.
     */
    private static final List<String> DIFFICULTIES = List.of("easy", "normal", "hard", "expert");
    private static final List<String> START_MODES = List.of("easy", "normal", "hard", "expert", "survival");
    private static final String USAGE = """
            /left2mine help, start [easy|normal|hard|expert|survival [easy|normal|hard|expert]], restart, stop, status, playercount <1-8>, botteam <random|l4d1|l4d2>, hordemusic [theme|random], win, panicstart [waves] [delay_ticks], panicstop, clearsurvival, tipcreate <x> <y> <z> <duration_ticks> <message>, tipremove <x> <y> <z>, director <spawn|enable|disable>
            Survival defaults to normal difficulty.
            Panic waves: 0 = continuous. 20 ticks = 1 second. Tip duration: -1 = until removed.""";

    /**
     * A parsed start mode: difficulty 1 to 4, and whether it is a survival session.
     */
    record Mode(int difficulty, boolean survival) {
    }

    /**
     * Case-insensitive. 1 to 4 are plain difficulties, and 5 and 6 are the only numeric survival
     * modes (normal and expert). Anything else returns null.
     */
    static Mode mode(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "1", "easy" -> new Mode(1, false);
            case "2", "normal" -> new Mode(2, false);
            case "3", "hard" -> new Mode(3, false);
            case "4", "expert" -> new Mode(4, false);
            // Bare survival defaults to normal difficulty.
            case "5", "survival", "survival normal" -> new Mode(2, true);
            case "survival easy" -> new Mode(1, true);
            case "survival hard" -> new Mode(3, true);
            case "6", "survival expert" -> new Mode(4, true);
            default -> null;
        };
    }

    /**
     * An unknown mode fails with result 0 before anything starts.
     */
    private static int start(CommandSourceStack source, String value) {
        Mode mode = mode(value);
        if (mode == null) {
            source.sendFailure(Component.literal("Unknown mode. Use easy, normal, hard, expert, survival [easy|normal|hard|expert], or 1-6."));
            return 0;
        }
        return start(source, mode.difficulty(), mode.survival());
    }

    private static int start(CommandSourceStack source, int difficulty, boolean survival) {
        // A bare command follows the world's Minecraft difficulty.
        int resolvedDifficulty = difficulty == 0 ? source.getServer().getWorldData().getDifficulty().getId() : difficulty;
        // DIFFICULTIES is indexed only when survival is true, and every survival Mode carries 1 to
        // 4, so survival hard gives 3 and prints hard. A bare start is never survival, so the
        // world difficulty never serves as an index.
        return execute(source, () -> GameSessions.start(source.getServer().overworld(), resolvedDifficulty, survival),
                survival ? "Survival session prepared (" + DIFFICULTIES.get(resolvedDifficulty - 1) + ")."
                        : "Game started.");
    }

    /**
     * Only IllegalStateException becomes a failure reply with result 0; other exceptions
     * propagate. Success is broadcast to operators.
     */
    private static int execute(CommandSourceStack source, Runnable action, String success) {
        try {
            action.run();
            source.sendSuccess(() -> Component.literal(success), true);
            return 1;
        } catch (IllegalStateException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Any trailing text is dropped by the command tree before this is reached.
     */
    private static int stop(CommandSourceStack source) {
        return execute(source, () -> GameSessions.stop(source.getServer().overworld()), "Game stopped. Map reset.");
    }


    /**
     * With a theme, lowercases it and checks it against HordeTheme.CHOICES before storing the
     * preference; with none, it only reports. The reply shows the stored preference, and the
     * session's theme while a game runs. It is broadcast to operators only when the preference was
     * set.
     */
    private static int hordeMusic(CommandSourceStack source, String value) {
        ServerLevel level = source.getServer().overworld();
        if (value != null) {
            value = value.toLowerCase(Locale.ROOT);
            if (!HordeTheme.CHOICES.contains(value)) {
                source.sendFailure(Component.literal("Unknown horde music theme. Use "
                        + String.join(", ", HordeTheme.CHOICES) + "."));
                return 0;
            }
            HordeMusicDirector.preference(level, value);
        }
        String message = "Horde music: " + HordeMusicDirector.preference(level) + "."
                + (MapSavedData.get(level).inGame() ? " Current session: "
                + HordeMusicDirector.theme(level).id() + "." : "")
                + " Settings apply to the next campaign or survival start.";
        source.sendSuccess(() -> Component.literal(message), value != null);
        return 1;
    }

    /**
     * Always succeeds, sending USAGE to the caller alone.
     */
    private static int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(USAGE), false);
        return 1;
    }
}
