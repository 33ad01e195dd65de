// Stand-in for Minecraft ClientboundSoundEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundEntityPacket(SoundEvent getSound, SoundSource getSource, int getId, float getVolume, float getPitch,
        long getSeed) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSoundEntityEvent(this);
    }
}
