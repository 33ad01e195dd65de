/*
 * Lets players and survivor bots be handled alike for survivor checks, inventory access, hotbar
 * selection, pose and state sync, branching on player or bot for each operation. The predicates
 * build on each other: is, then valid, then targetable and able. team and nearest read the
 * per-tick cache kept by BotTeam.
 */
package net.alnolia.left2mine.bot;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.alnolia.left2mine.combat.SpecialContent;
import net.alnolia.left2mine.session.MissionStats;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorState;

/** Shared contract for entities that can carry and perform the survivor role. */
public final class SurvivorActor {
    public static boolean is(Entity entity) {
        return entity instanceof Player || entity instanceof SurvivorBot;
    }

    /** Players and managed bots take part in a round. */
    public static boolean roundMember(Entity entity) {
        // Unmanaged bots count as survivors but not as round members.
        return entity instanceof Player || entity instanceof SurvivorBot bot && bot.managed();
    }

    public static boolean valid(LivingEntity entity) {
        // Spectators, creative players, removed entities and those SurvivorState marks dead are
        // never valid.
        return is(entity) && entity.isAlive() && !entity.isRemoved() && !entity.isSpectator()
                && !(entity instanceof Player p && p.isCreative()) && !SurvivorState.dead(entity);
    }

    /** Valid survivors that enemies may target; invincible bots are skipped. */
    public static boolean targetable(LivingEntity entity) {
        return valid(entity) && (!(entity instanceof SurvivorBot bot) || !bot.invincible());
    }

    /**
     * Also requires the survivor to be neither down nor restrained.
     */
    public static boolean able(LivingEntity entity) {
        return valid(entity) && !SurvivorState.down(entity) && !SpecialContent.restrained(entity);
    }

    public static List<LivingEntity> team(ServerLevel level) {
        return BotTeam.get(level).survivors;
    }

    /**
     * The range test is strict, so with range 10 a survivor exactly 10 blocks away is excluded.
     * Among the rest, the closest is returned, or null when none remains.
     */
    public static LivingEntity nearest(ServerLevel level, Entity origin, double range, Predicate<LivingEntity> filter) {
        return team(level).stream().filter(SurvivorActor::valid).filter(filter)
                .filter(e -> e.distanceToSqr(origin) < range * range)
                .min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    public static ItemStack item(LivingEntity actor, int slot) {
        // Anything that is not a Player is cast to SurvivorBot, so callers must pass a survivor
        // actor.
        return actor instanceof Player p ? p.getInventory().getItem(slot) : ((SurvivorBot) actor).inventory.get(slot);
    }

    public static void item(LivingEntity actor, int slot, ItemStack stack) {
        if (actor instanceof Player p) p.getInventory().setItem(slot, stack);
        else ((SurvivorBot) actor).inventory.set(slot, stack);
        // Every write is followed by a sync, so the client or the bot's synced state sees the new
        // item.
        sync(actor);
    }

    public static int selected(LivingEntity actor) {
        return actor instanceof Player p ? p.getInventory().selected : ((SurvivorBot) actor).selected;
    }

    public static void select(LivingEntity actor, int slot) {
        // A server player is changed and sent a carried-item packet only when the slot differs. A
        // bot always takes the slot and mirrors that item into its main hand. Other entities are
        // ignored.
        if (actor instanceof ServerPlayer p) {
            if (p.getInventory().selected != slot) {
                p.getInventory().selected = slot;
                p.connection.send(new ClientboundSetCarriedItemPacket(slot));
            }
        } else if (actor instanceof SurvivorBot b) {
            b.selected = slot;
            b.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, b.inventory.get(slot));
        }
    }

    public static void pose(LivingEntity actor, Pose pose) {
        // A null pose clears a player's forced pose and stands the actor up.
        if (actor instanceof Player p) p.setForcedPose(pose);
        actor.setPose(pose == null ? Pose.STANDING : pose);
    }

    public static void sync(LivingEntity actor) {
        // Players get their inventory menu changes broadcast and their survivor state sent; bots
        // resync their own state.
        if (actor instanceof ServerPlayer p) {
            p.inventoryMenu.broadcastChanges();
            SurvivorNetwork.sync(p);
        } else if (actor instanceof SurvivorBot b) b.syncState();
    }

    public static void increment(LivingEntity actor, String key) {
        MissionStats.increment(actor, key);
    }

    private SurvivorActor() {
    }
}
