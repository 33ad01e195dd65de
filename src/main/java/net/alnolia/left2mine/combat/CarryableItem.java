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
import net.neoforged.neoforge.common.NeoForge;

/** The item form of a carryable object (propane tank, gas can). */
public final class CarryableItem extends Item
{
    public final CarryableKind kind;

    public CarryableItem(CarryableKind kind)
    {
        // Stack size 1 so each carried object maps to exactly one world entity when dropped.
        super(new Properties().stacksTo(1));
        this.kind = kind;
    }

    /** Reports the carried stack to {@link Carryables} on the server. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected)
    {
        // Only server players are reported; clients and non-player holders are ignored.
        if (holder instanceof ServerPlayer player) Carryables.observe(player, stack, slot, selected);
    }

    /** Using it with the main hand shoves; the client predicts the shove. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND
                || !Carryables.allowed(player))
            return InteractionResultHolder.fail(stack);
        if (player instanceof ServerPlayer server)
        {
            if (!Carryables.shove(server)) return InteractionResultHolder.fail(stack);
        }
        else
        {
            // Off the server the client checks the cooldown itself and predicts the shove so
            // feedback is immediate.
            if (!ShoveRules.ready(player)) return InteractionResultHolder.fail(stack);
            ShoveRules.predict(player);
            NeoForge.EVENT_BUS.post(new GunMotionNetwork.Shoved());
        }
        // Consume rather than success, so the stack stays as is after use.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean hasCustomEntity(ItemStack stack)
    {
        return true;
    }

    /** Replaces the dropped item entity with a carryable object keeping its motion. */
    @Override
    public Entity createEntity(Level level, Entity original, ItemStack stack)
    {
        // On the client null keeps the ordinary item entity; the server alone spawns the
        // carryable.
        if (!(level instanceof ServerLevel server)) return null;
        CarryableEntity object = CarryableEntity.create(server, stack, original.position());
        // Copying the velocity keeps a thrown item's arc when it becomes the carryable.
        object.setDeltaMovement(original.getDeltaMovement());
        return object;
    }
}
