/*
 * Declares the survivor_bot entity type through a deferred register and supplies its default
 * attributes. The register method must be handed the mod event bus during mod construction, so
 * that the type exists before the attribute event asks for SURVIVOR.get().
 */
package net.alnolia.left2mine.bot;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BotContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "left2mine");
    /**
     * The hitbox is 0.6 by 1.8 blocks, clients track the bot within 12 chunks, and updateInterval
     * 1 sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SurvivorBot>> SURVIVOR = TYPES.register("survivor_bot", () -> EntityType.Builder.of(SurvivorBot::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f).clientTrackingRange(12).updateInterval(1).build("left2mine:survivor_bot"));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // A max health of 20 is what the status command scales by 5 into its 0 to 100 display.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(SURVIVOR.get(), SurvivorBot.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MAX_ABSORPTION, 60.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28).add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.1).build()));
    }

    private BotContent() {}
}
