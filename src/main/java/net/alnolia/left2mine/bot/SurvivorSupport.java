/*
 * Decides when one survivor may heal or revive another and applies medkits and pills, sharing
 * state through per-entity CompoundTag data from SurvivorState. Player clicks on survivors arrive
 * through the two interaction handlers, which funnel into assist. There, on the server, a medkit
 * records healTarget and healStarted and starts item use, pills apply at once, and adrenaline is
 * placed into the patient's slot 3. target reads healTarget back, with no key meaning self, so
 * beingHealed and healingSelf can tell whom a medkit use aims at. healing and stopHealing keep a
 * healingHudTarget key so progress packets reach the right clients and are cleared with -1 when
 * the patient changes or healing ends.
 */
package net.alnolia.left2mine.bot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.CommonInfected;
import net.alnolia.left2mine.combat.SpecialInfected;
import net.alnolia.left2mine.combat.SpecialKind;
import net.alnolia.left2mine.survival.HealingItem;
import net.alnolia.left2mine.survival.HealingRules;
import net.alnolia.left2mine.survival.SurvivorNetwork;
import net.alnolia.left2mine.survival.SurvivorRuntime;
import net.alnolia.left2mine.survival.SurvivorState;

/** Oyuncu ve bot sağlık yardımlarının ortak HP, tehdit ve sync kuralları. */
@EventBusSubscriber(modid = "left2mine")
public final class SurvivorSupport {
    /**
     * Returns false off the server or across levels. The search box spans both bodies grown by 6
     * blocks, matching the 6-block radius (36 = 6²) of the per-threat test. A threat is a common
     * infected, a special infected that is not a witch, or a witch whose action is non-zero. It
     * blocks only when it is within 6 blocks of the rescuer or the patient and can see that one; a
     * threat 5 blocks away (25 < 36) behind a wall does not block.
     */
    public static boolean safeToRevive(LivingEntity rescuer, LivingEntity patient) {
        if (!(rescuer.level() instanceof ServerLevel level) || patient.level() != level) return false;
        AABB zone = rescuer.getBoundingBox().minmax(patient.getBoundingBox()).inflate(6.0D);
        return level.getEntitiesOfClass(LivingEntity.class, zone, entity -> entity.isAlive()
                && !entity.isRemoved() && (entity instanceof CommonInfected
                || entity instanceof SpecialInfected special && (special.kind != SpecialKind.WITCH
                || special.action() != 0))).stream()
                .noneMatch(threat -> (threat.distanceToSqr(rescuer) < 36D && threat.hasLineOfSight(rescuer))
                        || (threat.distanceToSqr(patient) < 36D && threat.hasLineOfSight(patient)));
    }

    /**
     * Both must pass SurvivorActor.able, share a level and be unlocked, and the helper must be
     * within 3 blocks (9 = 3²) of the patient with line of sight to them.
     */
    public static boolean eligible(LivingEntity helper, LivingEntity patient) {
        return SurvivorActor.able(helper) && SurvivorActor.able(patient)
                && helper.level() == patient.level()
                && !SurvivorState.locked(helper) && !SurvivorState.locked(patient)
                && helper.distanceToSqr(patient) <= 9D && helper.hasLineOfSight(patient);
    }

    /** Hastayı şu an medkitle iyileştiren bir takım arkadaşı olup olmadığını söyler. */
    public static boolean beingHealed(LivingEntity patient) {
        if (!(patient.level() instanceof ServerLevel level)) return false;
        for (LivingEntity helper : SurvivorActor.team(level)) {
            if (helper == patient || !eligible(helper, patient)) continue;
            // Bots count through their "heal" action and healingTarget id; any other helper counts
            // only while using a first-aid item whose recorded target is this patient.
            if (helper instanceof SurvivorBot bot) {
                if (bot.action().equals("heal")
                        && bot.healingTarget() == patient.getId()) return true;
            } else if (helper.isUsingItem()
                    && helper.getUseItem().is(CombatContent.FIRST_AID.get())
                    && target(helper) == patient) return true;
        }
        return false;
    }

