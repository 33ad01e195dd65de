/*
 * Makes the pathfinder treat barrier blocks as blocked for survivor bots only, matching the
 * barrier's collision shape. Each pathfinding context records at construction whether its mob is a
 * survivor bot. The block-type lookup then uses that flag to decide whether to return its own
 * answer.
 */
package net.alnolia.left2mine.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.alnolia.left2mine.bot.SurvivorBot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathfindingContext.class)
abstract class BarrierPathfindingMixin {
	@Shadow @Final
	private CollisionGetter level;

	@Shadow @Final
	private BlockPos.MutableBlockPos mutablePos;

	/**
	 * Set once when the context is built, so it is fixed for the lifetime of the context.
	 */
	@Unique
	private boolean left2mine$survivor;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void left2mine$actor(CollisionGetter level, Mob mob, CallbackInfo callback) {
		// A null mob fails the instanceof test, so it counts as not a survivor.
		left2mine$survivor = mob instanceof SurvivorBot;
	}

	@Inject(method = "getPathTypeFromState", at = @At("HEAD"), cancellable = true)
	private void left2mine$barrier(
			int x,
			int y,
			int z,
			CallbackInfoReturnable<PathType> result
	) {
		// Reuses the context's own mutable position instead of allocating one; its value is
		// overwritten here.
		if (left2mine$survivor && level.getBlockState(mutablePos.set(x, y, z)).is(Blocks.BARRIER)) {
			// Setting the return value cancels the original method. Other mobs, and non-barrier
			// blocks, keep the normal path type.
			result.setReturnValue(PathType.BLOCKED);
		}
	}
}
