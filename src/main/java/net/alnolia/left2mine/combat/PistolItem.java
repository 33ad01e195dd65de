/*
 * Gun item using the pistol spec, with constants MAGAZINE 15, 34 reload ticks and 2 fire ticks;
 * returning false from onDroppedByPlayer keeps players from dropping it.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PistolItem extends GunItem {
	public static final int MAGAZINE = 15, RELOAD_TICKS = 34, FIRE_TICKS = 2;
	public PistolItem(Item.Properties properties) { super(properties, WeaponSpec.PISTOL); }
	@Override public boolean onDroppedByPlayer(ItemStack stack, Player player) { return false; }
}
