/*
 * Defines four server-to-client payloads with their stream codecs, registered under protocol
 * version "1". On arrival, each handler queues work that reposts the payload on the NeoForge bus,
 * wrapped in a matching event for client code to hear. The static helpers build payloads from
 * server player state. sync sends status to the player and everyone tracking them; the others send
 * to one player.
 */
package net.alnolia.left2mine.survival;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.alnolia.left2mine.combat.CombatContent;

/** Client-bound survivor payloads and the events they post on arrival. */
public final class SurvivorNetwork {
    private SurvivorNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for the payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Status.TYPE, Status.CODEC, (payload, context) -> context.enqueueWork(() ->
            NeoForge.EVENT_BUS.post(new Updated(payload))));
        registrar.playToClient(Cue.TYPE, Cue.CODEC, (payload, context) -> context.enqueueWork(() ->
            NeoForge.EVENT_BUS.post(new Cued(payload))));
        registrar.playToClient(Healing.TYPE, Healing.CODEC, (payload, context) -> context.enqueueWork(() ->
            NeoForge.EVENT_BUS.post(new HealingUpdated(payload))));
        registrar.playToClient(HealingRecipient.TYPE, HealingRecipient.CODEC,
            (payload, context) -> context.enqueueWork(() ->
                NeoForge.EVENT_BUS.post(new HealingRecipientUpdated(payload))));
    }

    /**
     * A snapshot of one player's downed, dead, lives and recovery state, tagged with the dimension
     * and player UUID.
     */
    public record Status(ResourceLocation dimension, UUID player, boolean down, boolean dead,
                         int lives, int recoveryTicks) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(CombatContent.id("survivor_status"));
        /**
         * Fields are written in declaration order, and the reader must read them back in exactly
         * that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension); buffer.writeUUID(payload.player);
            buffer.writeBoolean(payload.down); buffer.writeBoolean(payload.dead);
            buffer.writeVarInt(payload.lives); buffer.writeVarInt(payload.recoveryTicks);
        }, buffer -> new Status(buffer.readResourceLocation(), buffer.readUUID(), buffer.readBoolean(),
            buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt()));
        @Override public Type<Status> type() { return TYPE; }
    }

    public record Cue(int kind) implements CustomPacketPayload {
        /**
         * Named cue kinds; the codec passes any int through unchecked.
         */
        public static final int RESET = 0, DEATH = 1, WIPE = 2, RESTART = 3;
        public static final Type<Cue> TYPE = new Type<>(CombatContent.id("survivor_cue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.kind),
                buffer -> new Cue(buffer.readVarInt()));
        @Override public Type<Cue> type() { return TYPE; }
    }

    /**
     * Carries a helper id and a progress percent, tagged with the patient's dimension.
     */
    public record Healing(ResourceLocation dimension, int helper, int percent) implements CustomPacketPayload {
        public static final Type<Healing> TYPE = new Type<>(CombatContent.id("survivor_healing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Healing> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension); buffer.writeVarInt(payload.helper); buffer.writeVarInt(payload.percent);
        }, buffer -> new Healing(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readVarInt()));
        @Override public Type<Healing> type() { return TYPE; }
    }

    /**
     * Tells a helper which patient id they are treating, in the helper's dimension.
     */
    public record HealingRecipient(ResourceLocation dimension, int patient) implements CustomPacketPayload {
        public static final Type<HealingRecipient> TYPE = new Type<>(CombatContent.id("healing_recipient"));
        public static final StreamCodec<RegistryFriendlyByteBuf, HealingRecipient> CODEC =
            StreamCodec.of((buffer, payload) -> { buffer.writeResourceLocation(payload.dimension); buffer.writeVarInt(payload.patient); },
                buffer -> new HealingRecipient(buffer.readResourceLocation(), buffer.readVarInt()));
        @Override public Type<HealingRecipient> type() { return TYPE; }
    }

    /**
     * Wrapper events posted on arrival; listeners read the public payload field.
     */
    public static final class Updated extends net.neoforged.bus.api.Event {
        public final Status status;
        public Updated(Status status) { this.status = status; }
    }

    public static final class Cued extends net.neoforged.bus.api.Event {
        public final Cue cue;
        public Cued(Cue cue) { this.cue = cue; }
    }

    public static final class HealingUpdated extends net.neoforged.bus.api.Event {
        public final Healing healing;
        public HealingUpdated(Healing healing) { this.healing = healing; }
    }

    public static final class HealingRecipientUpdated extends net.neoforged.bus.api.Event {
        public final HealingRecipient recipient;
        public HealingRecipientUpdated(HealingRecipient recipient) { this.recipient = recipient; }
    }

    /**
     * recoveryTicks reads as 0 when the key is absent.
     */
    public static Status status(ServerPlayer player) {
        return new Status(player.level().dimension().location(), player.getUUID(), SurvivorState.down(player),
            SurvivorState.dead(player), SurvivorState.lives(player), SurvivorState.data(player).getInt("recoveryTicks"));
    }

    public static void sync(ServerPlayer player) {
        // Reaches both the player and every client tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, status(player));
    }

    public static void cue(ServerPlayer player, int kind) { PacketDistributor.sendToPlayer(player, new Cue(kind)); }

    public static void healing(ServerPlayer patient, int helper, int percent) {
        // Sent only to the patient, with the dimension read at send time.
        PacketDistributor.sendToPlayer(patient, new Healing(patient.level().dimension().location(), helper, percent));
    }

    public static void healingRecipient(ServerPlayer helper, int patient) {
        // Sent only to the helper.
        PacketDistributor.sendToPlayer(helper, new HealingRecipient(helper.level().dimension().location(), patient));
    }
}
