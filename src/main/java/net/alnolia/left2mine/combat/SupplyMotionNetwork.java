/*
 * Carries supply-item motions (use, throw, shove, cancel) from the server to clients and exposes
 * them on the NeoForge event bus. send stamps the actor's dimension, entity id, hotbar slot, item
 * registry id, action and game time, and sends it to the actor and every player tracking it. On
 * the client each packet is posted as a Received event on the main thread, and locally predicted
 * actions are posted as Predicted events. register must be hooked to RegisterPayloadHandlersEvent
 * before any Motion can be sent or decoded.
 */
package net.alnolia.left2mine.combat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SupplyMotionNetwork {

    public enum Action { USE, THROW, SHOVE, CANCEL }

    public record Motion(ResourceLocation dimension, int entity, int slot,
                         ResourceLocation item, Action action, long tick)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Motion> TYPE =
                new CustomPacketPayload.Type<>(CombatContent.id("supply_motion"));
        /**
         * The writer and reader must list fields in the same order and types, or later fields are
         * read from the wrong bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Motion> CODEC =
                StreamCodec.of((a, b) -> {
                    a.writeResourceLocation(b.dimension); a.writeVarInt(b.entity);
                    a.writeVarInt(b.slot); a.writeResourceLocation(b.item);
                    a.writeEnum(b.action); a.writeLong(b.tick);
                }, a -> new Motion(a.readResourceLocation(), a.readVarInt(),
                        a.readVarInt(), a.readResourceLocation(),
                        a.readEnum(Action.class), a.readLong()));

        @Override
        public CustomPacketPayload.Type<Motion> type() {
            return TYPE;
        }
    }

    /**
     * Posted only by predict, for listeners that react before any server motion arrives.
     */
    public static final class Predicted extends Event {
        public final Action action;

        public Predicted(Action action) {
            this.action = action;
        }
    }

    public static final class Received extends Event {
        public final Motion motion;

        public Received(Motion motion) {
            this.motion = motion;
        }
    }

    /** Posts a locally predicted action on the event bus. */
    public static void predict(Action action) {
        NeoForge.EVENT_BUS.post(new Predicted(action));
    }

    public static void send(LivingEntity actor, ItemStack stack, int slot,
                            Action action) {
        // The item is sent by registry id, so the receiver resolves it from its own registry.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, new Motion(
                actor.level().dimension().location(), actor.getId(), slot,
                BuiltInRegistries.ITEM.getKey(stack.getItem()), action,
                actor.level().getGameTime()));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the event post from the network thread onto the client's main thread.
        event.registrar("1").playToClient(Motion.TYPE, Motion.CODEC,
                (Motion p, IPayloadContext c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(
                        new Received(p))));
    }

    private SupplyMotionNetwork() {}
}
