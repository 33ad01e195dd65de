// Stand-in for Minecraft PlayerList: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Path playerDir;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        CompoundTag saved = load(player);
        ServerLevel level = server.overworld();
        player.setServerLevel(level);
        if (saved == null) player.setGameMode(server.getWorldData().getGameType());
        if (player.connection == null) new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public CompoundTag load(ServerPlayer player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to load player data for " + player.getName().getString(), exception);
        }
    }

    protected void save(ServerPlayer player) {
        try {
            Files.createDirectories(playerDir);
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerDir.resolve(player.getStringUUID() + ".dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to save player data for " + player.getName().getString(), exception);
        }
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.tick();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public CompoundTag getSingleplayerData() {
        return null;
    }
}