    /** Varlığın medkiti kendi üzerinde kullanıp kullanmadığını söyler. */
    public static boolean healingSelf(LivingEntity entity) {
        // Because target returns the entity itself when no healTarget key is stored, a medkit use
        // with no recorded patient counts as self-healing.
        return entity.isUsingItem()
                && entity.getUseItem().getItem() instanceof HealingItem item
                && item.medkit()
                && target(entity) == entity;
    }

    /**
     * Returns false with no side effects when the pair is ineligible or the stack is not a medkit.
     */
    public static boolean medkit(LivingEntity helper, LivingEntity patient, ItemStack stack) {
        if (!eligible(helper, patient) || !(stack.getItem() instanceof HealingItem item)
                || !item.medkit()) return false;
        // A bot will not use its medkit on a teammate who is already using a medkit on themselves.
        if (helper instanceof SurvivorBot && helper != patient && healingSelf(patient)) return false;
        // HealingRules.medkit returns new permanent and temporary health from current health,
        // absorption and max health; permanent is set directly and temporary goes through
        // SurvivorRuntime.absorption.
        HealingRules.Health updated = HealingRules.medkit(patient.getHealth(),
                patient.getAbsorptionAmount(), patient.getMaxHealth());
        patient.setHealth(updated.permanent());
        SurvivorRuntime.absorption(patient, updated.temporary());
        // A medkit also restores lives to 3 and restarts the decay counter, which pills below do
        // not touch for lives.
        SurvivorState.data(patient).putInt("lives", 3);
        SurvivorState.data(patient).putInt("decayTicks", 0);
        stack.shrink(1);
        SurvivorActor.increment(helper, "medpacksUsed");
        // Both entities are synced because the patient's health and the helper's stack and stats
        // changed.
        SurvivorActor.sync(patient); SurvivorActor.sync(helper);
        BotSpeech.helped(helper, patient, false);
        return true;
    }

    /**
     * Called repeatedly during a heal with a percentage; changed is true when no HUD target is
     * stored or a different patient was stored.
     */
    public static void healing(LivingEntity helper, LivingEntity patient, int progress) {
        if (!(helper.level() instanceof ServerLevel level)) return;
        CompoundTag data = SurvivorState.data(helper);
        boolean changed = !data.hasUUID("healingHudTarget")
                || !data.getUUID("healingHudTarget").equals(patient.getUUID());
        // Switching patients first clears the previous patient's HUD through stopHealing.
        if (changed) stopHealing(helper);
        // Self-heals show no HUD; stopHealing here also removes any target just left stored.
        if (patient == helper) {
            stopHealing(helper);
            return;
        }
        data.putUUID("healingHudTarget", patient.getUUID());
        // Packets go out on a change and otherwise every 5 game ticks, with progress clamped to
        // 0..100, so 130 is sent as 100.
        if (changed || level.getGameTime() % 5L == 0L) {
            if (patient instanceof ServerPlayer player) {
                SurvivorNetwork.healing(player, helper.getId(), Math.clamp(progress, 0, 100));
            }
            if (helper instanceof ServerPlayer player) {
                SurvivorNetwork.healingRecipient(player, patient.getId());
            }
        }
    }

    /**
     * Acts only while a HUD target is stored, so repeated calls are harmless. The patient is
     * looked up among server players only, so a non-player patient gets no packet; -1 tells both
     * HUDs that healing ended.
     */
    public static void stopHealing(LivingEntity helper) {
        if (!(helper.level() instanceof ServerLevel level)) return;
        CompoundTag data = SurvivorState.data(helper);
        if (data.hasUUID("healingHudTarget")) {
            var patient = level.getServer().getPlayerList().getPlayer(data.getUUID("healingHudTarget"));
            if (patient != null) {
                SurvivorNetwork.healing(patient, helper.getId(), -1);
            }
            if (helper instanceof ServerPlayer player) {
                SurvivorNetwork.healingRecipient(player, -1);
            }
            data.remove("healingHudTarget");
        }
    }

