/*
 * Registers a beneficial effect that speeds movement on land and in water, and applies it when a
 * survivor finishes using an adrenaline stack. consume checks that the actor may use the stack,
 * then tops up temporary health, restarts the effect, resets shove state, uses one item, counts
 * the use and syncs. useSound plays three sounds at set ticks of the use, driven by the item's
 * per-tick callback.
 */
package net.alnolia.left2mine.survival;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.alnolia.left2mine.bot.SurvivorActor;
import net.alnolia.left2mine.combat.CombatContent;
import net.alnolia.left2mine.combat.ShoveRules;

/** Adrenaline effect registration, consumption and use sounds. */
public final class Adrenaline {
    /**
     * Use length read by HealingItem.getUseDuration; the sound ticks 6, 13 and 23 all fall inside
     * it.
     */
    public static final int USE_TICKS = 30;
    /**
     * Effect length, 15 seconds at 20 ticks per second.
     */
    public static final int DURATION_TICKS = 300;
    public static final float TEMPORARY_HEALTH = 5.0F;

    private static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "left2mine");
    /**
     * The empty anonymous subclass reaches MobEffect's protected constructor. ADD_MULTIPLIED_TOTAL
     * multiplies the final speed by about 1.18, and water efficiency gains a flat 1.0.
     */
    public static final DeferredHolder<MobEffect, MobEffect> EFFECT =
        EFFECTS.register("adrenaline", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xE89427) {}
            .addAttributeModifier(Attributes.MOVEMENT_SPEED,
                CombatContent.id("adrenaline_speed"),
                0.18181818181818188D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.WATER_MOVEMENT_EFFICIENCY,
                CombatContent.id("adrenaline_water"),
                1.0D,
                AttributeModifier.Operation.ADD_VALUE));

    /**
     * Must be given the mod event bus, or the EFFECT holder is never bound.
     */
    public static void register(IEventBus bus) { EFFECTS.register(bus); }

    private Adrenaline() {}

    public static boolean active(LivingEntity actor) { return actor.hasEffect(EFFECT); }

    public static boolean consume(LivingEntity actor, ItemStack stack) {
        if (!SurvivorRuntime.participant(actor) || !SurvivorActor.able(actor) || SurvivorState.locked(actor) ||
            !stack.is(CombatContent.ADRENALINE.get()) || stack.isEmpty()) return false;
        // Temporary health never exceeds missing health: absorption 3 at health 12 of 20 gives
        // min(8, 8) = 8; at health 18 it gives 2. An existing absorption of 6 at health 18 also
        // drops to 2.
        SurvivorRuntime.absorption(actor, Math.min(actor.getAbsorptionAmount() + TEMPORARY_HEALTH,
            Math.max(0F, actor.getMaxHealth() - actor.getHealth())));
        SurvivorState.data(actor).putInt("decayTicks", 0);
        // Clearing first makes each use start a fresh full-length instance. The three false flags
        // mean not ambient, no particles and no icon.
        actor.removeEffect(EFFECT);
        actor.addEffect(new MobEffectInstance(EFFECT, DURATION_TICKS, 0, false, false, false));
        ShoveRules.clear(actor); stack.shrink(1); SurvivorActor.increment(actor, "adrenalineUsed"); SurvivorActor.sync(actor); return true;
    }

    /**
     * elapsed is ticks since the use began; any other tick plays nothing. The null player lets the
     * user hear the sound too.
     */
    public static void useSound(LivingEntity actor, int elapsed) {
        Supplier<SoundEvent> sound = switch (elapsed) {
            case 6 -> CombatContent.ADRENALINE_CAP;
            case 13 -> CombatContent.ADRENALINE_OPEN;
            case 23 -> CombatContent.ADRENALINE_INJECT;
            default -> null;
        };
        if (sound != null) actor.level().playSound(null, actor, sound.get(), SoundSource.PLAYERS, 1F, 1F);
    }
}
