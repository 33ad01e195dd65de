// Stand-in for Minecraft ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A server-side player that keeps its client in step: tick follows the camera entity and sends
 * changed inventory slots, and doTick sends health, food and saturation when they change. Game
 * mode, abilities, effects, teleports and messages go out as packets while connection is set.
 */
public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private Entity camera;
    private boolean disconnected;
    private float lastSentHealth = -1.0E8F;
    private int lastSentFood = -99999999;
    private float lastSentSaturation = -1.0F;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private int stateId;
    private Vec3 lastKnownClientMovement;

    /**
     * The information argument is ignored in this stub, while the public class applies these
     * client options to the new player.
     */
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
        gameMode.tick();
        Entity watched = getCamera();
        if (watched != this) {
            if (watched.isAlive()) moveTo(watched.getX(), watched.getY(), watched.getZ(), watched.getYRot(), watched.getXRot());
            else setCamera(this);
        }
        broadcastInventoryChanges();
    }

    /** The player's own tick (run by its connection), then what its client shows of health and food. */
    public void doTick() {
        super.tick();
        if (connection == null) return;
        float saturation = getFoodData().getSaturationLevel();
        if (getHealth() != lastSentHealth || lastSentFood != getFoodData().getFoodLevel() || saturation != lastSentSaturation) {
            connection.send(new ClientboundSetHealthPacket(getHealth(), getFoodData().getFoodLevel(), saturation));
            lastSentHealth = getHealth();
            lastSentFood = getFoodData().getFoodLevel();
            lastSentSaturation = saturation;
        }
    }

    /** The whole inventory menu, as sent when the player joins; later changes go slot by slot. */
    public void initInventoryMenu() {
        remoteSlots.clear();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventoryMenu.slots.size(); i++) {
            ItemStack stack = inventoryMenu.getSlot(i).getItem();
            items.add(stack);
            remoteSlots.add(stack.copy());
        }
        if (connection != null)
            connection.send(new ClientboundContainerSetContentPacket(inventoryMenu.containerId, ++stateId, items, inventoryMenu.getCarried()));
    }

    // The game's container synchronizer: a slot whose stack changed since it was last sent goes to the client.
    private void broadcastInventoryChanges() {
        if (connection == null) return;
        if (remoteSlots.size() != inventoryMenu.slots.size()) {
            initInventoryMenu();
            return;
        }
        for (int i = 0; i < remoteSlots.size(); i++) {
            ItemStack stack = inventoryMenu.getSlot(i).getItem();
            if (ItemStack.matches(remoteSlots.get(i), stack)) continue;
            remoteSlots.set(i, stack.copy());
            connection.send(new ClientboundContainerSetSlotPacket(inventoryMenu.containerId, ++stateId, i, stack));
        }
    }

    /** A client's player falls as its client reports the moves (see {@link #doCheckFallDamage}); a player without one falls here. */
    @Override
    protected void checkFallDamage(double y, boolean onGround) {
        if (!hasClient()) super.checkFallDamage(y, onGround);
    }

    private boolean hasClient() {
        return connection != null && connection.getConnection() != null && connection.getConnection().isMemoryConnection();
    }

    @Override
    public Vec3 getKnownMovement() {
        return lastKnownClientMovement != null ? lastKnownClientMovement : super.getKnownMovement();
    }

    public void setKnownMovement(Vec3 movement) {
        lastKnownClientMovement = movement;
    }

    /** Fall damage for a move the client made. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        super.checkFallDamage(dy, onGround);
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
        if (connection != null) connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, type.getId()));
        if (type == GameType.SPECTATOR) stopRiding();
        else setCamera(this);
        return true;
    }

    @Override
    public void onUpdateAbilities() {
        if (connection != null) connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    @Override
    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        super.onEffectAdded(effect, source);
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect, true));
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        super.onEffectUpdated(effect, reapply, source);
        if (connection != null) connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect, false));
    }

    @Override
    protected void onEffectRemoved(MobEffectInstance effect) {
        super.onEffectRemoved(effect);
        if (connection != null) connection.send(new ClientboundRemoveMobEffectPacket(getId(), effect.getEffect()));
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        if (level != level()) {
            ServerLevel from = serverLevel();
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setServerLevel(level);
            moveTo(x, y, z, yRot, xRot);
            connection.send(new ClientboundRespawnPacket(level.dimension(), gameMode.getGameModeForPlayer()));
            connection.teleport(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            server.getPlayerList().sendLevelInfo(this, level);
            initInventoryMenu();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    /** The player (and its client) moves there, keeping where it looks. */
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection == null) {
            super.teleportTo(x, y, z);
            return;
        }
        connection.teleport(x, y, z, 0.0F, 0.0F, RelativeMovement.ROTATION);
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

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * This stub sends whenever a connection exists, while the public class first checks whether
     * the player's chat settings accept system messages of this kind.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /**
     * Always true in this stub, unlike the public class, which follows the game rule on sending
     * command feedback.
     */
    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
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