    /**
     * Refuses when health plus absorption is already 20 or more, e.g. 14 + 6, or when the item is
     * a medkit or adrenaline.
     */
    public static boolean pills(LivingEntity helper, LivingEntity patient, ItemStack stack) {
        if (!eligible(helper, patient) || patient.getHealth() + patient.getAbsorptionAmount()
                >= 20F || !(stack.getItem() instanceof HealingItem item)
                || item.medkit() || item.adrenaline()) return false;
        // Pills add only temporary health and restart decay; the sound is played with a null
        // player so every nearby client, the helper included, hears it.
        SurvivorRuntime.absorption(patient, HealingRules.pills(patient.getHealth(),
                patient.getAbsorptionAmount()));
        SurvivorState.data(patient).putInt("decayTicks", 0);
        stack.shrink(1);
        SurvivorActor.increment(helper, "pillsUsed");
        helper.level().playSound(null, patient, CombatContent.PILLS_USE.get(),
                SoundSource.PLAYERS, 1F, 1F);
        SurvivorActor.sync(helper); SurvivorActor.sync(patient);
        return true;
    }

    /**
     * Both entity interaction events route to assist.
     */
    @SubscribeEvent public static void interact(
            PlayerInteractEvent.EntityInteract event) { assist(event, event.getTarget()); }
    @SubscribeEvent public static void interact(
            PlayerInteractEvent.EntityInteractSpecific event) {
        assist(event, event.getTarget());
    }

    /**
     * Runs on client and server alike; it acts only for main-hand use of a healing item on an
     * eligible survivor.
     */
    private static void assist(PlayerInteractEvent event, Entity entityTarget) {
        Player helper = event.getEntity();
        ItemStack stack = helper.getMainHandItem();
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(entityTarget instanceof LivingEntity patient)
                || !SurvivorActor.is(patient)
                || !(stack.getItem() instanceof HealingItem item)
                || !eligible(helper, patient)) return;
        if (item.adrenaline()) {
            // The client returns only when slot 3 is occupied; the server also requires the helper
            // to be a participant, then moves one item into the slot.
            if (!SurvivorActor.item(patient, 3).isEmpty()
                    || (!helper.level().isClientSide
                    && !SurvivorRuntime.participant(helper))) return;
            if (!helper.level().isClientSide) {
                SurvivorActor.item(patient, 3, stack.copyWithCount(1));
                stack.shrink(1); SurvivorActor.sync(helper);
            }
        } else {
            // beginMedkit runs on both sides, while the target and start time are stored and item
            // use begins only on the server.
            if (item.medkit()) HealingRules.beginMedkit(helper);
            if (helper.level() instanceof ServerLevel level) {
                if (item.medkit()) {
                    CompoundTag data = SurvivorState.data(helper);
                    data.putUUID("healTarget", patient.getUUID());
                    data.putLong("healStarted", level.getGameTime());
                    helper.startUsingItem(InteractionHand.MAIN_HAND);
                } else pills(helper, patient, stack);
            }
        }
        // Cancelling with SUCCESS replaces the normal interaction; the early returns above leave
        // the event uncancelled.
        if (event instanceof PlayerInteractEvent.EntityInteract entity) {
            entity.setCanceled(true);
            entity.setCancellationResult(InteractionResult.SUCCESS);
        }
        if (event instanceof PlayerInteractEvent.EntityInteractSpecific specific) {
            specific.setCanceled(true);
            specific.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * With no healTarget key the helper itself is the target; with a key, the stored entity is
     * returned only on the server and only if it still resolves to a LivingEntity, otherwise null.
     */
    public static LivingEntity target(LivingEntity helper) {
        CompoundTag data = SurvivorState.data(helper);
        if (!data.hasUUID("healTarget")) return helper;
        return helper.level() instanceof ServerLevel level
                && level.getEntity(data.getUUID("healTarget"))
                instanceof LivingEntity patient ? patient : null;
    }

    private SurvivorSupport() { }
}
