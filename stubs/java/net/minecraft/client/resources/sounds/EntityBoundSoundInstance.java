// Stand-in for Minecraft EntityBoundSoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(final SoundEvent soundEvent, final SoundSource source, final float volume, final float pitch,
            final Entity entity, final long seed) {
        super(soundEvent, source, RandomSource.create(seed));
        this.volume = volume;
        this.pitch = pitch;
        this.entity = entity;
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }

    @Override
    public boolean canPlaySound() { return !entity.isSilent(); }

    @Override
    public void tick() {
        if (entity.isRemoved()) {
            stop();
        } else {
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }
    }
}
