/*
 * Defines a chainsaw whose durability counts remaining fuel, which cannot break blocks, be
 * enchanted or be repaired. A right-click shove is decided by ChainsawRuntime on the server, while
 * the client predicts it. Dropped stacks become MapLoot entities, and a selected chainsaw reports
 * to the runtime on each server inventory tick.
 */
package net.alnolia.left2mine.combat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

public final class ChainsawItem extends Item {
   /**
    * Durability doubles as fuel: 400 points of damage empty it.
    */
   public static final int FUEL_TICKS = 400;

   public ChainsawItem() { super(new Item.Properties().durability(FUEL_TICKS)); }
   @Override public boolean isBarVisible(ItemStack stack) { return true; }
   @Override public boolean isEnchantable(ItemStack stack) { return false; }
   @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }
   @Override public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return false; }
   /**
    * Returning true cancels the normal left-click attack on entities.
    */
   @Override public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) { return true; }
   @Override public boolean hasCustomEntity(ItemStack stack) { return true; }

   @Override
   public Entity createEntity(Level level, Entity original, ItemStack stack) {
      // Only the server builds a replacement; MapLoot gets a copy of the stack plus the dropped
      // entity's position and velocity.
      if (!(level instanceof ServerLevel server)) return null;
      MapLoot loot = MapLoot.create(server, stack.copy(), original.getX(), original.getY(), original.getZ());
      loot.setDeltaMovement(original.getDeltaMovement());
      return loot;
   }

   @Override public void inventoryTick(ItemStack stack, Level level, Entity owner, int slot, boolean selected) {
      if (!level.isClientSide && selected && owner instanceof Player player) ChainsawRuntime.observe(player);
   }

   @Override
   public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
      // Off-hand use passes, so only a main-hand chainsaw acts.
      if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(player.getItemInHand(hand));
      // The server rejects the shove through the runtime and resyncs shove and chainsaw state so
      // the client's prediction is undone.
      if (!level.isClientSide && !ChainsawRuntime.act(player, GunAction.SHOVE)) {
         if (player instanceof ServerPlayer sync) { ShoveRules.sync(sync); ChainsawRuntime.resync(sync); }
         return InteractionResultHolder.fail(player.getMainHandItem());
      }
      if (level.isClientSide) {
         // The client predicts only when a shove is ready and melee is allowed, and any listener
         // can veto the prediction by cancelling PredictedShove.
         if (!ShoveRules.ready(player) || !MeleeRuntime.allowed(player)) return InteractionResultHolder.fail(player.getMainHandItem());
         ChainsawNetwork.PredictedShove prediction = new ChainsawNetwork.PredictedShove();
         NeoForge.EVENT_BUS.post(prediction);
         if (prediction.isCanceled()) return InteractionResultHolder.fail(player.getMainHandItem());
         ShoveRules.predict(player);
      }
      // Reached when the server accepted the shove or the client made its prediction.
      return InteractionResultHolder.sidedSuccess(player.getMainHandItem(), level.isClientSide);
   }

   @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
      // Shows remaining fuel as a rounded percentage; damage 100 gives round(100 × 300 / 400) =
      // 75.
      tooltip.add(Component.translatable("tooltip.left2mine.chainsaw", Math.round(100F * (FUEL_TICKS - stack.getDamageValue()) / FUEL_TICKS)));
   }
}
