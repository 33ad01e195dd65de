// Stand-in for Minecraft ClientboundSoundPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundPacket(SoundEvent getSound, SoundSource getSource, double getX, double getY, double getZ,
        float getVolume, float getPitch, long getSeed) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSoundEvent(this);
    }
}
