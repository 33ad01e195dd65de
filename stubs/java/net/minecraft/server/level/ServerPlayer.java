// Stand-in for Minecraft ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private Entity camera;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.camera = this;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", Tag.TAG_ANY_NUMERIC)) setGameMode(GameType.byId(tag.getInt("playerGameType")));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
        gameMode.setLevel(level);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void tick() {
        Entity watched = getCamera();
        if (watched != this) {
            if (watched.isAlive()) moveTo(watched.getX(), watched.getY(), watched.getZ(), watched.getYRot(), watched.getXRot());
            else setCamera(this);
        }
    }

    public void doTick() {
        super.tick();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        if (type == GameType.SPECTATOR) stopRiding();
        else setCamera(this);
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        if (level != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setServerLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
        } else {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    public boolean drop(boolean fullStack) {
        ItemStack selected = getInventory().getSelected();
        if (selected.isEmpty() || !selected.getItem().onDroppedByPlayer(selected, this)) return false;
        if (isUsingItem() && getUsedItemHand() == InteractionHand.MAIN_HAND && (fullStack || selected.getCount() == 1)) stopUsingItem();
        return drop(selected.split(fullStack ? selected.getCount() : 1), true) != null;
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(Entity entity) {
        camera = entity == null ? this : entity;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(CommandSource.NULL, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getName().getString(), getDisplayName(), server, this);
    }

    public void disconnect() {
        disconnected = true;
        for (Entity passenger : List.copyOf(getPassengers())) passenger.stopRiding();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }
}
