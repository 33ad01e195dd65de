// Stand-in for Minecraft SoundEngine: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Options options;
    private final List<SoundInstance> playing = new ArrayList<>();

    public SoundEngine(final SoundManager soundManager, final Options options) {
        this.soundManager = soundManager;
        this.options = options;
    }

    // NeoForge's PlaySoundEvent comes first, as in the game; then the sound resolves and, unless muted, plays.
    public void play(final SoundInstance sound) {
        final SoundInstance played = NeoForge.EVENT_BUS.post(new PlaySoundEvent(this, sound)).getSound();
        if (played == null || !played.canPlaySound() || played.resolve(soundManager) == null) return;
        if (played.getSound() == SoundManager.EMPTY_SOUND) return;
        final float master = played.getSource() == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(SoundSource.MASTER);
        final float volume = played.getVolume() * options.getSoundSourceVolume(played.getSource()) * master;
        if (volume <= 0.0F && !played.canStartSilent() || playing.contains(played)) return;
        playing.add(played);
    }

    public boolean isActive(final SoundInstance sound) { return playing.contains(sound); }

    public void stop(final SoundInstance sound) { playing.remove(sound); }

    public void stop(final ResourceLocation location, final SoundSource source) {
        playing.removeIf(sound -> (source == null || sound.getSource() == source)
                && (location == null || sound.getLocation().equals(location)));
    }

    public void stopAll() { playing.clear(); }

    public void tick(final boolean isGamePaused) {
        if (isGamePaused) return;
        for (final SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }
}
