/*
 * Listens for events that limit survivors: players' melee damage is cancelled for players without
 * build ability or during a game, and non-builders cannot open block menus. Falls within range are
 * scaled or cancelled, and long falls incapacitate. applyHealthMovement is not subscribed, so it
 * runs only when other code calls it.
 */
package net.alnolia.left2mine.survival;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.map.MapSavedData;

/** Applies survivor combat, container, fall, and health-weighted movement rules. */
@EventBusSubscriber(modid = "left2mine")
public final class PlayerRules {
    private PlayerRules() {}

    @SubscribeEvent public static void melee(LivingIncomingDamageEvent event) {
        // Applies to any target. Cancelling drops the damage entirely rather than reducing it.
        if (event.getSource().is(DamageTypes.PLAYER_ATTACK) &&
            event.getSource().getEntity() instanceof Player player &&
            (!player.getAbilities().mayBuild || player.level() instanceof ServerLevel level &&
                MapSavedData.get(level).inGame())) event.setCanceled(true);
    }

    @SubscribeEvent public static void container(PlayerInteractEvent.RightClickBlock event) {
        // Players with build ability bypass the menu block.
        if (event.getEntity().getAbilities().mayBuild) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        // Any block that offers a menu is refused, and FAIL is returned as the interaction result.
        if (state.getMenuProvider(event.getLevel(), event.getPos()) != null) {
            event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent public static void fall(LivingFallEvent event) {
        LivingEntity survivor = event.getEntity();
        // Only survivor actors that are neither spectators nor creative players are affected.
        if (!SurvivorActor.is(survivor) || survivor.isSpectator() ||
            survivor instanceof Player player && player.isCreative()) return;
        // Falls of 4 blocks or less deal no damage.
        if (event.getDistance() <= 4F) { event.setCanceled(true); return; }
        // A 6-block fall gets a multiplier of 4.
        event.setDamageMultiplier(event.getDistance() - 2F);
        // A fall of 10 or more also incapacitates the survivor, unless recoveryTicks is set. The
        // scaled damage still applies.
        if (event.getDistance() >= 10F && survivor.level() instanceof ServerLevel &&
            SurvivorState.data(survivor).getInt("recoveryTicks") == 0) SurvivorRuntime.incapacitate(survivor);
    }

    /** Slows grounded survivors according to health plus temporary health. */
    public static void applyHealthMovement(LivingEntity survivor) {
        // Adrenaline removes the slowdown entirely.
        if (Adrenaline.active(survivor)) return;
        if (!SurvivorActor.valid(survivor) || !survivor.onGround() ||
            survivor instanceof Player player && player.getAbilities().mayBuild) return;
        // Absorption counts toward health, capped at 20. Health 4 gives 0.65 + 0.2 × 0.35 = 0.72;
        // health 8 gives 0.9 + 0.4 × 0.1 = 0.94; 10 or more gives 1. Only horizontal motion is
        // scaled.
        float health = Math.min(survivor.getHealth() + survivor.getAbsorptionAmount(), 20F);
        double factor = health < 5F ? .65D + health / 20D * .35D :
            health < 10F ? .9D + health / 20D * .1D : 1D;
        survivor.setDeltaMovement(survivor.getDeltaMovement().multiply(factor, 1D, factor));
    }
}
