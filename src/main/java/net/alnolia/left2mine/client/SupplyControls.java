/*
 * Reroutes the attack and use keys on the client while a healing or grenade item is in the main
 * hand. Attack uses the item instead of hitting; for a first aid kit, the player and slot are
 * remembered, and the tick handler releases the use once the attack key, slot or held item stops
 * matching. Use first tries the normal block or entity interaction and shoves when nothing takes
 * it. Holding use during an item's use also shoves. Adrenaline shoves go to the server as a gun
 * action, and other supplies go through SupplyVisuals.
 */
package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.GrenadeItem;
import net.alnolia.left2mine.combat.GunAction;
import net.alnolia.left2mine.combat.ShoveRules;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.SurvivorState;

@EventBusSubscriber(modid = "left2mine", value = Dist.CLIENT)
public final class SupplyControls {
    /**
     * medkitOwner and medkitSlot describe a medkit use started by the attack key, and medkitOwner
     * is null when no such use is active. attackHeld blocks further attack-triggered uses until
     * the key is released.
     */
    private static Player medkitOwner;
    private static int medkitSlot;
    private static boolean attackHeld;

    private static boolean supported(ItemStack stack) {
        return stack.getItem() instanceof HealingItem || stack.getItem() instanceof GrenadeItem;
    }

    /**
     * Null-safe; rejects dead, spectating or SurvivorState-locked players.
     */
    private static boolean allowed(Player p) {
        return p != null && p.isAlive() && !p.isSpectator() && !SurvivorState.locked(p);
    }

    /**
     * True only while all of these hold: the attack-started medkit belongs to this player, the
     * same slot is selected, a first aid kit is in hand, the player is allowed, no screen is open,
     * and attack is down. tick() releases the use as soon as this turns false.
     */
    public static boolean holdingMedkit(Player player) {
        Minecraft mc = Minecraft.getInstance();
        return medkitOwner == player
            && player.getInventory().selected == medkitSlot
            && player.getMainHandItem().is(CombatContent.FIRST_AID.get())
            && allowed(player) && mc.screen == null && mc.options.keyAttack.isDown();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Attack has to be released before it can use a supply item again.
        if (!mc.options.keyAttack.isDown()) attackHeld = false;
        // Drops the medkit record if the player, the selected slot or the held item changed; this
        // check also runs when the player is null.
        if (medkitOwner != mc.player || mc.player == null
            || mc.player.getInventory().selected != medkitSlot
            || !mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get())) {
            medkitOwner = null;
        }
        if (mc.player == null || mc.gameMode == null) return;
        boolean secondaryMedkit = mc.player.getUseItem().is(CombatContent.FIRST_AID.get())
            && medkitOwner != mc.player;
        // Holding use while a supply item is in use shoves, except while a medkit started by right click
        // is being applied.
        if (mc.screen == null && mc.player.isUsingItem() && supported(mc.player.getUseItem())
            && mc.options.keyUse.isDown() && !secondaryMedkit) shove();
        // An attack-started medkit whose hold has lapsed is released and forgotten. For example,
        // letting go of attack mid-heal stops the heal on the next tick.
        if (medkitOwner == mc.player && mc.player.isUsingItem() && !holdingMedkit(mc.player)) {
            mc.gameMode.releaseUsingItem(mc.player);
            medkitOwner = null;
        }
    }

    // Attack with a supply item uses the item instead of hitting; a medkit started this way stays tied
    // to the attack key.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only attack presses with a supply in hand are taken over; the event is cancelled and the
        // swing suppressed even when the checks below then refuse the use.
        if (mc.player == null || !supported(mc.player.getMainHandItem()) || !event.isAttack()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        // Refuses while an item is already in use, while recovering from a shove, or while the
        // same attack press is still held.
        if (!allowed(mc.player) || mc.screen != null || mc.gameMode == null
            || mc.player.isUsingItem() || ShoveRules.recovering(mc.player)
            || (attackHeld && mc.options.keyAttack.isDown())) return;
        attackHeld = mc.options.keyAttack.isDown();
        // Swallow further attack input until the key is released.
        CombatClient.Input.consumeAttackUntilRelease();
        if (mc.player.getMainHandItem().is(CombatContent.FIRST_AID.get())) {
            medkitOwner = mc.player;
            medkitSlot = mc.player.getInventory().selected;
        }
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Handles only main-hand use presses with a supply in hand, cancelling the vanilla
        // handling in the same way as attack.
        if (mc.player == null || !supported(mc.player.getMainHandItem()) || !event.isUseItem()
            || event.getHand() != InteractionHand.MAIN_HAND) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (!allowed(mc.player) || mc.screen != null || mc.gameMode == null) return;
        // Right click ends the attack key's hold on a medkit.
        medkitOwner = null;
        // Block interaction is tried before entity interaction. For an entity, interactAt is tried
        // first, and interact only runs when interactAt does not consume the action.
        InteractionResult result = InteractionResult.PASS;
        if (mc.hitResult instanceof BlockHitResult blockHit
            && mc.player.canInteractWithBlock(blockHit.getBlockPos(), 0.0D)) {
            result = mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, blockHit);
        } else if (mc.hitResult instanceof EntityHitResult entityHit
            && mc.player.canInteractWithEntity(entityHit.getEntity(), 0.0D)) {
            result = mc.gameMode.interactAt(mc.player, entityHit.getEntity(), entityHit, InteractionHand.MAIN_HAND);
            if (!result.consumesAction()) result = mc.gameMode.interact(mc.player, entityHit.getEntity(), InteractionHand.MAIN_HAND);
        }
        // A consumed interaction ends here without a shove, swinging only if the result asks for
        // it.
        if (result.consumesAction()) {
            if (result.shouldSwing()) mc.player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        // Nothing was interacted with, so the click shoves.
        shove();
    }

    private static void shove() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Does nothing unless the player is allowed, holds a supply and ShoveRules.ready agrees;
        // only after that is any attack-started medkit record dropped.
        if (!allowed(p) || !supported(p.getMainHandItem()) || !ShoveRules.ready(p)) return;
        medkitOwner = null;
        // Make sure the server knows the selected slot before the shove.
        mc.getConnection().send(new ServerboundSetCarriedItemPacket(p.getInventory().selected));
        // Only adrenaline is shoved here: a GunAction goes out for the selected slot, the current
        // use is stopped, ShoveRules predicts the shove locally, and the hand swings. Every other
        // supply hands the shove to SupplyVisuals.shoveInput().
        if (!p.getMainHandItem().is(CombatContent.ADRENALINE.get())) {
            SupplyVisuals.shoveInput();
            return;
        }
        PacketDistributor.sendToServer(new GunAction(p.getInventory().selected, GunAction.SHOVE));
        p.stopUsingItem();
        ShoveRules.predict(p);
        p.swing(InteractionHand.MAIN_HAND);
    }

    private SupplyControls() {}
}
