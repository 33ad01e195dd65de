// Stand-in for Minecraft ServerEntity: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * What the clients that see one entity are told: its spawn when a player starts seeing it, then each tick
 * what changed (position and rotation, head, motion, synched data, equipment, passengers).
 */
public class ServerEntity {
    private final Entity entity;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastPos;
    private float lastYRot;
    private float lastXRot;
    private float lastYHeadRot;
    private boolean lastOnGround;
    private Vec3 lastMotion;
    private List<Entity> lastPassengers;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    /**
     * The level, updateInterval and trackDelta are ignored here, so each sendChanges call sends
     * any move at once as a full teleport packet. The game sends position updates only every
     * updateInterval ticks, mostly as relative moves, and sends velocity only when trackDelta is
     * true.
     */
    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
        this.broadcast = broadcast;
        remember();
        if (entity instanceof LivingEntity living)
            for (EquipmentSlot slot : EquipmentSlot.values()) lastEquipment.put(slot, living.getItemBySlot(slot).copy());
    }

    private void remember() {
        lastPos = entity.position();
        lastYRot = entity.getYRot();
        lastXRot = entity.getXRot();
        lastYHeadRot = entity.getYHeadRot();
        lastOnGround = entity.onGround();
        lastMotion = entity.getDeltaMovement();
        lastPassengers = entity.getPassengers();
    }

    /** Once a tick: what changed since the last call goes to the players that see the entity. */
    public void sendChanges() {
        List<Entity> passengers = entity.getPassengers();
        if (!passengers.equals(lastPassengers)) broadcastAndSend(new ClientboundSetPassengersPacket(entity));
        if (!entity.position().equals(lastPos) || entity.getYRot() != lastYRot || entity.getXRot() != lastXRot
                || entity.onGround() != lastOnGround)
            broadcast.accept(new ClientboundTeleportEntityPacket(entity));
        if (entity.getYHeadRot() != lastYHeadRot) broadcast.accept(new ClientboundRotateHeadPacket(entity, entity.getYHeadRot()));
        if (!entity.getDeltaMovement().equals(lastMotion)) broadcast.accept(new ClientboundSetEntityMotionPacket(entity));
        if (entity.hurtMarked) {
            entity.hurtMarked = false;
            broadcastAndSend(new ClientboundSetEntityMotionPacket(entity));
        }
        remember();
        List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
        if (dirty != null) broadcastAndSend(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> changed = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack now = living.getItemBySlot(slot);
                if (ItemStack.matches(now, lastEquipment.get(slot))) continue;
                lastEquipment.put(slot, now.copy());
                changed.add(Pair.of(slot, now));
            }
            if (!changed.isEmpty()) broadcast.accept(new ClientboundSetEquipmentPacket(entity.getId(), changed));
        }
    }

    /** The entity appears to a player: spawn, synched data, equipment, passengers and vehicle. */
    public void addPairing(ServerPlayer player) {
        sendPairingData(player, player.connection::send);
    }

    public void removePairing(ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }

    public void sendPairingData(ServerPlayer player, Consumer<Packet<?>> sender) {
        sender.accept(new ClientboundAddEntityPacket(entity));
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        if (values != null) sender.accept(new ClientboundSetEntityDataPacket(entity.getId(), values));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.getItemBySlot(slot);
                if (!stack.isEmpty()) equipment.add(Pair.of(slot, stack));
            }
            if (!equipment.isEmpty()) sender.accept(new ClientboundSetEquipmentPacket(entity.getId(), equipment));
        }
        if (!entity.getPassengers().isEmpty()) sender.accept(new ClientboundSetPassengersPacket(entity));
        if (entity.isPassenger()) sender.accept(new ClientboundSetPassengersPacket(entity.getVehicle()));
    }

    private void broadcastAndSend(Packet<?> packet) {
        broadcast.accept(packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }
}
