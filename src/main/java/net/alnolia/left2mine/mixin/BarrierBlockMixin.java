/*
 * Makes barrier blocks shapeless to view and solid only to players and survivor bots, so every
 * other entity passes through them. The collision shape is picked on each call from the entity in
 * the collision context.
 */
package net.alnolia.left2mine.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BarrierBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.alnolia.left2mine.bot.SurvivorBot;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BarrierBlock.class)
abstract class BarrierBlockMixin extends Block {
	protected BarrierBlockMixin(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * Returning true keeps the game from caching one shape per block state, since a cached shape
	 * could not depend on who is colliding.
	 */
	@Override
	public boolean hasDynamicShape() {
		return true;
	}

	@Override
	protected VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	protected VoxelShape getCollisionShape(
			BlockState state,
			BlockGetter world,
			BlockPos pos,
			CollisionContext context
	) {
		// A context that is not an entity context, or one whose entity is null, fails these checks
		// and gets the empty shape.
		if (context instanceof EntityCollisionContext entity) {
			Entity actor = entity.getEntity();
			if (actor instanceof Player || actor instanceof SurvivorBot) {
				return Shapes.block();
			}
		}
		return Shapes.empty();
	}
}
