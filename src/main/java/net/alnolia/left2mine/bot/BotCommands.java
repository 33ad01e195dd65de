/*
 * Registers the operator-only /left2mine command tree, with three branches. The playercount branch
 * reads or sets a target count of 1 to 8, and botteam reads or picks one of three prioritised bot
 * teams. Both keep their values through BotRoster against the overworld, whatever dimension the
 * caller is in. The bots status branch prints one diagnostic line for each SurvivorBot in the
 * caller's own level.
 */
package net.alnolia.left2mine.bot;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "left2mine")
public final class BotCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 gates the whole tree, so every subcommand below is hidden from and
        // rejected for lower-level sources.
        event.getDispatcher().register(Commands.literal("left2mine").requires(source -> source.hasPermission(2))
            .then(Commands.literal("playercount")
                .executes(context -> {
                    int count = BotRoster.playerCount(context.getSource().getServer().overworld());
                    // Queries pass false so only the caller sees the reply, while the setters pass
                    // true so other operators are also told of the change.
                    context.getSource().sendSuccess(() -> Component.literal("Target player count: " + count + ". Bots fill vacancies; extra players are still allowed."), false);
                    return 1;
                })
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 8)).executes(context -> {
                    int count = IntegerArgumentType.getInteger(context, "count");
                    BotRoster.playerCount(context.getSource().getServer().overworld(), count);
                    context.getSource().sendSuccess(() -> Component.literal("Target player count set to " + count + ". Bots fill vacancies; extra players are still allowed."), true);
                    return 1;
                })))
            .then(Commands.literal("botteam")
                .executes(context -> {
                    int team = BotRoster.botTeam(context.getSource().getServer().overworld());
                    context.getSource().sendSuccess(() -> Component.literal("Prioritised bot team: " + BotRoster.botTeamName(team) + ". Changes apply to the next mission."), false);
                    return 1;
                })
                .then(Commands.literal("random").executes(context -> botTeam(context.getSource(), -1)))
                .then(Commands.literal("l4d1").executes(context -> botTeam(context.getSource(), 0)))
                .then(Commands.literal("l4d2").executes(context -> botTeam(context.getSource(), 1))))
            .then(Commands.literal("bots").then(Commands.literal("status").executes(context -> {
                // This reads the survivors of the caller's current level rather than the
                // overworld, and an empty list produces no output but still reports success.
                for (LivingEntity actor : BotTeam.get(context.getSource().getLevel()).survivors) {
                    // Survivor entries that are not bots are skipped, and health is multiplied by
                    // 5 and rounded, so a bot at 13.4 of its 20 max health shows HP 67.
                    if (actor instanceof SurvivorBot b) {
                        // Health is shown on a 0-100 scale
                        context.getSource().sendSuccess(() -> Component.literal(b.character().displayName + ": " + b.brain.diagnostics()
                            + " | " + b.brain.reason + " | HP " + Math.round(b.getHealth() * 5f)), false);
                    }
                }
                return 1;
            }))));
    }

    /**
     * This helper is shared by the three team literals; like the getter above, its reply says the
     * change only takes effect for the next mission.
     */
    private static int botTeam(CommandSourceStack source, int team) {
        BotRoster.botTeam(source.getServer().overworld(), team);
        source.sendSuccess(() -> Component.literal("Prioritised bot team set to " + BotRoster.botTeamName(team) + " for the next mission."), true);
        return 1;
    }

    private BotCommands() {}
}
