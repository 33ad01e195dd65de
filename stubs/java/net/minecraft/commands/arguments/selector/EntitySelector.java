// Stand-in for Minecraft EntitySelector: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final int maxResults;
    private final boolean includesEntities;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;

    /** Host-internal: how many, whether non-players count, the order, and a name, UUID or the source itself. */
    public EntitySelector(int maxResults, boolean includesEntities, Order order, boolean currentEntity, String playerName, UUID entityUUID) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public boolean usesSelector() {
        return playerName == null && entityUUID == null;
    }

    // Selectors (unlike plain names) need permission level 2.
    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.getFirst();
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        if (playerName != null) {
            for (ServerPlayer player : online) {
                if (player.getGameProfile().getName().equalsIgnoreCase(playerName)) return List.of(player);
            }
            return List.of();
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (currentEntity) return source.getEntity() instanceof ServerPlayer player ? List.of(player) : List.of();
        List<ServerPlayer> players = new ArrayList<>(online);
        Vec3 origin = source.getPosition();
        switch (order) {
            case NEAREST -> players.sort(Comparator.comparingDouble(player -> player.distanceToSqr(origin)));
            case RANDOM -> Collections.shuffle(players);
            case ARBITRARY -> {
            }
        }
        return players.size() > maxResults ? List.copyOf(players.subList(0, maxResults)) : players;
    }

    /** Host-internal: the order a selector sorts its matches in before taking the first ones. */
    public enum Order {
        ARBITRARY, NEAREST, RANDOM
    }
}
