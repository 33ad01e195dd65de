/*
 * Blocks dropping a gun whose spec is infinite from any container menu. It checks each click
 * before it is handled and cancels the whole click in two cases: a throw click on a slot holding
 * such a gun, and a pickup or quick-move click outside the window while carrying one.
 */
package net.alnolia.left2mine.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.alnolia.left2mine.combat.GunItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class PistolContainerDropMixin {
	@Inject(method = "doClick", at = @At("HEAD"), cancellable = true)
	private void left2mine$keepPistol(
			int slot,
			int button,
			ClickType click,
			Player player,
			CallbackInfo callback
	) {
		AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
		// The range check runs before getSlot, so an out-of-range index is left to the normal
		// handler.
		if (click == ClickType.THROW && slot >= 0 && slot < menu.slots.size()
				&& menu.getSlot(slot).getItem().getItem() instanceof GunItem gun && gun.spec.infinite()) {
			callback.cancel();
		}
		// -999 is the index the game uses for a click outside the window, which drops the carried
		// stack.
		if (slot == -999 && (click == ClickType.PICKUP || click == ClickType.QUICK_MOVE)
				&& menu.getCarried().getItem() instanceof GunItem gun && gun.spec.infinite()) {
			callback.cancel();
		}
	}
}
