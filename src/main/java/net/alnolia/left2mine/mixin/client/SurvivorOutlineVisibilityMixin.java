/*
 * Overrides the client's glowing check to decide which entities the outline pass draws. It pairs
 * with the team-colour override, which picks the colour for those same categories.
 */
package net.alnolia.left2mine.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.alnolia.left2mine.client.InteractableHighlights;
import net.alnolia.left2mine.client.SurvivorOutlines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decides which survivors and interactables are drawn in the client outline pass. */
@Mixin(Minecraft.class)
abstract class SurvivorOutlineVisibilityMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void left2mine$survivorOutlines(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        // The order sets priority. Suppression beats every highlight. Purple, orange, red or
        // interactable forces the outline. A plain survivor is outlined only when
        // SurvivorOutlines.hidden returns true. Any other entity keeps vanilla's answer.
        if (SurvivorOutlines.suppressed(entity)) callback.setReturnValue(false);
        else if (SurvivorOutlines.purple(entity) || SurvivorOutlines.orange(entity) || SurvivorOutlines.red(entity)
                || InteractableHighlights.outlined(entity)) callback.setReturnValue(true);
        else if (SurvivorOutlines.survivor(entity)) callback.setReturnValue(SurvivorOutlines.hidden(entity));
    }
}
