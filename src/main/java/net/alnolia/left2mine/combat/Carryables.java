/*
 * Tracks, on the server, a carryable object that a player has picked up into a hotbar slot, keyed
 * by player in a weak map. Pickup turns a world object into a marked stack, selects its slot and
 * records that exact stack instance. A throw, a tick that finds the player can no longer carry,
 * logout, a dimension change or a level clear then ends the carry, either by spawning the object
 * back or by deleting the stack. The slot selected before the pickup is kept both in the map and
 * in the stack's custom data, so observe can rebuild a lost entry from the inventory.
 */
package net.alnolia.left2mine.combat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.alnolia.left2mine.survival.SurvivorState;

/** Server-side tracking of carried objects held in a player's hotbar. */
@EventBusSubscriber(modid = "left2mine")
public final class Carryables {
   /**
    * Custom data key holding the hotbar slot selected before the pickup; worldStack strips it
    * again.
    */
   private static final String PREVIOUS = "carryPreviousSlot";
   /**
    * Weakly keyed, so an entry can go away once its player object is no longer referenced; there
    * is at most one carried object per player.
    */
   private static final Map<ServerPlayer, Held> HELD = new WeakHashMap<>();

   /**
    * A carry record: the exact stack instance placed in the inventory, its slot, the selection to
    * restore, and the game time from which a shove is allowed.
    */
   private static final class Held {
      final ItemStack stack;
      final int slot, previous; final long ready;
      Held(ItemStack stack, int slot, int previous, long ready) { this.stack = stack; this.slot = slot; this.previous = previous; this.ready = ready; }
   }

   public static boolean allowed(Player player) { return player.isAlive() && !player.isSpectator() && !SurvivorState.locked(player); }

