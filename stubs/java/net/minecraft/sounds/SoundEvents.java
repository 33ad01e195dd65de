// Stand-in for Minecraft SoundEvents: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = register("entity.generic.explode");
    public static final Holder.Reference<SoundEvent> MUSIC_MENU = register("music.menu");

    private static Holder.Reference<SoundEvent> register(String name) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, ResourceKey.create(Registries.SOUND_EVENT, location),
                SoundEvent.createVariableRangeEvent(location));
    }
}
