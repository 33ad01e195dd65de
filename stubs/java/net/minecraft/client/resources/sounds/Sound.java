// Stand-in for Minecraft Sound: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    /**
     * Fixed floats here; the game's Sound stores volume and pitch as sampled values instead.
     */
    private final float volume;
    private final float pitch;
    private final int weight;

    public Sound(final ResourceLocation location, final float volume, final float pitch, final int weight) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
    }

    public ResourceLocation getLocation() { return location; }

    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public int getWeight() { return weight; }
}
