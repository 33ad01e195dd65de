// Stand-in for Minecraft GiveCommand: only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** {@code /give <targets> <item> [<count>]}: puts the items into each target's inventory and drops what doesn't fit. */
public class GiveCommand {
    public static final int MAX_ALLOWED_ITEMSTACKS = 100;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(command -> giveItem(command.getSource(), ItemArgument.getItem(command, "item"),
                                        EntityArgument.getPlayers(command, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(command -> giveItem(command.getSource(), ItemArgument.getItem(command, "item"),
                                                EntityArgument.getPlayers(command, "targets"),
                                                IntegerArgumentType.getInteger(command, "count")))))));
    }

    private static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ItemStack prototype = item.createItemStack(1, false);
        int maxStackSize = prototype.getMaxStackSize();
        int maxCount = maxStackSize * MAX_ALLOWED_ITEMSTACKS;
        if (count > maxCount) {
            source.sendFailure(Component.translatable("commands.give.failed.toomanyitems", maxCount, prototype.getDisplayName()));
            return 0;
        }
        for (ServerPlayer player : targets) {
            int remaining = count;
            while (remaining > 0) {
                int size = Math.min(maxStackSize, remaining);
                remaining -= size;
                ItemStack stack = item.createItemStack(size, false);
                player.getInventory().add(stack);
                player.containerMenu.broadcastChanges();
                // When everything fits, the game also plays the pickup sound and shows a
                // short-lived fake item, and this stub does neither. When something is left over,
                // the game makes only that player able to pick up the dropped item, which is not
                // done here.
                if (!stack.isEmpty()) {
                    // What doesn't fit lands at the player's feet, ready to be picked up.
                    ItemEntity dropped = player.drop(stack, false);
                    if (dropped != null) dropped.setPickUpDelay(0);
                }
            }
        }
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatable("commands.give.success.single", count, prototype.getDisplayName(),
                    targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.give.success.multiple", count, prototype.getDisplayName(),
                    targets.size()), true);
        }
        return targets.size();
    }
}
