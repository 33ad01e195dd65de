// Stand-in for Minecraft ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import java.util.Random;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.Difficulty;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PayloadChannels;
import org.slf4j.Logger;

/** The client's side of the connection: what the server sends becomes the client's level, player and screens. */
public class ClientPacketListener implements ClientGamePacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final RegistryAccess.Frozen registryAccess;
    private final CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();
    private final Random particleRandom = new Random();
    private ClientLevel level;
    private ClientLevel.ClientLevelData levelData;

    public ClientPacketListener(final Minecraft minecraft, final Connection connection, final GameProfile localGameProfile,
            final RegistryAccess.Frozen registryAccess) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    public Connection getConnection() { return connection; }

    public ClientLevel getLevel() { return level; }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() { return commands; }

    public ClientSuggestionProvider getSuggestionsProvider() { return suggestionsProvider; }


    /** A chat line typed by the player, for the server to broadcast. */
    public void sendChat(final String message) { send(new ServerboundChatPacket(message)); }

    /** A command typed by the player (without the leading slash), for the server to run as this player. */
    public void sendCommand(final String command) { send(new ServerboundChatCommandPacket(command)); }

    public void send(final Packet<?> packet) { connection.send(packet); }

    @Override
    public void onDisconnect(final DisconnectionDetails details) {
        if (minecraft.getConnection() == this) minecraft.disconnect(null);
    }

    // ---- the join, the level and the local player

    @Override
    public void handleLogin(final ClientboundLoginPacket packet) {
        // Flatness is always false here; Minecraft takes it from the packet's spawn info.
        enterLevel(new ClientLevel.ClientLevelData(Difficulty.NORMAL, packet.hardcore(), false), packet.dimension());
        final LocalPlayer player = new LocalPlayer(minecraft, level, this);
        player.setId(packet.playerId());
        placePlayer(player, packet.gameType());
    }

    /** After death, or into another dimension: a fresh local player (and level when the dimension changes). */
    @Override
    public void handleRespawn(final ClientboundRespawnPacket packet) {
        final LocalPlayer old = minecraft.player;
        if (packet.dimension() != level.dimension()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            enterLevel(new ClientLevel.ClientLevelData(levelData.getDifficulty(), levelData.isHardcore(), false), packet.dimension());
        } else {
            level.removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        }
        final LocalPlayer player = new LocalPlayer(minecraft, level, this);
        player.setId(old.getId());
        player.input = old.input;
        player.setYRot(old.getYRot());
        player.setXRot(old.getXRot());
        placePlayer(player, packet.gameType());
    }

    private void enterLevel(final ClientLevel.ClientLevelData data, final ResourceKey<Level> dimension) {
        levelData = data;
        level = new ClientLevel(this, data, dimension);
        minecraft.level = level;
        minecraft.particleEngine.setLevel(level);
    }

    private void placePlayer(final LocalPlayer player, final GameType gameType) {
        minecraft.player = player;
        minecraft.setCameraEntity(player);
        minecraft.gameMode.setLocalMode(gameType);
        level.addEntity(player);
    }

    @Override
    public void handleChangeDifficulty(final ClientboundChangeDifficultyPacket packet) {
        levelData.setDifficulty(packet.difficulty());
    }

    @Override
    public void handlePlayerAbilities(final ClientboundPlayerAbilitiesPacket packet) {
        final Abilities abilities = minecraft.player.getAbilities();
        abilities.flying = packet.isFlying();
        abilities.instabuild = packet.canInstabuild();
        abilities.invulnerable = packet.isInvulnerable();
        abilities.mayfly = packet.canFly();
        // The packet's walking speed is not applied here, while Minecraft also sets it on the
        // abilities.
        abilities.setFlyingSpeed(packet.getFlyingSpeed());
    }

    @Override
    public void handleGameEvent(final ClientboundGameEventPacket packet) {
        // Only these five events are handled; Minecraft also acts on others, such as winning the
        // game, demo screens, arrow hits and the immediate respawn setting.
        final ClientboundGameEventPacket.Type event = packet.getEvent();
        if (event == ClientboundGameEventPacket.CHANGE_GAME_MODE) {
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.getParam()));
        } else if (event == ClientboundGameEventPacket.START_RAINING) {
            levelData.setRaining(true);
            level.setRainLevel(0.0F);
        } else if (event == ClientboundGameEventPacket.STOP_RAINING) {
            levelData.setRaining(false);
            level.setRainLevel(1.0F);
        } else if (event == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) {
            level.setRainLevel(packet.getParam());
        } else if (event == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) {
            level.setThunderLevel(packet.getParam());
        }
    }

    @Override
    public void handleSetHealth(final ClientboundSetHealthPacket packet) {
        final LocalPlayer player = minecraft.player;
        player.hurtTo(packet.getHealth());
        player.getFoodData().setFoodLevel(packet.getFood());
        player.getFoodData().setSaturation(packet.getSaturation());
    }

    @Override
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
        final LocalPlayer player = minecraft.player;
        // The packet's state id and carried item are dropped here; Minecraft's initializeContents
        // sets both along with the slots.
        if (packet.getContainerId() == 0) {
            for (int i = 0; i < packet.getItems().size() && i < player.inventoryMenu.slots.size(); i++)
                player.inventoryMenu.getSlot(i).set(packet.getItems().get(i));
        } else if (packet.getContainerId() == player.containerMenu.containerId) {
            for (int i = 0; i < packet.getItems().size() && i < player.containerMenu.slots.size(); i++)
                player.containerMenu.getSlot(i).set(packet.getItems().get(i));
        }
    }

    @Override
    public void handleContainerSetSlot(final ClientboundContainerSetSlotPacket packet) {
        final LocalPlayer player = minecraft.player;
        final ItemStack stack = packet.getItem();
        final int slot = packet.getSlot();
        // Id -1, the stack on the cursor, is not handled here, though Minecraft sets it as the
        // menu's carried item; the state id is ignored too.
        if (packet.getContainerId() == -2) {
            player.getInventory().setItem(slot, stack);
        } else if (packet.getContainerId() == 0) {
            if (slot >= 0 && slot < player.inventoryMenu.slots.size()) player.inventoryMenu.getSlot(slot).set(stack);
        } else if (packet.getContainerId() == player.containerMenu.containerId) {
            if (slot >= 0 && slot < player.containerMenu.slots.size()) player.containerMenu.getSlot(slot).set(stack);
        }
    }

    @Override
    public void handleSetCarriedItem(final ClientboundSetCarriedItemPacket packet) {
        if (Inventory.isHotbarSlot(packet.getSlot())) minecraft.player.getInventory().selected = packet.getSlot();
    }

    @Override
    public void handleUpdateMobEffect(final ClientboundUpdateMobEffectPacket packet) {
        if (level.getEntity(packet.getEntityId()) instanceof LivingEntity living) living.forceAddEffect(packet.getEffect(), null);
    }

    @Override
    public void handleRemoveMobEffect(final ClientboundRemoveMobEffectPacket packet) {
        if (level.getEntity(packet.entityId()) instanceof LivingEntity living) living.removeEffectNoUpdate(packet.effect());
    }

    /** The server placed the player: the client takes the position and confirms it. */
    @Override
    public void handleMovePlayer(final ClientboundPlayerPositionPacket packet) {
        final LocalPlayer player = minecraft.player;
        final Set<RelativeMovement> relative = packet.getRelativeArguments();
        final Vec3 motion = player.getDeltaMovement();
        player.moveTo(relative.contains(RelativeMovement.X) ? player.getX() + packet.getX() : packet.getX(),
                relative.contains(RelativeMovement.Y) ? player.getY() + packet.getY() : packet.getY(),
                relative.contains(RelativeMovement.Z) ? player.getZ() + packet.getZ() : packet.getZ(),
                relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + packet.getYRot() : packet.getYRot(),
                relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + packet.getXRot() : packet.getXRot());
        player.setDeltaMovement(relative.contains(RelativeMovement.X) ? motion.x : 0.0, relative.contains(RelativeMovement.Y) ? motion.y : 0.0,
                relative.contains(RelativeMovement.Z) ? motion.z : 0.0);
        // Minecraft first answers with a teleport confirmation carrying the packet's id; this stub
        // sends only the position.
        send(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.onGround()));
    }

    @Override
    public void handleSetTime(final ClientboundSetTimePacket packet) {
        level.setGameTime(packet.getGameTime());
        level.setDayTime(packet.doDaylightCycle() ? packet.getDayTime() : -packet.getDayTime());
    }

    // ---- blocks

    @Override
    public void handleLevelChunkWithLight(final ClientboundLevelChunkWithLightPacket packet) {
        // The packet's light data is not applied here, unlike Minecraft.
        level.getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), packet.sections(), packet.blockEntities());
    }

    @Override
    public void handleForgetLevelChunk(final ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }

    @Override
    public void handleBlockUpdate(final ClientboundBlockUpdatePacket packet) {
        level.setServerVerifiedBlockState(packet.getPos(), packet.getBlockState(), 19);
    }

    @Override
    public void handleBlockEntityData(final ClientboundBlockEntityDataPacket packet) {
        final BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) blockEntity.onDataPacket(connection, packet, registryAccess);
    }

    // ---- entities

    @Override
    public void handleAddEntity(final ClientboundAddEntityPacket packet) {
        // No RemotePlayer is built for a player type here; Minecraft makes one from the player
        // info list and, after adding, starts sounds for minecarts and bees.
        final Entity entity = packet.getType().create(level);
        if (entity == null) {
            LOGGER.warn("Skipping entity with type {}", packet.getType());
            return;
        }
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(final ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }

    @Override
    public void handleTeleportEntity(final ClientboundTeleportEntityPacket packet) {
        final Entity entity = level.getEntity(packet.getId());
        if (entity == null) return;
        // Minecraft also syncs the entity's packet position codec, snaps instead of lerping when
        // the jump exceeds 64 blocks and sets onGround only for entities it does not control; here
        // onGround is set for all.
        if (!entity.isControlledByLocalInstance()) entity.lerpTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot(), 3);
        entity.setOnGround(packet.isOnGround());
    }

    @Override
    public void handleRotateMob(final ClientboundRotateHeadPacket packet) {
        final Entity entity = level.getEntity(packet.getEntityId());
        if (entity != null) entity.lerpHeadTo(packet.getYHeadRot(), 3);
    }

    @Override
    public void handleSetEntityMotion(final ClientboundSetEntityMotionPacket packet) {
        final Entity entity = level.getEntity(packet.getId());
        if (entity != null) entity.lerpMotion(packet.getXa(), packet.getYa(), packet.getZa());
    }

    @Override
    public void handleSetEntityData(final ClientboundSetEntityDataPacket packet) {
        final Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSetEquipment(final ClientboundSetEquipmentPacket packet) {
        if (!(level.getEntity(packet.getEntity()) instanceof LivingEntity living)) return;
        for (final Pair<EquipmentSlot, ItemStack> slot : packet.getSlots()) living.setItemSlot(slot.getFirst(), slot.getSecond().copy());
    }

    @Override
    public void handleSetEntityPassengersPacket(final ClientboundSetPassengersPacket packet) {
        final Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        for (final Entity passenger : vehicle.getPassengers()) passenger.stopRiding();
        for (final int id : packet.getPassengers()) {
            final Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }

    @Override
    public void handleEntityEvent(final ClientboundEntityEventPacket packet) {
        final Entity entity = packet.getEntity(level);
        if (entity != null) entity.handleEntityEvent(packet.getEventId());
    }

    @Override
    public void handleDamageEvent(final ClientboundDamageEventPacket packet) {
        final Entity entity = level.getEntity(packet.entityId());
        if (entity != null) entity.handleDamageEvent(packet.getSource(level));
    }

    @Override
    public void handleAnimate(final ClientboundAnimatePacket packet) {
        if (!(level.getEntity(packet.getId()) instanceof LivingEntity living)) return;
        // Other actions, such as waking up or critical-hit particles, are ignored here; Minecraft
        // handles them.
        if (packet.getAction() == ClientboundAnimatePacket.SWING_MAIN_HAND) living.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        else if (packet.getAction() == ClientboundAnimatePacket.SWING_OFF_HAND) living.swing(net.minecraft.world.InteractionHand.OFF_HAND);
    }

    // ---- sounds, particles, chat

    @Override
    public void handleSoundEvent(final ClientboundSoundPacket packet) {
        // Minecraft plays the sound seeded from the packet; this stub uses no seed.
        level.playLocalSound(packet.getX(), packet.getY(), packet.getZ(), packet.getSound(), packet.getSource(), packet.getVolume(),
                packet.getPitch(), false);
    }

    @Override
    public void handleSoundEntityEvent(final ClientboundSoundEntityPacket packet) {
        final Entity entity = level.getEntity(packet.getId());
        if (entity != null) minecraft.getSoundManager().play(new EntityBoundSoundInstance(packet.getSound(), packet.getSource(),
                packet.getVolume(), packet.getPitch(), entity, packet.getSeed()));
    }

    @Override
    public void handleStopSoundEvent(final ClientboundStopSoundPacket packet) {
        minecraft.getSoundManager().stop(packet.getName(), packet.getSource());
    }

    @Override
    public void handleParticleEvent(final ClientboundLevelParticlesPacket packet) {
        if (packet.getCount() == 0) {
            final double speed = packet.getMaxSpeed();
            level.addParticle(packet.getParticle(), packet.getX(), packet.getY(), packet.getZ(), speed * packet.getXDist(),
                    speed * packet.getYDist(), speed * packet.getZDist());
            return;
        }
        for (int i = 0; i < packet.getCount(); i++) {
            level.addParticle(packet.getParticle(),
                    packet.getX() + particleRandom.nextGaussian() * packet.getXDist(),
                    packet.getY() + particleRandom.nextGaussian() * packet.getYDist(),
                    packet.getZ() + particleRandom.nextGaussian() * packet.getZDist(),
                    particleRandom.nextGaussian() * packet.getMaxSpeed(), particleRandom.nextGaussian() * packet.getMaxSpeed(),
                    particleRandom.nextGaussian() * packet.getMaxSpeed());
        }
    }

    @Override
    public void handleSystemChat(final ClientboundSystemChatPacket packet) {
        final ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(packet.content(), packet.overlay()));
        if (event.isCanceled()) return;
        if (packet.overlay()) minecraft.gui.setOverlayMessage(event.getMessage(), false);
        else minecraft.gui.getChat().addMessage(event.getMessage());
    }

    @Override
    public void handlePlayerChat(final ClientboundPlayerChatPacket packet) {
        // Always formatted as a plain chat.type.text line and posted with a null chat type here;
        // Minecraft decorates the line with the packet's chat type and checks its signature first.
        final Component line = Component.translatableWithFallback("chat.type.text", "<%s> %s", packet.senderName(), packet.body());
        final ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(null, line, packet.sender()));
        if (!event.isCanceled()) minecraft.gui.getChat().addMessage(event.getMessage());
    }

    // The player list (tab list, skins) is not kept here: no player entity is drawn from it.
    @Override
    public void handlePlayerInfoUpdate(final ClientboundPlayerInfoUpdatePacket packet) {
    }

    @Override
    public void handleCustomPayload(final ClientboundCustomPayloadPacket packet) {
        PayloadChannels.handleOnClient(packet.payload(), minecraft.player, registryAccess);
    }
}
