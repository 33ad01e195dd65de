/*
 * A throwable item for one grenade kind, limited to one per stack. use checks hand, life,
 * spectator and SurvivorState lock on both sides, then the server performs the throw through
 * SupplyActions while the client only predicts the throw motion. Dropped stacks are replaced on
 * the server by a MapLoot entity carrying a copy of the stack and the drop's motion.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.alnolia.left2mine.survival.SurvivorState;

/**
 * Throwable grenades; dropped stacks become MapLoot entities.
 */
public final class GrenadeItem extends Item {
	public final boolean pipeBomb;
	public final GrenadeKind kind;

	public GrenadeItem(boolean pipeBomb) {
		// The boolean form can only produce a pipe bomb or a molotov.
		this(pipeBomb ? GrenadeKind.PIPE_BOMB : GrenadeKind.MOLOTOV);
	}

	public GrenadeItem(GrenadeKind kind) {
		super(new Properties().stacksTo(1));
		this.kind = kind;
		pipeBomb = kind == GrenadeKind.PIPE_BOMB;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (stack.isEmpty() || stack.getItem() != this
				|| hand != InteractionHand.MAIN_HAND
				|| !player.isAlive() || player.isSpectator()
				|| SurvivorState.locked(player)) return InteractionResultHolder.fail(stack);
		if (level instanceof ServerLevel) {
			// Only a ServerPlayer can throw; when throwItem reports failure the use fails.
			if (!(player instanceof ServerPlayer human)
					|| !SupplyActions.throwItem(human, stack)) return InteractionResultHolder.fail(stack);
		} else {
			// A client player that ShoveRules reports as recovering gets no prediction.
			if (ShoveRules.recovering(player)) return InteractionResultHolder.fail(stack);
			SupplyMotionNetwork.predict(SupplyMotionNetwork.Action.THROW);
		}
		// Both sides report consume; the server's throwItem decides what actually happens to the
		// stack.
		return InteractionResultHolder.consume(stack);
	}

	/**
	 * Returning true makes the game call createEntity for dropped stacks.
	 */
	@Override public boolean hasCustomEntity(ItemStack stack) { return true; }
	@Override
	public Entity createEntity(Level level, Entity original, ItemStack stack) {
		if (level instanceof ServerLevel sl) {
			// The loot gets its own copy of the stack and keeps the drop's velocity.
			MapLoot loot = MapLoot.create(sl, stack.copy(), original.getX(), original.getY(), original.getZ());
			loot.setDeltaMovement(original.getDeltaMovement());
			return loot;
		}
		return null;
	}
}
