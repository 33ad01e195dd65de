// Stand-in for Minecraft AbstractSoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;
    protected RandomSource random;

    protected AbstractSoundInstance(final SoundEvent soundEvent, final SoundSource source, final RandomSource random) {
        this(soundEvent.getLocation(), source, random);
    }

    protected AbstractSoundInstance(final ResourceLocation location, final SoundSource source, final RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    @Override
    public WeighedSoundEvents resolve(final SoundManager manager) {
        final WeighedSoundEvents events = manager.getSoundEvent(location);
        sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound(random);
        return events;
    }

    @Override
    public Sound getSound() { return sound; }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public boolean isLooping() { return looping; }

    /**
     * Before resolve, sound is null and this stub uses a factor of 1.0; the game's getVolume and
     * getPitch read the sound without a null check.
     */
    @Override
    public float getVolume() { return volume * (sound == null ? 1.0F : sound.getVolume()); }

    @Override
    public float getPitch() { return pitch * (sound == null ? 1.0F : sound.getPitch()); }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    @Override
    public SoundInstance.Attenuation getAttenuation() { return attenuation; }

    @Override
    public boolean isRelative() { return relative; }
}
