/*
 * Registers one entity type per SpecialKind and five harmful mob effects in deferred registers
 * under the "left2mine" namespace, and fills TYPES when the class loads. register(bus) attaches
 * both registers and an attribute listener; it must run before any holder's get() is used.
 * restrained, smokeGrace and combatRestrained decide whether a victim is held, either by checking
 * the restraint effects or by finding a living SpecialInfected whose victimId() equals the
 * victim's entity id. clear undoes a hold from the server side by releasing each matching mob and
 * removing the effects.
 */
package net.alnolia.left2mine.combat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Special infected entity types and the restraint effects they put on their victims. */
public final class SpecialContent {
	/**
	 * Entity types are added to this register only in the static block below, one per SpecialKind.
	 */
	private static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "left2mine");
	private static final DeferredRegister<MobEffect> EFFECTS =
			DeferredRegister.create(Registries.MOB_EFFECT, "left2mine");
	/**
	 * A -1.0 ADD_MULTIPLIED_TOTAL modifier multiplies final speed by (1 - 1), so a base speed of
	 * 0.1 becomes 0.0 and the victim cannot walk while the effect lasts.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> PINNED = EFFECTS.register("hunter_pinned",
			() -> new MobEffect(MobEffectCategory.HARMFUL, 0x802020) {}.addAttributeModifier(Attributes.MOVEMENT_SPEED,
					CombatContent.id("hunter_pin"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	/**
	 * Besides zeroing speed like PINNED, this adds a flat 0.5 to step height while the effect is
	 * active.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> SMOKED = EFFECTS.register("smoker_tongued",
			() -> new MobEffect(MobEffectCategory.HARMFUL, 0x657050) {}.addAttributeModifier(Attributes.MOVEMENT_SPEED,
					CombatContent.id("smoker_grab"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
					.addAttributeModifier(Attributes.STEP_HEIGHT, CombatContent.id("smoker_step"), 0.5,
							AttributeModifier.Operation.ADD_VALUE));
	/**
	 * clear removes BILE but not INFECTED_BILE.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> BILE = EFFECTS.register("puked", BileEffect::new);
	/**
	 * Carries no attribute modifiers, so it changes nothing by itself; other code has to test for
	 * it.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> INFECTED_BILE = EFFECTS.register("bile_coated",
			() -> new MobEffect(MobEffectCategory.HARMFUL, 0x617522) {});
	public static final DeferredHolder<MobEffect, MobEffect> CHARGED = EFFECTS.register("charger_grabbed",
			() -> new MobEffect(MobEffectCategory.HARMFUL, 0x817969) {}.addAttributeModifier(Attributes.MOVEMENT_SPEED,
					CombatContent.id("charger_grab"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	public static final DeferredHolder<MobEffect, MobEffect> JOCKEYED = EFFECTS.register("jockey_ridden",
			() -> new MobEffect(MobEffectCategory.HARMFUL, 0x897970) {}.addAttributeModifier(Attributes.MOVEMENT_SPEED,
					CombatContent.id("jockey_ride"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
					.addAttributeModifier(Attributes.STEP_HEIGHT, CombatContent.id("jockey_step"), 0.5,
							AttributeModifier.Operation.ADD_VALUE));
	/** True while a restraint effect is active or a living special infected holds this entity as its victim. */
	public static boolean restrained(LivingEntity player) {
		// Checking the four restraint effects first avoids the entity scans below whenever an
		// effect already answers.
		if (player.hasEffect(PINNED) || player.hasEffect(SMOKED) || player.hasEffect(CHARGED) || player.hasEffect(JOCKEYED)) {
			return true;
		}
		// On the server every loaded entity is scanned, so the cost grows with the entity count of
		// the whole level.
		if (player.level() instanceof ServerLevel serverLevel) {
			for (Entity entity : serverLevel.getAllEntities()) {
				if (entity instanceof SpecialInfected mob && mob.isAlive() && !mob.isRemoved()
						&& mob.victimId() == player.getId()) {
					return true;
				}
			}
		}
		// A server level never reaches this branch. A client only searches a box inflated 48
		// blocks each way, so a holder farther away is not found.
		if (player.level().isClientSide) {
			for (SpecialInfected mob : player.level().getEntitiesOfClass(SpecialInfected.class,
					player.getBoundingBox().inflate(48.0))) {
				if (mob.isAlive() && mob.victimId() == player.getId()) {
					return true;
				}
			}
		}
		return false;
	}
	/** True while a living special infected holding this entity is in its smoke grace state. */
	public static boolean smokeGrace(LivingEntity player) {
		// Uses the same server-wide or 48-block client lookup as restrained, but needs the
		// matching holder to report smokeGrace() as well.
		if (player.level() instanceof ServerLevel serverLevel) {
			for (Entity entity : serverLevel.getAllEntities()) {
				if (entity instanceof SpecialInfected mob && mob.isAlive() && mob.victimId() == player.getId()
						&& mob.smokeGrace()) {
					return true;
				}
			}
		} else {
			for (SpecialInfected mob : player.level().getEntitiesOfClass(SpecialInfected.class, player.getBoundingBox().inflate(48.0))) {
				if (mob.isAlive() && mob.victimId() == player.getId() && mob.smokeGrace()) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A smoker victim in smoke grace counts as restrained by restrained() but returns false here.
	 */
	public static boolean combatRestrained(LivingEntity player) {
		return restrained(player) && !smokeGrace(player);
	}
	/**
	 * Releases every SpecialInfected whose victimId matches, even dead or removed ones, then
	 * strips the four restraint effects and BILE.
	 */
	public static void clear(ServerPlayer player) {
		for (Entity entity : player.serverLevel().getAllEntities()) {
			if (entity instanceof SpecialInfected mob && mob.victimId() == player.getId()) {
				mob.release();
			}
		}
		player.removeEffect(JOCKEYED);
		player.removeEffect(CHARGED);
		player.removeEffect(PINNED);
		player.removeEffect(SMOKED);
		player.removeEffect(BILE);
	}

	/**
	 * Values are deferred holders, and calling get() on one works only after ENTITIES has been
	 * attached to the bus and the registry has fired.
	 */
	public static final Map<SpecialKind, Supplier<EntityType<SpecialInfected>>> TYPES = new EnumMap<>(SpecialKind.class);
	static {
		for (SpecialKind kind : SpecialKind.values()) {
			// The factory captures kind, so every spawned entity knows its kind. All kinds share
			// the walking hitbox size but get a per-kind eye height, a tracking range of 8 and
			// position updates every tick.
			TYPES.put(kind, ENTITIES.register(kind.id(), () -> EntityType.Builder
					.<SpecialInfected>of((type, level) -> new SpecialInfected(type, level, kind), MobCategory.MONSTER)
					.sized(InfectedHitboxes.WALK_WIDTH, InfectedHitboxes.WALK_HEIGHT).eyeHeight(InfectedHitboxes.eyeHeight(kind, false)).clientTrackingRange(8).updateInterval(1)
					.build("left2mine:" + kind.id())));
		}
	}

	/**
	 * The attribute listener resolves each type with get() when the event fires, and gives it the
	 * kind's health and speed, a follow range of 50 and a step height of 1.1.
	 */
	public static void register(IEventBus bus) {
		ENTITIES.register(bus);
		EFFECTS.register(bus);
		bus.addListener((EntityAttributeCreationEvent event) -> TYPES.forEach((kind, type) -> event.put(type.get(),
				Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, kind.health)
						.add(Attributes.MOVEMENT_SPEED, kind.speed)
						.add(Attributes.FOLLOW_RANGE, 50)
						.add(Attributes.STEP_HEIGHT, 1.1).build())));
	}

	private SpecialContent() {
	}
}
