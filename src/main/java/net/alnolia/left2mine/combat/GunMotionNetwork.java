/*
 * Sends gun animation cues from the server to clients. A caller passes an actor, an action and a
 * duration. sendAt drops the cue unless the main-hand weapon spec is animated. Otherwise it packs
 * the dimension, entity id, held item id, action, start tick and duration into a Motion payload
 * and sends it to the actor and every player tracking it. On the client, the registered handler
 * reposts each payload as a Received event on the NeoForge bus.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class GunMotionNetwork {
    public enum Action {
        DRAW, FIRE, FIRE_LAST, RELOAD, RELOAD_EMPTY, SHOVE, RELOAD_LOOP, RELOAD_END,
        FIRE_LEFT, FIRE_LAST_LEFT;

        /**
         * True for the four reload variants, so listeners can tell reload cues apart from draw,
         * fire and shove cues.
         */
        public boolean reload() {
            return this == RELOAD || this == RELOAD_EMPTY || this == RELOAD_LOOP || this == RELOAD_END;
        }
    }
    public static void send(LivingEntity actor, Action action, int duration) {
        // Stamps the cue with the current game time, so every receiver gets the same start tick.
        sendAt(actor, action, duration, actor.level().getGameTime());
    }

    public static void sendAt(LivingEntity actor, Action action, int duration, long startedAt) {
        // A weapon whose spec is not animated produces no packet at all.
        if (!GunItem.spec(actor.getMainHandItem()).animated()) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new Motion(
            actor.level().dimension().location(), actor.getId(),
            BuiltInRegistries.ITEM.getKey(actor.getMainHandItem().getItem()), action, startedAt, duration
        ));
    }

    public static final class Shoved extends Event {}

    public static final class Received extends Event {
        public final Motion motion;
        public Received(Motion motion) { this.motion = motion; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel is registered under version "2". enqueueWork defers the post so the Received
        // event fires on the game thread rather than the network thread.
        event.registrar("2").playToClient(Motion.TYPE, Motion.CODEC, (packet, context) -> context.enqueueWork(() -> NeoForge.EVENT_BUS.post(new Received(packet))));
    }

    public record Motion(ResourceLocation dimension, int entity, ResourceLocation item, Action action,
                         long tick, int duration) implements CustomPacketPayload {
        public static final Type<Motion> TYPE = new Type<>(CombatContent.id("gun_motion"));
        /**
         * The writer and reader must keep the same field order. The action travels as its enum
         * ordinal, so both sides need the same order of Action constants.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Motion> CODEC = StreamCodec.of(
            (buffer, motion) -> { buffer.writeResourceLocation(motion.dimension); buffer.writeVarInt(motion.entity); buffer.writeResourceLocation(motion.item); buffer.writeEnum(motion.action); buffer.writeLong(motion.tick); buffer.writeVarInt(motion.duration); },
            buffer -> new Motion(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readResourceLocation(), buffer.readEnum(Action.class), buffer.readLong(), buffer.readVarInt())
        );

        @Override public Type<Motion> type() { return TYPE; }
    }

    private GunMotionNetwork() {}
}
