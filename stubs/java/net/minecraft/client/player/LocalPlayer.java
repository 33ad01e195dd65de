// Stand-in for Minecraft LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;

    public LocalPlayer(final Minecraft minecraft, final ClientLevel clientLevel, final ClientPacketListener connection) {
        super(clientLevel, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public boolean drop(final boolean fullStack) {
        final ItemStack selected = getInventory().getSelected();
        final ItemStack removed = selected.isEmpty() ? ItemStack.EMPTY : selected.split(fullStack ? selected.getCount() : 1);
        connection.send(new ServerboundPlayerActionPacket(fullStack ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.ZERO, Direction.DOWN));
        return !removed.isEmpty();
    }

    @Override
    public void tick() {
        super.tick();
        yBobO = yBob;
        xBobO = xBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
    }
}
