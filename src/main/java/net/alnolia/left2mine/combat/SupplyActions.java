/*
 * Runs the server side of throwing grenades and of shoving with supply items. throwItem records at
 * most one pending throw per player and broadcasts a THROW motion; the player tick handler waits
 * RELEASE_TICKS, then spawns the thrown weapon, counts the statistic and takes one item. A pending
 * throw is cancelled with a CANCEL motion if the player dies, is removed, becomes a spectator, is
 * locked, changes dimension, hotbar slot or held stack, if the map seed changes, or if a shove
 * starts.
 */
package net.alnolia.left2mine.combat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.map.MapSavedData;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine")
public final class SupplyActions {

    /**
     * Snapshot taken when the throw begins; every tick compares the player against it to decide
     * whether the throw may still go ahead.
     */
    private record Pending(ItemStack stack, int slot, long start, int seed,
                           ResourceKey<Level> dimension) {}

    public static final int PREPARE_TICKS = 10;
    public static final int RELEASE_TICKS = 14;
    /**
     * Works out to 25 ticks; the release below waits only RELEASE_TICKS.
     */
    public static final int THROW_TICKS = PREPARE_TICKS + RELEASE_TICKS + 1;
    public static final int PILLS_TICKS = 10;

    /**
     * Keyed weakly by player, so a player who is gone no longer pins an entry.
     */
    private static final Map<ServerPlayer, Pending> throwsPending
            = new WeakHashMap<>();

    public static boolean supported(ItemStack stack) {
        return stack.getItem() instanceof GrenadeItem
                || stack.is(CombatContent.PILLS.get())
                || stack.is(CombatContent.FIRST_AID.get());
    }

    public static boolean canShove(ItemStack stack) {
        return supported(stack) || stack.is(CombatContent.ADRENALINE.get());
    }

    public static boolean throwItem(ServerPlayer player, ItemStack stack) {
        // A second throw is refused while one is pending or while the player recovers from a
        // shove.
        if (throwsPending.containsKey(player)
                || ShoveRules.recovering(player)) return false;
        int slot = player.getInventory().selected;
        throwsPending.put(player, new Pending(stack, slot,
                player.level().getGameTime(),
                MapSavedData.get(player.serverLevel()).seed(),
                player.level().dimension()));
        SupplyMotionNetwork.send(player, stack, slot,
                SupplyMotionNetwork.Action.THROW);
        return true;
    }

    public static boolean shove(ServerPlayer player) {
        // On refusal the shove state is resynced and tracking clients get CANCEL for supply items.
        if (!canShove(player.getMainHandItem()) || !player.isAlive()
                || player.isSpectator() || SurvivorState.locked(player)
                || !ShoveRules.ready(player)) {
            ShoveRules.sync(player);
            if (supported(player.getMainHandItem())) {
                SupplyMotionNetwork.send(player, player.getMainHandItem(),
                        player.getInventory().selected,
                        SupplyMotionNetwork.Action.CANCEL);
            }
            return false;
        }
        // Any pending throw is dropped before the shove so both can't finish, and an item being
        // used is released.
        cancel(player);
        player.releaseUsingItem();
        ShoveRules.begin(player);
        ShoveRuntime.start(player);
        SupplyMotionNetwork.send(player, player.getMainHandItem(),
                player.getInventory().selected, SupplyMotionNetwork.Action.SHOVE);
        return true;
    }

    private static void cancel(ServerPlayer player) {
        Pending pending = throwsPending.remove(player);
        if (pending != null) {
            SupplyMotionNetwork.send(player, pending.stack, pending.slot,
                    SupplyMotionNetwork.Action.CANCEL);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Pending pending = throwsPending.get(player);
        if (pending == null) return;
        // The stack test is by identity: another ItemStack instance in the hand cancels even if it
        // holds the same item.
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()
                || SurvivorState.locked(player)
                || player.level().dimension() != pending.dimension
                || player.getInventory().selected != pending.slot
                || player.getMainHandItem() != pending.stack
                || pending.stack.isEmpty()
                || MapSavedData.get(player.serverLevel()).seed()
                != pending.seed) {
            cancel(player);
            return;
        }
        // Releases RELEASE_TICKS (14) ticks after the start; earlier ticks just wait.
        if (player.level().getGameTime() - pending.start < RELEASE_TICKS) {
            return;
        }
        // The entry is removed before spawning so a failed spawn is not retried each tick.
        throwsPending.remove(player);
        // The cast assumes throwItem was only given GrenadeItem stacks.
        GrenadeKind kind = ((GrenadeItem) pending.stack.getItem()).kind;
        // If the level rejects the entity, the stack is left untouched and the client gets CANCEL.
        if (!player.serverLevel().addFreshEntity(ThrownWeapon.thrown(
                player.serverLevel(), player, kind))) {
            SupplyMotionNetwork.send(player, pending.stack, pending.slot,
                    SupplyMotionNetwork.Action.CANCEL);
            return;
        }
        SurvivorRuntime.increment(player, kind.statistic);
        pending.stack.shrink(1);
        // Sync the shrunk stack to the client right away.
        player.inventoryMenu.broadcastChanges();
    }

    private SupplyActions() {}
}
