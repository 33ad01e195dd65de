// Stand-in for NeoForge FakePlayerNetHandler: only the members this mod calls.
package net.neoforged.neoforge.common.util;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;

/** A fake player's connection: there is no client, so nothing it is asked to do reaches anyone. */
public class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
    public FakePlayerNetHandler(MinecraftServer server, ServerPlayer player) {
        // Passes a null connection. NeoForge passes a dummy one.
        super(server, null, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }

    @Override
    public void tick() {
    }

    @Override
    public void send(Packet<?> packet) {
    }

    @Override
    public void teleport(double x, double y, double z, float yRot, float xRot) {
    }

    @Override
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
    }

    @Override
    public void disconnect(Component reason) {
    }
}
