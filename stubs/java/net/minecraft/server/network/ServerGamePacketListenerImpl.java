// Stand-in for Minecraft ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PayloadChannels;
import org.slf4j.Logger;

/** The server's side of a player's connection: what the client sends is done here as this player. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    private final int latency;
    private int teleportId;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        // Latency is set once from the cookie and never changes. The game refreshes it from
        // keep-alive replies.
        this.latency = cookie.latency();
        player.connection = this;
        if (connection != null) connection.setListener(this);
    }

    public void tick() {
        // Only the player is ticked here. The game's listener also sends keep-alive packets and
        // drops clients that stop answering or stay idle too long.
        if (!player.hasDisconnected()) player.doTick();
    }

    public void send(Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    public Connection getConnection() {
        return connection;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    /** Moves the player here, and its client with it. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.moveTo(relative.contains(RelativeMovement.X) ? player.getX() + x : x,
                relative.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relative.contains(RelativeMovement.Z) ? player.getZ() + z : z,
                relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, relative, ++teleportId));
    }

    public void disconnect(Component reason) {
        if (connection != null) connection.disconnect(reason);
        else onDisconnect(new DisconnectionDetails(reason));
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        if (player.hasDisconnected()) return;
        // This stub only logs the departure. The game also announces it to all players in chat.
        LOGGER.info("{} lost connection: {}", player.getName().getString(), details.reason().getString());
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    public int latency() {
        return latency;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    // ---- what the client sends

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Every position and rotation the client sends is taken as it is. The game rejects moves
        // that are too fast or into blocks, and it ignores moves while a teleport is waiting to be
        // confirmed.
        double x = packet.getX(player.getX()), y = packet.getY(player.getY()), z = packet.getZ(player.getZ());
        float yRot = packet.getYRot(player.getYRot()), xRot = packet.getXRot(player.getXRot());
        if (player.isPassenger()) {
            player.absMoveTo(player.getX(), player.getY(), player.getZ(), yRot, xRot);
            player.setYHeadRot(yRot);
            return;
        }
        double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
        player.absMoveTo(x, y, z, yRot, xRot);
        player.setYHeadRot(yRot);
        player.setOnGround(packet.isOnGround());
        player.setKnownMovement(new Vec3(dx, dy, dz));
        player.doCheckFallDamage(dx, dy, dz, packet.isOnGround());
    }

    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.getAction()) {
            case PRESS_SHIFT_KEY -> player.setShiftKeyDown(true);
            case RELEASE_SHIFT_KEY -> player.setShiftKeyDown(false);
            case START_SPRINTING -> player.setSprinting(true);
            case STOP_SPRINTING -> player.setSprinting(false);
        }
    }

    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() < 0 || packet.getSlot() >= Inventory.SELECTION_SIZE) return;
        if (player.getInventory().selected != packet.getSlot() && player.getUsedItemHand() == InteractionHand.MAIN_HAND) player.stopUsingItem();
        player.getInventory().selected = packet.getSlot();
    }

    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = player.serverLevel();
        InteractionHand hand = packet.getHand();
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        if (player.canInteractWithBlock(pos, 1.0D) && pos.getY() < level.getMaxBuildHeight()) {
            InteractionResult result = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
            if (result.shouldSwing()) player.swing(hand, true);
        }
        send(new ClientboundBlockUpdatePacket(level, pos));
        send(new ClientboundBlockUpdatePacket(level, pos.relative(hit.getDirection())));
    }

    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        InteractionHand hand = packet.getHand();
        player.setYRot(packet.getYRot());
        player.setXRot(packet.getXRot());
        InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), player.getItemInHand(hand), hand);
        if (result.shouldSwing()) player.swing(hand, true);
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                if (player.isSpectator()) return;
                ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
                player.stopUsingItem();
            }
            case DROP_ITEM -> {
                if (!player.isSpectator()) player.drop(false);
            }
            case DROP_ALL_ITEMS -> {
                if (!player.isSpectator()) player.drop(true);
            }
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            // The sequence is passed as 0 and no block-change acknowledgement is sent back. The
            // game acknowledges the packet's sequence after each dig action.
            case START_DESTROY_BLOCK, STOP_DESTROY_BLOCK, ABORT_DESTROY_BLOCK -> player.gameMode.handleBlockBreakAction(packet.getPos(),
                    packet.getAction(), packet.getDirection(), player.serverLevel().getMaxBuildHeight(), 0);
        }
    }

    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = packet.getTarget(player.serverLevel());
        player.setShiftKeyDown(packet.isUsingSecondaryAction());
        if (target == null || !player.canInteractWithEntity(target, 1.0D)) return;
        packet.dispatch(new ServerboundInteractPacket.Handler() {
            @Override
            public void onInteraction(InteractionHand hand) {
                PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
                swingIfDone(hand, event.isCanceled() ? event.getCancellationResult() : player.interactOn(target, hand));
            }

            @Override
            public void onInteraction(InteractionHand hand, Vec3 location) {
                PlayerInteractEvent.EntityInteractSpecific event =
                        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, location));
                swingIfDone(hand, event.isCanceled() ? event.getCancellationResult() : target.interactAt(player, location, hand));
            }

            @Override
            public void onAttack() {
                if (target instanceof ItemEntity || target == player) return;
                player.attack(target);
            }
        });
    }

    private void swingIfDone(InteractionHand hand, InteractionResult result) {
        if (result.consumesAction() && result.shouldSwing()) player.swing(hand, true);
    }

    @Override
    public void handleAnimate(ServerboundSwingPacket packet) {
        player.swing(packet.getHand());
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        // The game also checks the packet's state id and sends the changed slots back to the
        // client after the click. This stub does neither.
        if (player.isSpectator() || player.containerMenu.containerId != packet.getContainerId()) return;
        player.containerMenu.clicked(packet.getSlotNum(), packet.getButtonNum(), packet.getClickType(), player);
    }

    /** A chat line goes to every player as this player's line. */
    @Override
    public void handleChat(ServerboundChatPacket packet) {
        // No NeoForge chat event is posted and no message signing is checked. In the game,
        // listeners can change or cancel the line.
        String message = packet.message().strip();
        if (message.isEmpty()) return;
        server.sendSystemMessage(Component.literal("<" + player.getName().getString() + "> " + message));
        Packet<?> line = new ClientboundPlayerChatPacket(player.getUUID(), player.getDisplayName(), message);
        for (ServerPlayer target : List.copyOf(server.getPlayerList().getPlayers())) target.connection.send(line);
    }

    /** A command runs through the server's dispatcher as this player; its feedback goes to this player's chat. */
    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    @Override
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        // Only respawn is handled here. The game also answers a statistics request with the
        // player's stats.
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0.0F)
            player = server.getPlayerList().respawn(player, false);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        PayloadChannels.handleOnServer(packet.payload(), player);
    }
}
