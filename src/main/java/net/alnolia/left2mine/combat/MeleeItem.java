/*
 * Single-stack item holding a MeleeSpec. It breaks no blocks, cancels vanilla left-click entity
 * attacks, drops as a MapLoot entity, and turns a main-hand right-click into a shove. On the
 * client the shove is gated by ShoveRules.ready, then predicted and announced with a Shoved event.
 * On the server MeleeRuntime.act decides, and a refusal resyncs the shove state.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.item.Item;

/** Melee weapon item; right-click shoves. */
public final class MeleeItem extends Item {
  public final MeleeSpec spec;

  public MeleeItem(MeleeSpec spec) {
    super(new Properties().stacksTo(1));
    this.spec = spec;
  }

  /**
   * Returning false stops the holder from breaking blocks with this item.
   */
  @Override public boolean canAttackBlock(net.minecraft.world.level.block.state.BlockState state,
      net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
      net.minecraft.world.entity.player.Player player) { return false; }

  /**
   * Returning true cancels the vanilla attack, so melee damage comes only from the item's own
   * swing handling.
   */
  @Override public boolean onLeftClickEntity(net.minecraft.world.item.ItemStack stack,
      net.minecraft.world.entity.player.Player player,
      net.minecraft.world.entity.Entity entity) { return true; }

  /**
   * This makes the game call createEntity when the stack is dropped.
   */
  @Override public boolean hasCustomEntity(net.minecraft.world.item.ItemStack stack) { return true; }

  @Override
  public net.minecraft.world.entity.Entity createEntity(
      net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity original,
      net.minecraft.world.item.ItemStack stack) {
    // On the client no replacement entity is made.
    if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return null;
    // The stack is copied so the loot entity does not share it with the original item entity, and
    // the original's momentum is kept.
    MapLoot loot = MapLoot.create(
        server, stack.copy(), original.getX(), original.getY(), original.getZ());
    loot.setDeltaMovement(original.getDeltaMovement());
    return loot;
  }

  @Override
  public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> use(
      net.minecraft.world.level.Level level,
      net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
    // Off-hand use passes so the other hand can act.
    if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) {
      return net.minecraft.world.InteractionResultHolder.pass(player.getItemInHand(hand));
    }
    if (level.isClientSide && !ShoveRules.ready(player)) {
      return net.minecraft.world.InteractionResultHolder.fail(player.getMainHandItem());
    }
    // The server asks MeleeRuntime to perform the shove. When it refuses, the client's prediction
    // is corrected with a sync.
    if (player instanceof net.minecraft.server.level.ServerPlayer survivor
        && !MeleeRuntime.act(player, GunAction.SHOVE)) {
      ShoveRules.sync(survivor);
      return net.minecraft.world.InteractionResultHolder.fail(player.getMainHandItem());
    }
    if (level.isClientSide) {
      ShoveRules.predict(player);
      net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new MeleeNetwork.Shoved());
    }
    // The result is success on the client, so the arm swings, and consume on the server.
    return net.minecraft.world.InteractionResultHolder.sidedSuccess(
        player.getMainHandItem(), level.isClientSide);
  }

  @Override
  public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
      java.util.List<net.minecraft.network.chat.Component> tooltip,
      net.minecraft.world.item.TooltipFlag flag) {
    tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.left2mine.melee"));
  }
}