   /**
    * Returns a single-item copy without the previous-slot key; if that leaves the custom data
    * empty, the component is removed rather than stored empty.
    */
   public static ItemStack worldStack(ItemStack held) {
      ItemStack stack = held.copyWithCount(1);
      CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
      tag.remove(PREVIOUS);
      if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA); else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
      return stack;
   }

   public static boolean pickup(ServerPlayer player, CarryableEntity object) { return pickup(player, object, null); }
   static boolean pickup(ServerPlayer player, CarryableEntity object, Vec3 point) {
      // Refuses unless the object is on the ground, not armed, in the same level, within 3 blocks
      // (9.0 is the squared distance) and visible, by line of sight or, when a point is given, by
      // PickupSight.
      if (!allowed(player) || object.isRemoved() || object.armed() || !object.onGround() || object.level() != player.level()
         || player.distanceToSqr(object) > 9.0 || (point == null ? !player.hasLineOfSight(object) : !PickupSight.visible(player, point))) return false;
      if (HELD.containsKey(player)) return false;
      int slot = -1;
      // Prefers empty hotbar slots 5 to 8, then 0 to 4; with a full hotbar the pickup fails and
      // the object stays in the world.
      for (int candidate : new int[]{5,6,7,8,0,1,2,3,4}) if (player.getInventory().getItem(candidate).isEmpty()) { slot = candidate; break; }
      if (slot < 0) return false;
      ItemStack stack = worldStack(object.item());
      int previous = player.getInventory().selected;
      mark(stack, previous);
      player.getInventory().setItem(slot, stack);
      // Holding and release compare by identity, so replacing this stack with a copy ends the
      // carry; shoves unlock 6 ticks after pickup.
      HELD.put(player, new Held(stack, slot, previous, player.level().getGameTime() + 6L));
      player.stopUsingItem();
      GunItem.clearBuffered(player);
      select(player, slot);
      object.discard();
      player.level().playSound(null, player, CombatContent.PICKUP.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
      return true;
   }

   private static void mark(ItemStack stack, int previous) {
      CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
      tag.putInt(PREVIOUS, previous);
      stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
   }

   /** Rebuilds carry state for a carried stack found in the player's inventory. */
   public static void observe(ServerPlayer player, ItemStack stack, int slot, boolean selected) {
      // Rebuilds only when no entry exists, and only for a selected stack or one that already has
      // the previous-slot key.
      if (HELD.containsKey(player)) return;
      CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
      if (!selected && !tag.contains(PREVIOUS)) return;
      // A stored value is clamped into the hotbar, so 12 becomes 8; without one a fallback slot is
      // chosen.
      int previous = tag.contains(PREVIOUS) ? Math.clamp(tag.getInt(PREVIOUS), 0, 8) : fallback(player, slot);
      mark(stack, previous);
      HELD.put(player, new Held(stack, slot, previous, player.level().getGameTime() + 6L));
   }

   private static int fallback(ServerPlayer player, int carrying) {
      for (int i : new int[]{0,1,2,3,4,5,6,7,8})
         if (i != carrying && !player.getInventory().getItem(i).isEmpty()
            && !(player.getInventory().getItem(i).getItem() instanceof CarryableItem)) return i;
      // Uses the first other hotbar slot holding a non-carryable item; if there is none, slot 1,
      // or slot 0 when the carry itself is in slot 1.
      return carrying == 1 ? 0 : 1;
   }

   public static boolean startThrow(ServerPlayer player) { Held held = HELD.get(player); if (holding(player, held) && !ShoveRules.recovering(player)) return release(player, true); return false; }
   /**
    * A shove needs the pickup delay to have passed and ShoveRules to be ready; it leaves the carry
    * in place.
    */
   public static boolean shove(ServerPlayer player) { Held held = HELD.get(player); if (!ready(player, held) || !ShoveRules.ready(player)) return false; ShoveRules.begin(player); GunItem.performShove(player); GunMotionNetwork.send(player, GunMotionNetwork.Action.SHOVE, 14); return true; }
   private static boolean ready(ServerPlayer player, Held held) { return holding(player, held) && player.level().getGameTime() >= held.ready; }
   /**
    * Holding means the player is still allowed, the same stack instance is in the main hand, and
    * the carry slot is still selected.
    */
   private static boolean holding(ServerPlayer player, Held held) { return allowed(player) && held != null && player.getMainHandItem() == held.stack && player.getInventory().selected == held.slot; }

   public static boolean release(ServerPlayer player, boolean thrown) {
      Held held = HELD.get(player); if (held == null) return false;
      // Searches the whole container by identity, since the stack may have moved out of its
      // original slot.
      int found = -1; for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i) == held.stack) { found = i; break; }
      // If the stack is gone or emptied, tracking ends and nothing is spawned.
      if (found < 0 || held.stack.isEmpty()) { HELD.remove(player); restoreSelection(player, held); return false; }
      CarryableEntity object = CarryableEntity.create(player.serverLevel(), held.stack, player.position().add(0, 0.35, 0));
      object.setOwner(player); object.setYRot(player.getYRot()); object.yRotO = object.getYRot();
      // A throw flies along the look direction at 0.95 plus 0.2 upward; a drop only nudges it 0.12
      // horizontally. With look (1,0,0) and player motion (0.1,0,0), a throw gets (0.95,0.2,0)
      // plus (0.04,0,0), giving (0.99,0.2,0).
      Vec3 motion = thrown
         ? player.getLookAngle().scale(0.95).add(0, 0.2, 0)
         : player.getLookAngle().multiply(.12, 0, .12);
      object.setDeltaMovement(motion.add(player.getDeltaMovement().multiply(.4, 0, .4)));
      // If the level refuses the entity, the stack and tracking are left as they were.
      if (!player.serverLevel().addFreshEntity(object)) return false;
      player.getInventory().setItem(found, ItemStack.EMPTY);
      HELD.remove(player);
      restoreSelection(player, held);
      player.inventoryMenu.broadcastChanges();
      return true;
   }

   private static void restoreSelection(ServerPlayer player, Held held) {
      // Restores only while the carry slot is still selected, so a player who already switched
      // keeps their choice.
      if (player.getInventory().selected == held.slot) select(player, held.previous);
   }

   /** Selects a hotbar slot and syncs the selection to the client. */
   private static void select(ServerPlayer player, int slot) {
      player.getInventory().selected = slot;
      player.connection.send(new ClientboundSetCarriedItemPacket(slot));
      player.inventoryMenu.broadcastChanges();
   }

   @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
      if (!(event.getEntity() instanceof ServerPlayer player)) return;
      Held held = HELD.get(player); if (held == null) return;
      // After each player tick, drops the object in place once the player can no longer carry it,
      // has changed slot, or no longer holds that exact stack.
      if (!allowed(player) || player.getInventory().selected != held.slot || player.getMainHandItem() != held.stack) release(player, false);
   }
   @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) release(player, false); }
   @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) release(player, false); }

   /**
    * For players in the given level, deletes carried stacks without spawning objects, restores
    * their selection and removes their entries; players in other levels keep theirs.
    */
   public static void clear(ServerLevel level) {
      HELD.entrySet().removeIf(entry -> {
         ServerPlayer player = entry.getKey(); if (player.level() != level) return false;
         Held held = entry.getValue();
         for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i) == held.stack) player.getInventory().setItem(i, ItemStack.EMPTY);
         restoreSelection(player, held); return true;
      });
   }

   private Carryables() {}
}
