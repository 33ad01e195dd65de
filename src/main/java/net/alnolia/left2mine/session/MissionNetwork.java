/*
 * Declares the payloads for mission results, credit vote tallies, credit actions and map tips, and
 * registers their handlers under network version "1". Results, Votes and Tip go to the client,
 * where each is wrapped in its own event type and posted on the NeoForge event bus inside
 * enqueueWork. CreditAction goes to the server and is passed to MissionCompletion.action. Each
 * record has a StreamCodec whose writer and reader must use the same field order.
 */
package net.alnolia.left2mine.session;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.alnolia.left2mine.combat.CombatContent;

public final class MissionNetwork {
    /* Client payloads are re-posted as events on the main thread; credit actions are handled by the server. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Results.TYPE, Results.CODEC,
                (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new ReceivedResults(p))));
        r.playToClient(Votes.TYPE, Votes.CODEC,
                (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new ReceivedVotes(p))));
        r.playToClient(Tip.TYPE, Tip.CODEC,
                (p, c) -> c.enqueueWork(() -> NeoForge.EVENT_BUS.post(new ReceivedTip(p))));
        // Only a ServerPlayer sender is forwarded. MissionCompletion.action then checks the
        // credits state, the mission id and the viewer list itself.
        r.playToServer(CreditAction.TYPE, CreditAction.CODEC, (p, c) -> c.enqueueWork(() -> {
            Player sender = c.player();
            if (sender instanceof ServerPlayer player) MissionCompletion.action(player, p);
        }));
    }

    public record Results(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Results> TYPE = new Type<>(CombatContent.id("mission_results"));
        /**
         * readNbt can return null; requireNonNull turns that into a NullPointerException while
         * decoding instead of creating a Results with a null tag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Results> CODEC = StreamCodec.of(
                (b, p) -> b.writeNbt(p.data), b -> new Results(Objects.requireNonNull(b.readNbt())));

        /* Copies the tag so later changes by the caller don't affect the payload. */
        public Results { data = data.copy(); }

        @Override public Type<Results> type() { return TYPE; }
    }

    public record CreditAction(UUID id, boolean finished) implements CustomPacketPayload {
        public static final Type<CreditAction> TYPE = new Type<>(CombatContent.id("credit_action"));
        /**
         * Written as the UUID followed by the finished flag, which is the order the reader
         * expects.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreditAction> CODEC = StreamCodec.of(
                (b, p) -> { b.writeUUID(p.id); b.writeBoolean(p.finished); },
                b -> new CreditAction(b.readUUID(), b.readBoolean()));
        @Override public Type<CreditAction> type() { return TYPE; }
    }

    /**
     * close tells the client the credits have ended. cancel sends 0 votes and 0 voters with close
     * set to true, while update sends real counts. The counts are VarInts, so any value under 128
     * takes one byte.
     */
    public record Votes(UUID id, int votes, int voters, boolean close) implements CustomPacketPayload {
        public static final Type<Votes> TYPE = new Type<>(CombatContent.id("credit_votes"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Votes> CODEC = StreamCodec.of(
                (b, p) -> { b.writeUUID(p.id); b.writeVarInt(p.votes); b.writeVarInt(p.voters);
                    b.writeBoolean(p.close); },
                b -> new Votes(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readBoolean()));
        @Override public Type<Votes> type() { return TYPE; }
    }

    /**
     * The event carries the decoded payload in a public final field for client listeners.
     */
    public static final class ReceivedResults extends Event { public final Results packet;
        public ReceivedResults(Results p) { packet = p; } }
    public static final class ReceivedVotes extends Event { public final Votes packet;
        public ReceivedVotes(Votes p) { packet = p; } }

    /**
     * kind holds one of CREATE, REMOVE or CLEAR. The position is written as three doubles and the
     * lifetime as a fixed 4-byte int. writeUtf fails to encode any text longer than 2048
     * characters, and readUtf rejects it on the receiving side.
     */
    public record Tip(ResourceLocation dimension, Vec3 position, int lifetime, String text, int kind)
            implements CustomPacketPayload {
        public static final int CREATE = 0, REMOVE = 1, CLEAR = 2;
        public static final Type<Tip> TYPE = new Type<>(CombatContent.id("map_tip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Tip> CODEC = StreamCodec.of(
                (b, p) -> { b.writeResourceLocation(p.dimension); b.writeDouble(p.position.x);
                    b.writeDouble(p.position.y); b.writeDouble(p.position.z); b.writeInt(p.lifetime);
                    b.writeUtf(p.text, 2048); b.writeVarInt(p.kind); },
                b -> new Tip(b.readResourceLocation(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readInt(), b.readUtf(2048), b.readVarInt()));
        @Override public Type<Tip> type() { return TYPE; }
    }
    /**
     * The event carries the decoded tip payload in a public final field for client listeners.
     */
    public static final class ReceivedTip extends Event { public final Tip packet;
        public ReceivedTip(Tip p) { packet = p; } }

    private MissionNetwork() {}
}
