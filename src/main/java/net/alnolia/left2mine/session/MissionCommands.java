/*
 * Builds the operator-only /left2mine command tree and sends each leaf to a director, survival,
 * completion or map-tip call, mostly on the server's overworld. Every leaf runs through execute,
 * which returns 1 and broadcasts a fixed success text when its action finishes, and returns 0 with
 * the exception's message when the action throws IllegalStateException. The spawn and director
 * toggle subtrees are generated by helper methods whose lambdas close over a literal name, kind
 * string or feature name. On panicstop, clearsurvival and win, a trailing greedy string is parsed
 * but never read, so extra words after those commands still run the same action.
 */
package net.alnolia.left2mine.session;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.alnolia.left2mine.combat.SpecialKind;

public final class MissionCommands {
    /**
     * The permission check sits on the root literal, so every subcommand below it, including the
     * nested director and spawn branches, needs permission level 2.
     */
    public static void register(RegisterCommandsEvent event) {
        // Spawn literals map to kind strings that can differ from the literal: "tankangry" queues
        // kind "tank" and "special" queues "random", while tank, witch and boss go through
        // queueBoss with a SpecialKind, and "boss" passes null.
        LiteralArgumentBuilder<CommandSourceStack> spawn =
                Commands.literal("spawn")
                        .then(Commands.literal("horde").executes(c -> execute(c.getSource(), () ->
                                CommonDirector.warn(c.getSource().getServer().overworld()),
                                "Horde warning started.")))
                        .then(special("hunter", "hunter"))
                        .then(special("smoker", "smoker"))
                        .then(special("boomer", "boomer"))
                        .then(special("charger", "charger"))
                        .then(special("jockey", "jockey"))
                        .then(special("spitter", "spitter"))
                        .then(special("tankangry", "tank"))
                        .then(special("special", "random"))
                        .then(boss("tank", SpecialKind.TANK))
                        .then(boss("witch", SpecialKind.WITCH))
                        .then(boss("boss", null));

        LiteralArgumentBuilder<CommandSourceStack> panicStop =
                Commands.literal("panicstop").executes(c -> panicStop(c.getSource()));
        panicStop.then(Commands.argument("legacyIgnored", StringArgumentType.greedyString())
                .executes(c -> panicStop(c.getSource())));

        LiteralArgumentBuilder<CommandSourceStack> clearSurvival =
                Commands.literal("clearsurvival").executes(c -> clearSurvival(c.getSource()));
        clearSurvival.then(Commands.argument("legacyIgnored", StringArgumentType.greedyString())
                .executes(c -> clearSurvival(c.getSource())));

        LiteralArgumentBuilder<CommandSourceStack> win =
                Commands.literal("win").executes(c -> win(c.getSource()));
        win.then(Commands.argument("legacyIgnored", StringArgumentType.greedyString())
                .executes(c -> win(c.getSource())));

        // "panicstart" alone passes waves 0 and delay 0; "panicstart 3" passes 3 and 0;
        // "panicstart 3 40" passes 3 and 40. IntegerArgumentType.integer() has no bounds, so
        // negative numbers reach CommonDirector.panic unchanged.
        LiteralArgumentBuilder<CommandSourceStack> panicStart =
                Commands.literal("panicstart").executes(c -> panic(c.getSource(), 0, 0));
        panicStart.then(Commands.argument("waves", IntegerArgumentType.integer())
                .executes(c -> panic(c.getSource(), IntegerArgumentType.getInteger(c, "waves"), 0))
                .then(Commands.argument("delay_ticks", IntegerArgumentType.integer())
                        .executes(c -> panic(c.getSource(), IntegerArgumentType.getInteger(c, "waves"),
                                IntegerArgumentType.getInteger(c, "delay_ticks")))
                        .then(Commands.argument("legacyIgnored", StringArgumentType.greedyString())
                                .executes(c -> panic(c.getSource(), 0, 0)))));

        event.getDispatcher().register(Commands.literal("left2mine")
                .requires(s -> s.hasPermission(2))
                .then(panicStart)
                .then(panicStop)
                .then(Commands.literal("director")
                        .then(directorToggle(true))
                        .then(directorToggle(false))
                        .then(spawn))
                .then(clearSurvival)
                .then(win)
                .then(Commands.literal("tipcreate").then(Commands.argument("position", Vec3Argument.vec3(false))
                        .then(Commands.argument("duration_ticks", IntegerArgumentType.integer())
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(c -> execute(c.getSource(), () -> MapTips.create(
                                                c.getSource().getLevel(),
                                                Vec3Argument.getVec3(c, "position"),
                                                IntegerArgumentType.getInteger(c, "duration_ticks"),
                                                StringArgumentType.getString(c, "message")),
                                                "Tip created."))))))
                .then(Commands.literal("tipremove").then(Commands.argument("position", Vec3Argument.vec3(false))
                        .executes(c -> execute(c.getSource(), () -> MapTips.remove(
                                c.getSource().getLevel(),
                                Vec3Argument.getVec3(c, "position")),
                                "Tip removed.")))));
    }

    /**
     * The "random" kind skips DirectorFeatures.requireEnabled, so only named kinds can be refused
     * because their feature is off. requireEnabled runs before queue, so if it throws, nothing is
     * queued.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> special(String command, String kind) {
        return Commands.literal(command).executes(c -> execute(c.getSource(), () -> {
            if (!kind.equals("random")) {
                DirectorFeatures.requireEnabled(c.getSource().getServer().overworld(), kind);
            }
            SpecialDirector.queue(c.getSource().getServer().overworld(), kind);
        }, "Infected queued for a hidden spawn."));
    }

    /**
     * The literal name and the SpecialKind are passed through unchanged; for "boss" the kind is
     * null and queueBoss receives null.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> boss(String command, SpecialKind kind) {
        return Commands.literal(command).executes(c -> execute(c.getSource(), () ->
                SpecialDirector.queueBoss(c.getSource().getServer().overworld(), kind),
                "Boss queued for an authored boss spawn."));
    }

    /**
     * Called once with true and once with false. The bare "enable"/"disable" literal switches the
     * whole director through CommonDirector.enable, while each child literal switches one feature.
     * For example, "director disable horde" calls DirectorFeatures.set(overworld, "horde", false).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> directorToggle(boolean enabled) {
        String action = enabled ? "enable" : "disable";
        String result = enabled ? "enabled" : "disabled";
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal(action).executes(c -> execute(
                c.getSource(), () -> CommonDirector.enable(c.getSource().getServer().overworld(), enabled),
                "Director " + result + "."));

        // The feature literals are "horde" plus the id() of every SpecialKind constant, so adding
        // a kind adds its toggle with no change here.
        ArrayList<String> features = new ArrayList<>();
        features.add("horde");
        for (SpecialKind kind : SpecialKind.values()) {
            features.add(kind.id());
        }
        // Each loop pass has its own effectively final feature variable, so each lambda keeps the
        // name it was built with.
        for (String feature : features) {
            command.then(Commands.literal(feature).executes(c -> execute(c.getSource(), () ->
                    DirectorFeatures.set(c.getSource().getServer().overworld(), feature, enabled),
                    "Director " + feature + " spawns " + result + ".")));
        }
        return command;
    }

    /**
     * BlockPos.containing floors each coordinate, so a source at (10.7, 64.0, -3.2) gives the
     * block (10, 64, -4) as the panic origin.
     */
    private static int panic(CommandSourceStack source, int waves, int delay)
            throws CommandSyntaxException {
        return execute(source, () -> CommonDirector.panic(
                source.getServer().overworld(), waves, delay, BlockPos.containing(source.getPosition())),
                "Panic event started or scheduled.");
    }

    private static int panicStop(CommandSourceStack source) throws CommandSyntaxException {
        return execute(source, () -> CommonDirector.panicStop(source.getServer().overworld()),
                "Panic event stopped.");
    }

    private static int clearSurvival(CommandSourceStack source) throws CommandSyntaxException {
        return execute(source, () -> SurvivalMode.clearRecord(source.getServer().overworld()),
                "Survival world record cleared.");
    }

    private static int win(CommandSourceStack source) throws CommandSyntaxException {
        return execute(source, () -> MissionCompletion.win(source.getServer().overworld()),
                "Mission complete.");
    }

    /**
     * Used in place of Runnable so that actions can throw the checked CommandSyntaxException.
     */
    private interface Action {
        void run() throws CommandSyntaxException;
    }

    /**
     * Only IllegalStateException becomes a failure message and a result of 0.
     * CommandSyntaxException and other exceptions pass through to Brigadier. Passing true to
     * sendSuccess also broadcasts the success text to other operators.
     */
    private static int execute(CommandSourceStack source, Action action, String success)
            throws CommandSyntaxException {
        try {
            action.run();
            source.sendSuccess(() -> Component.literal(success), true);
            return 1;
        } catch (IllegalStateException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private MissionCommands() {}
}
