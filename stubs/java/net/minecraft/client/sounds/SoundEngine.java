// Stand-in for Minecraft SoundEngine: only the members this mod calls.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

// Nothing is heard: a sound "plays" from play() until it is stopped (a tickable one also when it stops itself), a looping
// one until then only, any other for the length of its sound file at its pitch, counted in unpaused ticks.
public class SoundEngine {
    private static final int UNTIL_STOPPED = -1;
    private final SoundManager soundManager;
    private final Options options;
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    private final Map<ResourceLocation, Float> lengths = new HashMap<>();
    private int tickCount;

    public SoundEngine(final SoundManager soundManager, final Options options) {
        this.soundManager = soundManager;
        this.options = options;
    }

    // NeoForge's PlaySoundEvent comes first, as in the game; then the sound resolves and, unless muted, plays.
    public void play(final SoundInstance sound) {
        final SoundInstance played = NeoForge.EVENT_BUS.post(new PlaySoundEvent(this, sound)).getSound();
        // An unknown event returns here without a log; the game warns once for each location.
        if (played == null || !played.canPlaySound() || played.resolve(soundManager) == null) return;
        if (played.getSound() == SoundManager.EMPTY_SOUND) return;
        final float master = played.getSource() == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(SoundSource.MASTER);
        final float volume = played.getVolume() * options.getSoundSourceVolume(played.getSource()) * master;
        if (volume <= 0.0F && !played.canStartSilent() || playing.containsKey(played)) return;
        final ResourceLocation file = played.getSound().getPath();
        // Length comes from Ogg page headers, read without decoding and cached per file; the game
        // streams the decoded audio and ends the sound when playback ends.
        final float seconds = lengths.computeIfAbsent(file, SoundEngine::length);
        if (seconds < 0.0F) {
            LogUtils.getLogger().warn("Failed to load sound {}", file);
            return;
        }
        if (played.isLooping()) {
            playing.put(played, UNTIL_STOPPED);
            return;
        }
        final float pitch = Math.max(0.5F, Math.min(2.0F, played.getPitch()));
        // Started less than a tick ago, it is still playing at the engine's next tick; its length counts from there.
        playing.put(played, tickCount + 1 + Math.max(1, (int) Math.ceil(seconds / pitch * 20.0F)));
    }

    public boolean isActive(final SoundInstance sound) { return playing.containsKey(sound); }

    public void stop(final SoundInstance sound) { playing.remove(sound); }

    public void stop(final ResourceLocation location, final SoundSource source) {
        playing.keySet().removeIf(sound -> (source == null || sound.getSource() == source)
                && (location == null || sound.getLocation().equals(location)));
    }

    public void stopAll() { playing.clear(); }

    public void tick(final boolean isGamePaused) {
        if (isGamePaused) return;
        tickCount++;
        for (final SoundInstance sound : List.copyOf(playing.keySet())) {
            if (!playing.containsKey(sound)) continue;
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
            final Integer end = playing.get(sound);
            if (end != null && end != UNTIL_STOPPED && end <= tickCount) playing.remove(sound);
        }
    }

    /** Host-internal: the sounds playing now, in the order they started. */
    public List<SoundInstance> playing() { return new ArrayList<>(playing.keySet()); }

    // An Ogg Vorbis file lasts its last granule position (samples) over the identification header's sample rate; -1 if unreadable.
    private static float length(final ResourceLocation file) {
        try (InputStream in = SoundEngine.class.getResourceAsStream("/assets/" + file.getNamespace() + "/" + file.getPath())) {
            if (in == null) return -1.0F;
            final ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0;
            long samples = -1;
            for (int page = 0; page + 27 <= data.limit(); ) {
                if (!"OggS".equals(new String(data.array(), page, 4, StandardCharsets.ISO_8859_1))) return -1.0F;
                final int segments = data.get(page + 26) & 0xFF;
                final int body = page + 27 + segments;
                int size = 0;
                for (int i = 0; i < segments; i++) size += data.get(page + 27 + i) & 0xFF;
                if (body + size > data.limit()) return -1.0F;
                final long granule = data.getLong(page + 6);
                if (rate == 0 && size >= 16 && data.get(body) == 1
                        && "vorbis".equals(new String(data.array(), body + 1, 6, StandardCharsets.ISO_8859_1))) {
                    rate = data.getInt(body + 12);
                }
                if (granule >= 0) samples = granule;
                page = body + size;
            }
            return rate > 0 && samples >= 0 ? samples / (float) rate : -1.0F;
        } catch (final IOException e) {
            return -1.0F;
        }
    }
}
