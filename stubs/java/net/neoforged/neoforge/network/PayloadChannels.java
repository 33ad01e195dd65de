// Host-internal part of the NeoForge stand-in: no such class in NeoForge.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Host-internal (no such class in NeoForge): the payload registry and its delivery. A payload travels
 * in its custom payload packet over the player's connection (to the client of an integrated server, or
 * nowhere for a player without one); on arrival it is encoded with its registered codec, decoded again
 * and handed to the receiving side's handler.
 */
public final class PayloadChannels {
    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadChannels.class);
    private static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Channel<?>> TO_SERVER = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
        Map<ResourceLocation, Channel<?>> channels = toClient ? TO_CLIENT : TO_SERVER;
        if (channels.putIfAbsent(type.id(), new Channel<>(codec, handler, version, optional)) != null)
            throw new IllegalArgumentException("Duplicate payload registration for " + type.id());
    }

    /** Server to client: sent through each target's connection (a fake player's goes nowhere). */
    static void toClient(List<? extends ServerPlayer> targets, CustomPacketPayload[] payloads) {
        for (ServerPlayer target : List.copyOf(targets))
            for (CustomPacketPayload payload : payloads) target.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** Client to server: sent through the local player's connection, when the client is in a world. */
    static void toServer(CustomPacketPayload[] payloads) {
        if (!FMLEnvironment.dist.isClient()) return;
        Client.send(payloads);
    }

    /** A payload arrived at the client (its local player is the context's player). */
    public static void handleOnClient(CustomPacketPayload payload, Player local, RegistryAccess access) {
        deliver(TO_CLIENT, payload, access, local);
    }

    /** A payload arrived at the server from this player's client. */
    public static void handleOnServer(CustomPacketPayload payload, ServerPlayer sender) {
        deliver(TO_SERVER, payload, sender.registryAccess(), sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Channel<?>> channels,
            CustomPacketPayload payload, RegistryAccess access, Player player) {
        Channel<T> channel = (Channel<T>) channels.get(payload.type().id());
        if (channel == null) {
            LOGGER.error("Payload {} is not registered for this direction, dropped", payload.type().id());
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        channel.codec.encode(buffer, (T) payload);
        T received = channel.codec.decode(buffer);
        try {
            channel.handler.handle(received, new Context(player));
        } catch (RuntimeException e) {
            LOGGER.error("Handler of payload {} failed", payload.type().id(), e);
        }
    }

    /**
     * version and optional are stored but never checked; NeoForge compares them with the other
     * side when the connection is set up.
     */
    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version, boolean optional) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    // Client classes are only touched once a client was started.
    private static final class Client {
        static void send(CustomPacketPayload[] payloads) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null) return;
            for (CustomPacketPayload payload : payloads) connection.send(new ServerboundCustomPayloadPacket(payload));
        }
    }

    private PayloadChannels() {
    }
}
