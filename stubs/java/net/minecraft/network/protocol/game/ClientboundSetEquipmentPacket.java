// Stand-in for Minecraft ClientboundSetEquipmentPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots.stream().map(slot -> Pair.of(slot.getFirst(), slot.getSecond().copy())).toList();
    }

    public int getEntity() {
        return entity;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetEquipment(this);
    }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
        return slots;
    }
}
