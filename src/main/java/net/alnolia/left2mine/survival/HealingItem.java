/*
 * Implements three healing items in one class; the kind chosen at construction decides behaviour.
 * Pills take effect at once in use and never enter a held use. Medkits and adrenaline are held:
 * their duration comes from getUseDuration, onUseTick drives progress or sounds each tick, and
 * finishUsingItem applies the result. Dropped stacks turn into MapLoot entities on the server.
 */
package net.alnolia.left2mine.survival;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.alnolia.left2mine.bot.SurvivorSupport;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.MapLoot;
import net.alnolia.left2mine.combat.SupplyMotionNetwork;
import net.alnolia.left2mine.map.MapSavedData;

public final class HealingItem extends Item {
    public enum Kind { MEDKIT, PILLS, ADRENALINE }

    /**
     * Pills are the case where both flags are false.
     */
    private final boolean medkit;
    private final boolean adrenaline;

    /**
     * true maps to a medkit and false to pills; this constructor cannot build adrenaline.
     */
    public HealingItem(boolean medkit) { this(medkit ? Kind.MEDKIT : Kind.PILLS); }

    public HealingItem(Kind kind) {
        super(new Properties().stacksTo(1));
        this.medkit = kind == Kind.MEDKIT;
        this.adrenaline = kind == Kind.ADRENALINE;
    }

    public boolean medkit() { return medkit; }
    public boolean adrenaline() { return adrenaline; }
    /**
     * Returns 2 for medkits and 3 for pills and adrenaline.
     */
    public int slot() { return medkit ? 2 : 3; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the main hand may use these items, and a locked survivor is refused.
        if (hand != InteractionHand.MAIN_HAND || !player.isAlive() || player.isSpectator() ||
            SurvivorState.locked(player)) return InteractionResultHolder.fail(stack);
        if (adrenaline) {
            // On the client the level is not a ServerLevel, so only the creative check applies
            // there. The effect itself is applied in finishUsingItem.
            if (player.isCreative() || level instanceof ServerLevel server && !MapSavedData.get(server).inGame())
                return InteractionResultHolder.fail(stack);
            player.startUsingItem(hand); return InteractionResultHolder.consume(stack);
        }
        if (medkit) {
            // Clears any earlier healing state. beginMedkit must come before startUsingItem,
            // because starting the use reads getUseDuration, which reads the stored
            // medkitDuration.
            SurvivorSupport.stopHealing(player); SurvivorState.data(player).remove("healTarget");
            HealingRules.beginMedkit(player);
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // Pills are refused at 20 or more combined health, in creative, or on a server map that is
        // not in a game.
        if (player.isCreative() || player.getHealth() + player.getAbsorptionAmount() >= 20F
            || level instanceof ServerLevel server && !MapSavedData.get(server).inGame())
            return InteractionResultHolder.fail(stack);
        // The server applies the pills; the client only predicts the item motion.
        if (player instanceof ServerPlayer server) {
            SupplyMotionNetwork.send(server, stack, server.getInventory().selected,
                SupplyMotionNetwork.Action.USE);
            // pills returns the new total absorption, not an amount to add.
            SurvivorRuntime.absorption(server, HealingRules.pills(player.getHealth(), player.getAbsorptionAmount()));
            SurvivorState.data(player).putInt("decayTicks", 0);
            SurvivorRuntime.increment(player, "pillsUsed");
            stack.shrink(1);
            level.playSound(null, player, CombatContent.PILLS_USE.get(), SoundSource.PLAYERS, 1F, 1F);
            // Pushes the shrunk stack to the client.
            player.inventoryMenu.broadcastChanges();
        } else SupplyMotionNetwork.predict(SupplyMotionNetwork.Action.USE);
        return InteractionResultHolder.consume(stack);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Pills return 0, so they never enter a held use.
        return adrenaline ? Adrenaline.USE_TICKS : medkit ? HealingRules.medkitDuration(entity) : 0;
    }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    @Override public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Being locked cancels any use on the next tick.
        if (SurvivorState.locked(entity)) { entity.stopUsingItem(); return; }
        if (adrenaline) {
            if (!level.isClientSide) {
                if (!SurvivorRuntime.participant(entity)) { entity.stopUsingItem(); return; }
                // For example remaining 24 of 30 gives elapsed 6, which plays the cap sound.
                Adrenaline.useSound(entity, getUseDuration(stack, entity) - remaining);
            }
            return;
        }
        if (level.isClientSide) return;
        LivingEntity target = SurvivorSupport.target(entity);
        // Progress is integer percent of elapsed ticks: duration 100 with 40 left gives 60;
        // duration 50 with 40 left gives 20.
        if (target != null && SurvivorSupport.eligible(entity, target))
            SurvivorSupport.healing(entity, target, 100 * (getUseDuration(stack, entity) - remaining) /
                getUseDuration(stack, entity));
        else {
            // A lost or ineligible target ends the use and clears the stored target.
            SurvivorSupport.stopHealing(entity); entity.stopUsingItem();
            SurvivorState.data(entity).remove("healTarget");
        }
    }

    /**
     * Clears healing state whenever a use stops early.
     */
    @Override public void onStopUsing(ItemStack stack, LivingEntity entity, int remaining) {
        SurvivorSupport.stopHealing(entity); SurvivorState.data(entity).remove("healTarget");
    }

    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // consume shrinks the stack in place, so the same stack is returned.
        if (adrenaline) {
            if (!level.isClientSide) Adrenaline.consume(entity, stack);
            return stack;
        }
        SurvivorSupport.stopHealing(entity);
        // Only a living, unlocked, non-spectator server player completes a medkit; every other
        // case just returns the stack.
        if (!medkit || !(entity instanceof ServerPlayer user) || !user.isAlive() ||
            SurvivorState.locked(user) || user.isSpectator()) return stack;
        LivingEntity target = SurvivorSupport.target(user);
        if (target != null) SurvivorSupport.medkit(user, target, stack);
        SurvivorState.data(user).remove("healTarget");
        return stack;
    }

    /**
     * The item cannot break blocks, and returning true from onLeftClickEntity cancels the attack.
     */
    @Override public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return false; }
    @Override public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) { return true; }
    @Override public boolean hasCustomEntity(ItemStack stack) { return true; }

    /**
     * Client levels return null; server levels replace the dropped item with MapLoot holding a
     * copy of the stack and keeping its velocity.
     */
    @Override public Entity createEntity(Level level, Entity original, ItemStack stack) {
        if (!(level instanceof ServerLevel server)) return null;
        MapLoot loot = MapLoot.create(server, stack.copy(), original.getX(), original.getY(), original.getZ());
        loot.setDeltaMovement(original.getDeltaMovement()); return loot;
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context,
                                         List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(adrenaline ? "tooltip.left2mine.adrenaline"
            : medkit ? "tooltip.left2mine.firstaid" : "tooltip.left2mine.pills"));
    }
}
