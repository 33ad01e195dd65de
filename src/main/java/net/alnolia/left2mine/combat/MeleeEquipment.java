/*
 * Moves a melee weapon or chainsaw out of slot 1 when a survivor goes down and puts a pistol
 * there, saving the tool as a tag in survivor data. restore reads that tag back, so it only has an
 * effect after down has stored something.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.LivingEntity;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.survival.SurvivorState;

/** Swaps melee tools out of a downed survivor's secondary slot and back. */
public final class MeleeEquipment {
  private static final String STOWED = "meleeBeforeIncap";

  public static void down(LivingEntity actor) {
    net.minecraft.world.item.ItemStack secondary = SurvivorActor.item(actor, 1);
    if (!(secondary.getItem() instanceof MeleeItem)
        && !(secondary.getItem() instanceof ChainsawItem)) return;
    // Runtime state for both tool kinds is cleared before the tool leaves the slot.
    MeleeRuntime.clear(actor);
    ChainsawRuntime.clear(actor);
    SurvivorState.data(actor).put(STOWED, secondary.save(actor.registryAccess()));
    SurvivorActor.item(actor, 1, new net.minecraft.world.item.ItemStack(
        CombatContent.PISTOL.get()));
  }

  public static void restore(LivingEntity actor) {
    net.minecraft.nbt.CompoundTag data = SurvivorState.data(actor);
    // If nothing is stowed, nothing happens, so a repeated restore is harmless.
    if (!data.contains(STOWED)) return;
    net.minecraft.world.item.ItemStack melee = net.minecraft.world.item.ItemStack.parseOptional(
        actor.registryAccess(), data.getCompound(STOWED));
    // The entry is removed before the type check, so a tag that no longer parses as a melee tool
    // is dropped instead of being kept.
    data.remove(STOWED);
    if (melee.getItem() instanceof MeleeItem || melee.getItem() instanceof ChainsawItem) {
      SurvivorActor.item(actor, 1, melee);
    }
  }

  private MeleeEquipment() {}
}
