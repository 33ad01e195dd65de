// Stand-in for Minecraft ClientboundContainerSetContentPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
        this.containerId = containerId;
        this.stateId = stateId;
        // This list rejects any change, unlike the game's packet, whose list lets a slot be set.
        this.items = items.stream().map(ItemStack::copy).toList();
        this.carriedItem = carriedItem.copy();
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerContent(this);
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }
}
