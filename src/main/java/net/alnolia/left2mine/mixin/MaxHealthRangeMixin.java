/*
 * Raises the upper bound of the max-health attribute to at least 8000 right after each ranged
 * attribute is built. Attributes with other description keys keep their own bounds.
 */
package net.alnolia.left2mine.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RangedAttribute.class)
public abstract class MaxHealthRangeMixin {
	/**
	 * Mutable lets the injected code assign this final field.
	 */
	@Shadow @Mutable
	@Final
	private double maxValue;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void left2mine$allowTankHealth(
			String description,
			double initial,
			double minimum,
			double maximum,
			CallbackInfo callback
	) {
		if (description.equals("attribute.name.generic.max_health")) {
			// Math.max keeps a larger existing bound: a maximum of 1024 becomes 8000, while 10000
			// stays 10000.
			maxValue = Math.max(maxValue, 8000.0D);
		}
	}
}
