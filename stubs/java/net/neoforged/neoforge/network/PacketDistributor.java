// Stand-in for NeoForge PacketDistributor: only the members this mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadChannels.toServer(all(payload, payloads));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadChannels.toClient(List.of(player), all(payload, payloads));
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadChannels.toClient(level.players(), all(payload, payloads));
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
            if (player != excluded && dx * dx + dy * dy + dz * dz < radius * radius) near.add(player);
        }
        PayloadChannels.toClient(near, all(payload, payloads));
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) PayloadChannels.toClient(server.getPlayerList().getPlayers(), all(payload, payloads));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadChannels.toClient(tracking(entity), all(payload, payloads));
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        List<ServerPlayer> targets = tracking(entity);
        if (entity instanceof ServerPlayer self) targets.add(self);
        PayloadChannels.toClient(targets, all(payload, payloads));
    }

    // Players of the entity's level within its type's tracking range (in chunks), horizontally.
    private static List<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return players;
        // This stub approximates tracking with a horizontal radius test, where a tracking range of
        // 10 chunks gives 160 blocks, while NeoForge sends to the players the server's chunk map
        // actually tracks the entity for.
        double range = entity.getType().clientTrackingRange() * 16.0;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            if (player != entity && dx * dx + dz * dz <= range * range) players.add(player);
        }
        return players;
    }

    private static CustomPacketPayload[] all(CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        // Each payload in this array then goes out as its own packet, while NeoForge wraps several
        // payloads into one bundle packet.
        CustomPacketPayload[] all = new CustomPacketPayload[payloads.length + 1];
        all[0] = payload;
        System.arraycopy(payloads, 0, all, 1, payloads.length);
        return all;
    }

    private PacketDistributor() {
    }
}
