/*
 * Overrides Entity.getTeamColor so entities the mod wants outlined get its colours. The checks run
 * in a fixed order and the first match wins. For example, an entity that is both red and a
 * survivor gets 0xFF0000. An entity that matches none of the checks falls through to vanilla's
 * team colour.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.world.entity.Entity;
import net.alnolia.left2mine.client.InteractableHighlights;
import net.alnolia.left2mine.client.SurvivorOutlines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies survivor and highlight colours through the entity's team colour. */
@Mixin(Entity.class)
abstract class SurvivorOutlineColorMixin {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void left2mine$survivorOutline(CallbackInfoReturnable<Integer> callback) {
        Entity entity = (Entity) (Object) this;
        // Each value is a packed 0xRRGGBB int.
        if (SurvivorOutlines.purple(entity)) callback.setReturnValue(0xC912B8);
        else if (SurvivorOutlines.red(entity)) callback.setReturnValue(0xFF0000);
        else if (SurvivorOutlines.orange(entity)) callback.setReturnValue(0xFF6600);
        else if (SurvivorOutlines.survivor(entity)) callback.setReturnValue(0x66CCFF);
        else if (InteractableHighlights.outlined(entity)) callback.setReturnValue(InteractableHighlights.color());
    }
}
