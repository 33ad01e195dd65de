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
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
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

    /** A login: the client is told its entity, level and game mode first, then the rest it shows (as the game's join does). */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        CompoundTag saved = load(player);
        // The player always joins the overworld, even when saved data names another dimension, and
        // no join message goes to chat. The game does both differently.
        ServerLevel level = server.overworld();
        player.setServerLevel(level);
        if (saved == null) player.setGameMode(server.getWorldData().getGameType());
        if (player.connection == null) new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerGamePacketListenerImpl listener = player.connection;
        listener.send(new ClientboundLoginPacket(player.getId(), server.getWorldData().isHardcore(), level.dimension(),
                player.gameMode.getGameModeForPlayer()));
        listener.send(new ClientboundChangeDifficultyPacket(server.getWorldData().getDifficulty(), server.getWorldData().isDifficultyLocked()));
        listener.send(new ClientboundPlayerAbilitiesPacket(player.getAbilities()));
        listener.send(new ClientboundSetCarriedItemPacket(player.getInventory().selected));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        listener.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        listener.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addNewPlayer(player);
        sendLevelInfo(player, level);
        player.initInventoryMenu();
        for (MobEffectInstance effect : player.getActiveEffects()) listener.send(new ClientboundUpdateMobEffectPacket(player.getId(), effect, false));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** What a client in a level is told of it: time and weather. */
    public void sendLevelInfo(ServerPlayer player, ServerLevel level) {
        player.connection.send(level.timePacket());
        if (level.isRaining()) {
            player.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0.0F));
            player.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, level.getRainLevel(1.0F)));
            player.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE,
                    level.getThunderLevel(1.0F) / Math.max(level.getRainLevel(1.0F), 1.0E-5F)));
        }
    }

    /**
     * After death: a new server player takes the old one's place (same entity id, UUID and connection), at the
     * world spawn, keeping what the game keeps; its client is told to start over.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        // Respawn always uses the overworld and its spawn here and ignores any bed or respawn
        // anchor, which the game would use.
        ServerLevel level = server.overworld();
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile(), ClientInformation.createDefault());
        respawned.connection = player.connection;
        respawned.connection.player = respawned;
        respawned.setId(player.getId());
        respawned.setGameMode(player.gameMode.getGameModeForPlayer());
        // Only the inventory carries over here. In the game, keepInventory also keeps experience,
        // and the ender chest always carries over.
        if (keepAllPlayerData || level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            respawned.getInventory().load(player.getInventory().save(new ListTag()));
            respawned.getInventory().selected = player.getInventory().selected;
        }
        respawned.setServerLevel(level);
        respawned.connection.send(new ClientboundRespawnPacket(level.dimension(), respawned.gameMode.getGameModeForPlayer()));
        respawned.connection.teleport(respawned.getX(), respawned.getY(), respawned.getZ(), respawned.getYRot(), respawned.getXRot());
        respawned.connection.send(new ClientboundPlayerAbilitiesPacket(respawned.getAbilities()));
        level.addRespawnedPlayer(respawned);
        players.add(respawned);
        playersByUUID.put(respawned.getUUID(), respawned);
        sendLevelInfo(respawned, level);
        respawned.initInventoryMenu();
        respawned.setHealth(respawned.getHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
        return respawned;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : List.copyOf(players)) player.connection.send(packet);
    }


    public CompoundTag load(ServerPlayer player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        if (!Files.exists(file)) return null;
        try {
            // The game's loading also posts a NeoForge load-from-file event after reading; this
            // stub does not.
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

    /** An operator, or the singleplayer world's owner (cheats allowed there). */
    public boolean isOp(GameProfile profile) {
        // In this stub, ops is never filled, so only the singleplayer owner passes. The game loads
        // operators from ops.json.
        return ops.contains(profile.getId()) || server.isSingleplayerOwner(profile);
    }

    public CompoundTag getSingleplayerData() {
        return null;
    }
}
