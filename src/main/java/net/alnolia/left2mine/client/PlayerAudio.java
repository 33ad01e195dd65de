package net.alnolia.left2mine.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Personal sounds of the local player: listener-relative, unattenuated and at the listener's
 * origin, so they sound the same wherever the camera is.
 */
final class PlayerAudio {
    static void play(SoundEvent sound, float volume) {
        // A pitch of 1.0 plays the sound at normal speed.
        play(sound, volume, 1.0F);
    }

    static void play(SoundEvent sound, float volume, float pitch) {
        // Relative with offset 0, 0, 0 puts the sound on the listener. It does not loop and has no
        // delay.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getLocation(),
                SoundSource.PLAYERS, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true));
    }

    private PlayerAudio() {
    }
}
